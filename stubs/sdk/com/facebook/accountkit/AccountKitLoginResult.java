// Stand-in for the Account Kit login result, which can't be had here: holds the authorization
// code, an error message or the cancelled flag.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitLoginResult implements Parcelable {

    public static final String RESULT_KEY = "account_kit_log_in_result";

    private final String authorizationCode;
    private final String error;
    private final boolean cancelled;

    public AccountKitLoginResult(String authorizationCode, String error, boolean cancelled) {
        this.authorizationCode = authorizationCode;
        this.error = error;
        this.cancelled = cancelled;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * The message comes as a String here, whereas the Account Kit result's getError gives an
     * AccountKitError.
     */
    public String getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authorizationCode);
        dest.writeString(error);
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Parcelable.Creator<AccountKitLoginResult> CREATOR =
            new Parcelable.Creator<AccountKitLoginResult>() {
                @Override
                public AccountKitLoginResult createFromParcel(Parcel source) {
                    String code = source.readString();
                    String error = source.readString();
                    boolean cancelled = source.readInt() != 0;
                    return new AccountKitLoginResult(code, error, cancelled);
                }

                @Override
                public AccountKitLoginResult[] newArray(int size) {
                    return new AccountKitLoginResult[size];
                }
            };
}
