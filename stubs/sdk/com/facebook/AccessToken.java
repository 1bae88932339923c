// Stand-in for the Facebook login SDK's access token, which can't be had here: it holds a local
// account (id, name, email, birthday, gender) and the granted permissions.
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static volatile AccessToken currentAccessToken;

    private final JSONObject account;
    private final Set<String> permissions;

    public AccessToken(JSONObject account, Collection<String> permissions) {
        this.account = account == null ? new JSONObject() : account;
        this.permissions = permissions == null
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    JSONObject getAccount() {
        return account;
    }
}
