/*
 * Stores the YouTube account, broadcast details and broadcast state in one private
 * SharedPreferences file, and keeps the account listeners and trigger callback in memory. The
 * background tasks write state, and the fragment reads it back after hearing of changes through
 * registered preference listeners. setLiveEventState latches the first error under a separate key,
 * so later errors cannot replace it until a CONNECTED state clears it. getInstance creates a
 * single instance per process lazily.
 */
package com.calnorel.gusher.youtube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

public class YouTubePrefs {

    private static YouTubePrefs instance;

    public static final String[] SCOPES = new String[]{"profile", "https://www.googleapis.com/auth/youtube"};
    private TriggerCallback callback;

    private SharedPreferences prefs;

    private Collection<AccountListener> accountListeners = new ArrayList<>();

    private YouTubePrefs(Context context) {
        this.prefs = context.getSharedPreferences("youtube_prefs", Context.MODE_PRIVATE);
    }

    public static YouTubePrefs getInstance(Context context) {
        // The first caller's context opens the file; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new YouTubePrefs(context);
        }
        return instance;
    }

    public String getAccountName() {
        return prefs.getString("account_name", null);
    }

    public void setAccountName(String accountName) {
        this.prefs.edit().putString("account_name", accountName).apply();

        // Only a non-null name notifies listeners; signOut sends the clear notification itself.
        if (accountName != null) {
            notifyAccountSelected();
        }
    }

    public boolean hasAccount() {
        return getAccountName() != null;
    }

    public void signOut() {
        setAccountName(null);
        notifyAccountCleared();
    }

    public String getLiveEventTitle() {
        return prefs.getString("live_event_title", null);
    }

    public Boolean getLiveEventTitlePresent() {
        return prefs.getBoolean("live_event_title_present", false);
    }

    public void setLiveEventTitlePresent(Boolean titlePresent) {
        prefs.edit().putBoolean("live_event_title_present", titlePresent).apply();
    }

    public String getLiveEventDescription() {
        return prefs.getString("live_event_description", null);
    }

    public void setRecentError(BroadcastState error) {
        // Stored by enum name; null removes the latched error.
        prefs.edit().putString("live_event_recent_error", error == null ? null : error.name()).apply();
    }

    public BroadcastState getRecentError() {
        String state = prefs.getString("live_event_recent_error", null);
        // A stored name must match a BroadcastState constant, or valueOf throws
        // IllegalArgumentException.
        return state != null ? BroadcastState.valueOf(state) : null;
    }

    public void setLiveEventState(BroadcastState state) {
        // keep the first error until a new connection succeeds
        if (getLiveEventState().isError() && getRecentError() == null) {
            setRecentError(getLiveEventState());
        }
        // Trace: stored ERROR_NETWORK with no latch; setting ERROR_TIMEOUT latches ERROR_NETWORK,
        // then drops ERROR_TIMEOUT; CONNECTING is stored but the latch stays; CONNECTED clears the
        // latch and is stored.
        if (!state.isError() || getRecentError() == null) {
            if (state == BroadcastState.CONNECTED) {
                setRecentError(null);
            }
            prefs.edit().putString("live_event_state", state.name()).apply();
        }
    }

    public BroadcastState getLiveEventState() {
        String state = prefs.getString("live_event_state", null);
        // When nothing is stored the state reads as READY, so a fresh install can create a
        // broadcast.
        return state != null ? BroadcastState.valueOf(state) : BroadcastState.READY;
    }

    public PrivacyStatus getPrivacy() {
        String state = prefs.getString("live_event_privacy", null);
        // Defaults to UNLISTED until setLiveEventDetails stores a privacy.
        return state != null ? PrivacyStatus.valueOf(state) : PrivacyStatus.UNLISTED;
    }

    public void setLiveEventDetails(String title, String description, PrivacyStatus privacyStatus) {
        prefs.edit().putString("live_event_title", title)
                .putString("live_event_description", description)
                .putString("live_event_privacy", privacyStatus.name())
                .apply();
    }

    public void setLiveEventId(String liveEventId) {
        prefs.edit().putString("live_event_id", liveEventId).apply();
    }

    public String getLiveEventId() {
        return prefs.getString("live_event_id", null);
    }

    public void setStreamUrl(String streamUrl) {
        prefs.edit().putString("stream_url", streamUrl).apply();
    }

    public String getStreamUrl() {
        return prefs.getString("stream_url", null);
    }

    public String getWatchUrl() {
        // null while no broadcast id is stored; otherwise the public watch page for that id.
        return getLiveEventId() == null ? null : "http://www.youtube.com/watch?v=" + getLiveEventId();
    }

    public void reset() {
        // The error is cleared after the state, because setting the state latches a stored error.
        setLiveEventState(BroadcastState.READY);
        setRecentError(null);
        setLiveEventId(null);
    }

    public void registerPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void addAccountListener(AccountListener listener) {
        // Listeners live only in memory; an ArrayList allows duplicates, and a listener added
        // twice is notified twice.
        accountListeners.add(listener);
    }

    public void removeAccountListener(AccountListener listener) {
        accountListeners.remove(listener);
    }

    private void notifyAccountSelected() {
        for (AccountListener listener : accountListeners) {
            listener.onAccountSelected();
        }
    }

    private void notifyAccountCleared() {
        for (AccountListener listener : accountListeners) {
            listener.onAccountCleared();
        }
    }

    /**
     * Does nothing when no callback is set; createLiveEvent calls this before each new broadcast.
     */
    public void fireCallback() {
        if (callback != null) {
            callback.onTrigger();
        }
    }

    public void setCallback(TriggerCallback callback) {
        this.callback = callback;
    }
}
