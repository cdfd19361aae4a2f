/*
 * Represents a server user read from JSON. Its nested UserStore keeps the signed-in user in
 * private SharedPreferences under fixed keys. fromJSONObject and UserStore.getCurrent fill the
 * same four fields, so both sources give the same kind of object. isLoggedIn decides whether a
 * user counts as signed in, so a stored user without a token is present but not logged in.
 */
package com.syleria.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A user of the server. The signed-in one is kept by UserStore; its token authorises the calls
 * that write on the server.
 */
public class User implements Serializable {
    private String id;
    private String username;
    private String avatarUrl;
    private String token;

    public static User fromJSONObject(JSONObject json) {
        User user = new User();
        user.id = json.optString("id", null);
        user.username = json.optString("username", null);
        user.avatarUrl = json.optString("avatar", null);
        user.token = json.optString("token", null);
        return user;
    }

    public String getId() { return id; }
    public String getUsername() { return username; }
    public String getAvatarUrl() { return avatarUrl; }
    public String getToken() { return token; }

    public boolean isLoggedIn() {
        // A null token and an empty token both mean signed out.
        return token != null && token.length() > 0;
    }

    /**
     * The session of the signed-in user, in the app's private preferences.
     */
    public static class UserStore {
        private static final String PREFS = "UserSession";

        public static User getCurrent(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The "id" key marks that a session was saved. After clear(), or after save() with a
            // null id, it is absent and null comes back.
            if (!prefs.contains("id")) {
                return null;
            }
            User user = new User();
            user.id = prefs.getString("id", null);
            user.username = prefs.getString("username", null);
            user.avatarUrl = prefs.getString("avatar", null);
            user.token = prefs.getString("token", null);
            return user;
        }

        public static void save(Context context, User user) {
            // In SharedPreferences, putString with null removes the key, so null fields are
            // dropped rather than stored. apply updates the in-memory values at once and writes to
            // disk later, so getCurrent right after save already sees the new user.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("id", user.id)
                    .putString("username", user.username)
                    .putString("avatar", user.avatarUrl)
                    .putString("token", user.token)
                    .apply();
        }

        public static void clear(Context context) {
            // Removes every key in this preferences file, so the next getCurrent returns null.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
