package com.syleria.models;

import android.content.Context;

/**
 * The signed-in user's session, as the one session store (User.UserStore) keeps it.
 */
public class UserSession {
    private final User user;

    private UserSession(User user) {
        this.user = user;
    }

    /**
     * The stored session, or null when no user is signed in.
     */
    public static UserSession getSession(Context context) {
        User user = User.UserStore.getCurrent(context);
        return user == null || !user.isLoggedIn() ? null : new UserSession(user);
    }

    public String getToken() { return user.getToken(); }

    /**
     * Still the session the store holds (not signed out or replaced since it was read).
     */
    public boolean isValid(Context context) {
        User current = User.UserStore.getCurrent(context);
        return current != null && user.getToken().equals(current.getToken());
    }
}
