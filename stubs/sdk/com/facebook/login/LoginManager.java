// Stand-in for the Facebook login SDK's login manager, which can't be had here: it opens a plain
// local sign-in screen and turns its result into the current access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {

    // Request code the login screen is started with.
    private static final int LOGIN_REQUEST_CODE = 64206;

    private static final LoginManager INSTANCE = new LoginManager();

    // The callback registered for each callback manager; a later registration replaces it.
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks =
            new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager,
                                              FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * No check is made on the permissions, whereas the SDK's logInWithReadPermissions throws a
     * FacebookException when given a publish or manage permission.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        ArrayList<String> list = permissions == null
                ? new ArrayList<String>()
                : new ArrayList<String>(permissions);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, list);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Clears only the access token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Called by the callback managers with the login screen's result.
     */
    public void onActivityResult(CallbackManager callbackManager, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = callbacks.get(callbackManager);
        }

        if (resultCode == Activity.RESULT_OK) {
            String accountJson = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCOUNT);
            if (accountJson == null) {
                if (callback != null) {
                    callback.onError(new FacebookException("No account returned by the login screen"));
                }
                return;
            }
            JSONObject account;
            try {
                account = new JSONObject(accountJson);
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onError(new FacebookException("Unreadable account: " + e.getMessage()));
                }
                return;
            }
            ArrayList<String> permissions = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
            AccessToken token = new AccessToken(account, permissions);
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult(token));
            }
        } else if (callback != null) {
            callback.onCancel();
        }
    }
}
