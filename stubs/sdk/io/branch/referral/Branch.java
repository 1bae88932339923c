// Stand-in for the Branch deep link SDK, which can't be had here: with no link server to ask,
// it hands the opened link's query parameters on as the referring params.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    private static final Branch INSTANCE = new Branch();

    private Branch() {
    }

    public static Branch getInstance() {
        return INSTANCE;
    }

    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical() && data.getQuery() != null) {
            for (String name : data.getQueryParameterNames()) {
                String value = data.getQueryParameter(name);
                try {
                    params.put(name, value == null ? "" : value);
                } catch (JSONException e) {
                    // Names are non-null strings, so this does not happen.
                }
            }
        }
        if (listener != null) {
            listener.onInitFinished(params, null);
        }
        return true;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
