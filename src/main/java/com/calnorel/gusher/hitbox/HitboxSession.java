/*
 * Process-wide singleton that keeps login and channel data in private preferences. A stored auth
 * token means logged in. The stream key plus the user name build the RTMP push URL.
 */
package com.calnorel.gusher.hitbox;

import android.content.Context;

import com.calnorel.gusher.ChannelSettings;

public class HitboxSession extends ChannelSettings {

    private static HitboxSession instance = null;

    private HitboxSession(Context context) {
        prefs = context.getSharedPreferences("hitbox_prefs", Context.MODE_PRIVATE);
    }

    public static HitboxSession getInstance(Context context) {
        // The first caller's context opens the preferences; later calls return that same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new HitboxSession(context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public void logout() {
        setAuthToken(null);
        notifyLoggedOut();
    }

    public String getAuthToken() {
        return prefs.getString("auth_token", null);
    }

    public void setAuthToken(String token) {
        prefs.edit().putString("auth_token", token).apply();
        notifyLoggedIn();
    }

    public void setStreamKey(String streamKey) {
        prefs.edit().putString("stream_key", streamKey).apply();
    }

    public String getStreamKey() {
        return prefs.getString("stream_key", null);
    }

    public void setUserName(String userName) {
        prefs.edit().putString("name", userName).apply();
        // The same user name is written under both the name and display_name keys.
        prefs.edit().putString("display_name", userName).apply();
    }

    @Override
    public String getStreamUrl() {
        // Null until a key is stored. Otherwise the push URL is the name followed by ?key= and the
        // key, e.g. name user1 and key abc end in push/user1?key=abc.
        return getStreamKey() == null ? null
                : "rtmp://live.hitbox.tv/push/" + getName() + "?key=" + getStreamKey();
    }

    @Override
    public void updateChannel(String status, String gameTitle) {

    }

    @Override
    public void setOnline(boolean online) {

    }
}
