// Stand-in for the Facebook Graph "me" request, which can't be had here: it answers from the
// token's local account, giving only the requested fields the token's permissions allow.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask; the
     * callback gets an empty GraphResponse with no error set, even when the object is null.
     */
    public void executeAsync() {
        final JSONObject object = buildMe();
        final GraphJSONObjectCallback target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onCompleted(object, new GraphResponse());
            }
        });
    }

    private JSONObject buildMe() {
        if (accessToken == null) {
            return null;
        }
        JSONObject account = accessToken.getAccount();
        String fields = parameters.getString("fields");
        if (fields == null || fields.trim().isEmpty()) {
            // Without a field list the Graph answers with id and name.
            fields = "id,name";
        }
        JSONObject result = new JSONObject();
        try {
            for (String raw : fields.split(",")) {
                String field = raw.trim();
                if (field.isEmpty()) {
                    continue;
                }
                String value = account.optString(field, "");
                if ("birthday".equals(field)) {
                    if (!accessToken.getPermissions().contains("user_birthday") || value.isEmpty()) {
                        continue;
                    }
                } else if ("email".equals(field)) {
                    if (!accessToken.getPermissions().contains("email") || value.isEmpty()) {
                        continue;
                    }
                } else if (!account.has(field)) {
                    continue;
                }
                result.put(field, value);
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
