/*
 * Keeps the YouTube sign-in account and the current live event's settings and state in one private
 * SharedPreferences file, shared by every caller through a single lazily created instance. Each
 * setter writes its key with apply(), and a screen that registers a change listener is told which
 * key changed and reads the new value back through the getters. setLiveEventState latches the
 * first error into a separate recent-error key so that later errors cannot hide it, until a
 * CONNECTED state clears it. Login changes and the moment before a stream starts are also pushed
 * to in-memory listeners.
 */
package com.calnorel.gusher.youtube;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

public class YouTubeModel {
    /**
     * Scope strings exposed for other classes; nothing in this class reads them.
     */
    public static final String[] SCOPES = {
            "profile", "https://www.googleapis.com/auth/youtube"
    };

    private static final String PREFS_NAME = "youtube_prefs";

    /**
     * Keys into the preference file; the control fragment compares changed keys against these to
     * decide what to refresh.
     */
    public static final String ACCOUNT_NAME = "account_name";
    public static final String LIVE_EVENT_ID = "live_event_id";
    public static final String LIVE_EVENT_STATE = "live_event_state";
    public static final String LIVE_EVENT_PRIVACY = "live_event_privacy";
    public static final String LIVE_EVENT_TITLE = "live_event_title";
    public static final String LIVE_EVENT_DESCRIPTION = "live_event_description";
    public static final String STREAM_URL = "stream_url";
    public static final String LIVE_EVENT_RECENT_ERROR = "live_event_recent_error";
    public static final String LIVE_EVENT_TITLE_PRESENT = "live_event_title_present";

    /**
     * Only the first Context passed to getOrCreate is used to open the preferences; later contexts
     * are ignored.
     */
    private static YouTubeModel instance;

    private SharedPreferences preferences;
    private Collection<LoginListener> loginListeners;
    private BeforeStreamStartListener beforeStreamStartListener;

