// Stand-in for the Account Kit screen configuration, which can't be had here: holds the login
// type, response type and default country code, with SMS and phone-state reading on by default.
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountKitConfiguration implements Parcelable {

    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final String defaultCountryCode;

    AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType,
                            String defaultCountryCode) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.defaultCountryCode = defaultCountryCode;
    }

    /**
     * Fixed true, as is isReadPhoneStateEnabled below; the SDK's builder has setReceiveSMS and
     * setReadPhoneStateEnabled to turn these off, which this builder lacks.
     */
    public boolean isReceiveSMSEnabled() {
        return true;
    }

    public boolean isReadPhoneStateEnabled() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType == null ? null : loginType.name());
        dest.writeString(responseType == null ? null : responseType.name());
        dest.writeString(defaultCountryCode);
    }

    public static final Parcelable.Creator<AccountKitConfiguration> CREATOR =
            new Parcelable.Creator<AccountKitConfiguration>() {
                @Override
                public AccountKitConfiguration createFromParcel(Parcel source) {
                    String loginType = source.readString();
                    String responseType = source.readString();
                    String countryCode = source.readString();
                    return new AccountKitConfiguration(
                            loginType == null ? null : LoginType.valueOf(loginType),
                            responseType == null ? null : AccountKitActivity.ResponseType.valueOf(responseType),
                            countryCode);
                }

                @Override
                public AccountKitConfiguration[] newArray(int size) {
                    return new AccountKitConfiguration[size];
                }
            };

    public static class AccountKitConfigurationBuilder {

        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private String defaultCountryCode;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setDefaultCountryCode(String defaultCountryCode) {
            this.defaultCountryCode = defaultCountryCode;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, defaultCountryCode);
        }
    }
}
