// Stand-in for the Facebook login SDK's callback manager, which can't be had here: it hands the
// login screen's result to LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        // Request code the login screen is started with.
        private static final int LOGIN_REQUEST_CODE = 64206;

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LOGIN_REQUEST_CODE) {
                        return false;
                    }
                    LoginManager.getInstance().onActivityResult(this, resultCode, data);
                    return true;
                }
            };
        }
    }
}