    private YouTubeModel(Context context) {
        this.loginListeners = new ArrayList<>();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static YouTubeModel getOrCreate(Context context) {
        if (instance == null) {
            instance = new YouTubeModel(context);
        }
        return instance;
    }

    public String getAccountName() {
        return preferences.getString(ACCOUNT_NAME, null);
    }

    /**
     * Passing null removes the key, so isLoggedIn turns false; listeners hear onLoggedIn only for
     * a non-null name, synchronously on the calling thread.
     */
    public void setAccountName(String accountName) {
        this.preferences.edit().putString(ACCOUNT_NAME, accountName).apply();
        if (accountName != null) {
            notifyLoggedIn();
        }
    }

    public boolean isLoggedIn() {
        return getAccountName() != null;
    }

    public void logOut() {
        // The null name skips the login notice, so only the logout notice follows.
        setAccountName(null);
        notifyLoggedOut();
    }

    public String getLiveEventTitle() {
        return preferences.getString(LIVE_EVENT_TITLE, null);
    }

    /**
     * An unset flag reads as false, so the create button stays disabled until a title has been
     * flagged.
     */
    public Boolean isTitlePresent() {
        return preferences.getBoolean(LIVE_EVENT_TITLE_PRESENT, false);
    }

    public void setTitlePresent(Boolean present) {
        this.preferences.edit().putBoolean(LIVE_EVENT_TITLE_PRESENT, present).apply();
    }

    public String getLiveEventDescription() {
        return preferences.getString(LIVE_EVENT_DESCRIPTION, null);
    }

    public void setLiveEventRecentError(LiveEventState error) {
        this.preferences.edit().putString(LIVE_EVENT_RECENT_ERROR, error == null ? null : error.name()).apply();
    }

    /**
     * A stored name that no longer matches a LiveEventState constant makes valueOf throw.
     */
    public LiveEventState getLiveEventRecentError() {
        String recentError = preferences.getString(LIVE_EVENT_RECENT_ERROR, null);
        if (recentError != null) {
            return LiveEventState.valueOf(recentError);
        } else {
            return null;
        }

    }

    /**
     * Trace: state ERROR_A with no recent error; a call with ERROR_B first copies ERROR_A into the
     * recent error, then skips the write because ERROR_B is an error and a recent error now
     * exists, so ERROR_A stays. A later non-error state is still written but keeps ERROR_A as the
     * recent error, unless that state is CONNECTED, which clears it.
     */
    public void setLiveEventState(LiveEventState state) {
        // the first error is kept as the recent error; later errors don't overwrite the state
        LiveEventState currentState = getLiveEventState();
        if(currentState.isError() && getLiveEventRecentError() == null) {
            setLiveEventRecentError(getLiveEventState());
        }
        if(!state.isError() || getLiveEventRecentError() == null) {
            if (state == LiveEventState.CONNECTED) {
                setLiveEventRecentError(null);
            }
            this.preferences.edit().putString(LIVE_EVENT_STATE, state.name()).apply();
        }
    }

    /**
     * A missing key reads as READY, the state the fragment treats as able to create a new event.
     */
    public LiveEventState getLiveEventState() {
        String liveEventState = preferences.getString(LIVE_EVENT_STATE, null);
        if (liveEventState != null) {
            return LiveEventState.valueOf(liveEventState);
        } else {
            return LiveEventState.READY;
        }
    }

    /**
     * Defaults to UNLISTED until updateLiveEvent has stored a choice.
     */
    public PrivacyStatus getLiveEventPrivacyStatus() {
        String liveEventPrivacy = preferences.getString(LIVE_EVENT_PRIVACY, null);
        if (liveEventPrivacy != null) {
            return PrivacyStatus.valueOf(liveEventPrivacy);
        } else {
            return PrivacyStatus.UNLISTED;
        }
    }

    /**
     * The three values go in one edit, so listeners see them applied together; privacyStatus must
     * be non-null because its name() is stored.
     */
    public void updateLiveEvent(String title, String description, PrivacyStatus privacyStatus) {
        this.preferences.edit()
                .putString(LIVE_EVENT_TITLE, title)
                .putString(LIVE_EVENT_DESCRIPTION, description)
                .putString(LIVE_EVENT_PRIVACY, privacyStatus.name())
                .apply();
    }

    public void setLiveEventId(String liveEventId) {
        this.preferences.edit().putString(LIVE_EVENT_ID, liveEventId).apply();
    }

    public String getLiveEventId() {
        return preferences.getString(LIVE_EVENT_ID, null);
    }

    public void setStreamUrl(String url) {
        this.preferences.edit().putString(STREAM_URL, url).apply();
    }

    public String getStreamUrl() {
        return preferences.getString(STREAM_URL, null);
    }

    public String getPublicUrl() {
        return getLiveEventId() == null ? null : "http://www.youtube.com/watch?v=" + getLiveEventId();
    }

    public void resetState() {
        // The error is cleared after the state, because setting the state latches a stored error.
        setLiveEventState(LiveEventState.READY);
        setLiveEventRecentError(null);
        setLiveEventId(null);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void addLoginListener(LoginListener loginListener) {
        this.loginListeners.add(loginListener);
    }

    public void removeLoginListener(LoginListener loginListener) {
        this.loginListeners.remove(loginListener);
    }

    private void notifyLoggedIn() {
        for (LoginListener listener : loginListeners) {
            listener.onLoggedIn();
        }
    }

    private void notifyLoggedOut() {
        for (LoginListener listener : loginListeners) {
            listener.onLoggedOut();
        }
    }

    public void notifyBeforeStreamStart() {
        if(beforeStreamStartListener != null) {
            beforeStreamStartListener.onBeforeStart();
        }
    }

    public void setBeforeStreamStartListener(BeforeStreamStartListener beforeStreamStartListener) {
        this.beforeStreamStartListener = beforeStreamStartListener;
    }

/**
 * Single listener slot run by notifyBeforeStreamStart just before a new live event is created;
 * setting a new one replaces the old.
 */
interface BeforeStreamStartListener {
    void onBeforeStart();
}

    /**
     * Called on the thread that changes the account; any number may be registered in the list.
     */
    interface LoginListener {
        void onLoggedOut();

        void onLoggedIn();
    }
}
