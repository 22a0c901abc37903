/*
 * Keeps Hitbox account data in private shared preferences through one shared instance. This data
 * is the auth token, which decides login state, the stream key, and the user name, and the RTMP
 * push URL is built from the name and key. Logging in or out stores or clears the token and then
 * notifies listeners through the base class.
 */
package com.calnorel.gusher.hitbox;

import android.content.Context;

import com.calnorel.gusher.AbstractModel;

public class HitboxModel extends AbstractModel {
    private static final String PREFS_NAME = "hitbox_prefs";
    private static final String AUTH_TOKEN = "auth_token";

    private static HitboxModel instance;

    /**
     * Not synchronized; only the context passed on the first call is used, and later calls ignore
     * theirs.
     */
    public static HitboxModel getOrCreate(Context context) {
        if (instance == null) {
            instance = new HitboxModel(context);
        }
        return instance;
    }

    private HitboxModel(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public void logOut() {
        // Putting null removes the key, so getAuthToken returns null and isLoggedIn is already
        // false when listeners are notified.
        preferences.edit().putString(AUTH_TOKEN, null).apply();
        notifyLoggedOut();
    }

    @Override
    public void refreshChannelData(boolean onlyFetchStreamKey) {
    }

    @Override
    public void updateChannelData(String streamTitle, String game) {
    }

    public String getAuthToken() {
        return preferences.getString(AUTH_TOKEN, null);
    }

    public void setAuthorized(String token) {
        preferences.edit().putString(AUTH_TOKEN, token).apply();
        notifyLoggedIn();
    }

    public void setStreamKey(String streamKey) {
        preferences.edit().putString("stream_key", streamKey).apply();
    }

    public String getStreamKey() {
        return preferences.getString("stream_key", null);
    }

    public void setName(String name) {
        preferences.edit().putString("name", name).apply();
        preferences.edit().putString("display_name", name).apply();
    }

    @Override
    public String getStreamUrl() {
        if (getStreamKey() == null) return null;
        return "rtmp://live.hitbox.tv/push/" + getName() + "?key=" + getStreamKey();
    }
}
