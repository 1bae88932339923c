// Stand-in for the OneSignal push SDK, which can't be had here: it only logs the tags.
package com.onesignal;

import android.util.Log;

import java.util.Collection;

public class OneSignal {

    private static final String TAG = "OneSignal";

    private OneSignal() {
    }

    public static void sendTag(String key, String value) {
        Log.i(TAG, "sendTag " + key + "=" + value);
    }

    public static void deleteTag(String key) {
        Log.i(TAG, "deleteTag " + key);
    }

    public static void deleteTags(Collection<String> keys) {
        Log.i(TAG, "deleteTags " + keys);
    }
}
