/*
 * Base for channel settings kept in SharedPreferences. Subclasses supply prefs and the abstract
 * channel operations. This class reads and writes name, display name, status, game and URL under
 * fixed keys, and passes login and logout on to each registered ChannelListener.
 */
package com.calnorel.gusher;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ChannelSettings {

    public abstract void updateChannel(String channelStatus, String game);
    public abstract String getAuthToken();
    public abstract void setOnline(boolean online);
    public abstract String getStreamUrl();

    /**
     * The subclass must assign this before any accessor here runs, since each one dereferences it.
     */
    protected SharedPreferences prefs;
    /**
     * A plain list, so adding the same listener twice makes it fire twice. Removing a listener
     * from inside a callback can throw ConcurrentModificationException mid-notification.
     */
    private Collection<ChannelListener> listeners = new ArrayList<>();

    public String getName() { return prefs.getString("name", null); }
    public String getDisplayName() { return prefs.getString("display_name", null); }

    public void setChannelStatus(String channelStatus) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs.edit()
                .putString("channel_status", channelStatus)
                .apply();
    }
    public String getChannelStatus() {
        return prefs.getString("channel_status", null);
    }
    public void setGame(String game) {
        prefs.edit()
                .putString("game", game)
                .apply();
    }
    public String getGame() {
        return prefs.getString("game", null);
    }
    public String getUrl() { return prefs.getString("url", null); }
    public void setUrl(String url) { prefs.edit().putString("url", url).apply(); }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds registered listeners only weakly, so the caller must keep its
        // own reference or callbacks may stop.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }
    public void removePreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }
    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }
    protected void notifyLoggedIn() {
        for (ChannelListener listener : listeners) {
            listener.onLoggedIn();
        }
    }
    protected void notifyLoggedOut() {
        for (ChannelListener listener : listeners) {
            listener.onLoggedOut();
        }
    }
}
