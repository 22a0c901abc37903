/*
 * Holds the Twitch account, channel and ingest state behind the ChannelSettings interface the rest
 * of the app uses. Sign-in stores the token and notifies listeners, and logOut wipes every stored
 * key. refreshChannelData starts GetChannelTask and GetIngestsTask; updateChannel and setIngests
 * store the channel data and ingest lists they fetch. getStreamUrl joins the chosen ingest URL
 * with the saved stream key. All writes go through shared preferences, so listeners such as
 * TwitchService see each changed key.
 */
package com.calnorel.gusher.twitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.calnorel.gusher.ChannelSettings;
import com.calnorel.gusher.twitch.api.GetChannelTask;
import com.calnorel.gusher.twitch.api.GetIngestsTask;
import com.calnorel.gusher.twitch.api.UpdateChannelTask;

import java.util.Arrays;

/**
 * A process-wide singleton. Persistent Twitch state lives in the "twitch_prefs" preferences; the
 * ingest list and live flag are kept only in memory.
 */
public class TwitchStream extends ChannelSettings {

    private static final String TAG = "gsh_" + TwitchStream.class.getSimpleName();

    /**
     * Public so listeners such as TwitchService can match change events; other keys are written
     * below as string literals.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CHANNEL_API_URL = "channel_api_url";

    public static final String CHANNEL_DATA_TIMESTAMP = "channel_data_timestamp";
    public static final String CHAT_PREVIEW = "chat_preview";
    public static final String INGEST_NAME = "ingest_name";
    public static final String INGEST_URL = "ingest_url";
    public static final String SCOPE = "scope";

    private static final String PREFS_NAME = "twitch_prefs";
    /**
     * getStreamUrl replaces {stream_key} with the saved key.
     */
    private static final String DEFAULT_INGEST_URL = "rtmp://live-prg.twitch.tv/app/{stream_key}";
    private static final String DEFAULT_INGEST_NAME = "US West: San Francisco, CA";

    /**
     * One hour: refreshChannelData does not fetch again within this time of the last stored
     * channel data.
     */
    private static final long CHANNEL_DATA_REFRESH_INTERVAL = DateUtils.HOUR_IN_MILLIS;

    private static TwitchStream instance;

    private String[] ingestUrls;
    private String[] ingestNames;
    /**
     * Set only through setOnline and kept in memory, so a new process starts with false.
     */
    private boolean streamLive;
    private final SharedPreferences preferences;

    /**
     * Not synchronized. The context of the first call opens the preferences, and later contexts
     * are ignored.
     */
    public static TwitchStream getOrCreate(Context context) {
        if (instance == null) {
            instance = new TwitchStream(context);
        }
        return instance;
    }

    private TwitchStream(Context context) {
        super();
        // Also assigned to the inherited prefs field, so ChannelSettings code works on the same
        // preferences.
        preferences = prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only the token decides; channel name and stream key may still be missing.
        return getAccessToken() != null;
    }

    public String getAccessToken() {
        return preferences.getString(ACCESS_TOKEN, null);
    }

    @Override
    public String getAuthToken() {
        return getAccessToken();
    }

    public String getScope() {
        return preferences.getString(SCOPE, null);
    }

    public String getStreamKey() {
        return preferences.getString("stream_key", null);
    }

    public String getChannelApiUrl() {
        return preferences.getString(CHANNEL_API_URL, null);
    }

    public void setStreamKey(String streamKey) {
        // No edit is made when the stored key already equals the new one, including both being
        // null.
        if (unchanged("stream_key", streamKey)) {
            return;
        }
        preferences
                .edit()
                .putString("stream_key", streamKey)
                .apply();
    }

    public void updateChannel(
            String channelName, String displayName, String channelApiUrl,
            String channelTitle, String game, String channelUrl) {
        // When nothing changed, only the timestamp is written, which restarts the refresh interval
        // in refreshChannelData.
        if (unchanged("name", channelName) &&
                unchanged("display_name", displayName) &&
                unchanged(CHANNEL_API_URL, channelApiUrl) &&
                unchanged("channel_status", channelTitle) &&
                unchanged("game", game) &&
                unchanged("url", channelUrl)) {
            // update timestamp only
            preferences
                    .edit()
                    .putLong(CHANNEL_DATA_TIMESTAMP, System.currentTimeMillis())
                    .apply();
            return;
        }

        // Any difference rewrites all six fields together with a new timestamp.
        preferences
                .edit()
                .putString("name", channelName)
                .putString("display_name", displayName)
                .putString(CHANNEL_API_URL, channelApiUrl)
                .putString("channel_status", channelTitle)
                .putString("game", game)
                .putString("url", channelUrl)
                .putLong(CHANNEL_DATA_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    public void refreshChannelData(boolean force) {
        // The timestamp defaults to 0 when channel data was never fetched, so the first call
        // always refreshes.
        long dataTimestamp = preferences.getLong(CHANNEL_DATA_TIMESTAMP, 0);

        // Example: data stored 90 minutes ago is 5,400,000 ms old, over the 3,600,000 ms interval,
        // so both tasks start; at 30 minutes nothing runs unless force is true.
        if (force || System.currentTimeMillis() - dataTimestamp > CHANNEL_DATA_REFRESH_INTERVAL) {
            // The two tasks run in parallel on the shared pool, so the channel data and the
            // ingests may arrive in either order.
            new GetChannelTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            new GetIngestsTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void updateChannel(String channelTitle, String game) {

        // Runs in the background with the new title and game; nothing is written to the
        // preferences here.
        new UpdateChannelTask(this, channelTitle, game)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setAuthorized(String accessToken, String scope) {

        preferences
                .edit()
                .putString(ACCESS_TOKEN, accessToken)
                .putString(SCOPE, scope)
                .apply();

        // Listeners such as TwitchActivity react by switching to the channel screen and forcing a
        // channel refresh.
        notifyLoggedIn();
    }

    public void setAuthorizationError(String error, String errorText) {

        // Every authorization error ends in a full log out, which wipes all stored Twitch state.
        logOut();
    }

    public void logOut() {
        // This clears every key, including the stream key, ingest choice and chat preview.
        // Removing cookies keeps the login page from reusing the old session.
        preferences
                .edit()
                .clear()
                .apply();

        // The null callback means nothing is told when cookie removal completes.
        CookieManager.getInstance().removeAllCookies(null);

        notifyLoggedOut();
    }

    /**
     * Only the token is dropped; channel data, stream key and ingest choice are kept.
     */
    public void clearAccessToken() {
        preferences
                .edit()
                .remove(ACCESS_TOKEN)
                .apply();

        // Listeners react as they do to a log out, even though the stored settings remain.
        notifyLoggedOut();
    }

    private boolean unchanged(String key, String value) {
        String oldValue = preferences.getString(key, null);

        // Null-safe equality: null matches only a missing or null stored value.
        return (value != null && value.equals(oldValue)) || (value == null && oldValue == null);
    }

    @Override
    public String getStreamUrl() {

        String streamKey = getStreamKey();
        String ingestUrl = getIngestUrl();

        if (streamKey == null || ingestUrl == null) {
            // The ingest URL falls back to the default, so in practice null here means no stream
            // key has been saved.
            return null;
        }

        // Example: with the stream key abc and the default URL, the result ends in /app/abc.
        return ingestUrl.replace("{stream_key}", streamKey);
    }

    public void setIngests(String[] names, String[] urls, String defaultName, String defaultUrl) {

        // urls must not be null, because its length is read here and again below.
        Log.i(TAG, "Received ingests list " + urls.length);

        String currentUrl = getIngestUrl();
        String currentName = getIngestName();

        // The current URL is appended when the server list lacks it, so the dialog can still show
        // it as selected. For example, 3 server entries become 4.
        if (!Arrays.asList(urls).contains(currentUrl)) {
            // copyOf pads each array with one null slot, which is filled just below; names is
            // expected to be the same length as urls.
            urls = Arrays.copyOf(urls, urls.length + 1);
            names = Arrays.copyOf(names, names.length + 1);
            urls[urls.length - 1] = currentUrl;
            names[names.length - 1] = currentName;
        }

        // The current URL was read above, before the defaults were stored. So on first receipt it
        // is DEFAULT_INGEST_URL, not the server default.
        if (!preferences.contains(INGEST_URL)) {
            // only if this is a first time receiving ingest urls
            preferences
                    .edit()
                    .putString(INGEST_NAME, defaultName)
                    .putString(INGEST_URL, defaultUrl)
                    .apply();
        }

        // Replaces any earlier list, including the one-entry default built by getIngestNames.
        ingestUrls = urls;
        ingestNames = names;
    }

    public void setSelectedIngestPosition(int which) {
        String name, url;

        // ingestUrls is always set together with ingestNames and has the same length, so one
        // bounds check covers both.
        if (ingestNames == null || which < 0 || which >= ingestNames.length) {
            Log.w(TAG, "Incorrect ingest selected: index=" + which + " size=" +
                    (ingestNames == null ? "null" : ingestNames.length));
            return;
        }

        name = ingestNames[which];
        url = ingestUrls[which];

        Log.i(TAG, "Selected ingest \"" + name + "\" " + url);

        // getIngestUrl, getStreamUrl and getSelectedIngestPosition read this choice from now on.
        preferences
                .edit()
                .putString(INGEST_NAME, name)
                .putString(INGEST_URL, url)
                .apply();
    }

    public int getSelectedIngestPosition() {
        String url = getIngestUrl();
        // Returns -1 when the URL is not listed. getIngestNames() must have run first, or
        // ingestUrls is still null.
        return Arrays.asList(ingestUrls).indexOf(url);
    }

    public String getIngestUrl() {
        // Falls back to the default until setIngests or a selection stores a URL; after logOut the
        // default applies again.
        return preferences.getString(INGEST_URL, DEFAULT_INGEST_URL);
    }

    public String getIngestName() {
        return preferences.getString(INGEST_NAME, DEFAULT_INGEST_NAME);
    }

    public String[] getIngestNames() {

        // With no list received yet, the default is the only choice offered.
        if (ingestNames == null) {
            // Both arrays are set together, so the selection methods work against this one-entry
            // list.
            ingestNames = new String[]{DEFAULT_INGEST_NAME};
            ingestUrls = new String[]{DEFAULT_INGEST_URL};
        }

        return ingestNames;
    }

    public boolean isChatPreview() {
        // Off by default, including after logOut clears the preferences.
        return preferences.getBoolean(CHAT_PREVIEW, false);
    }

    public void setChatPreview(boolean enabled) {
        preferences
                .edit()
                .putBoolean(CHAT_PREVIEW, enabled)
                .apply();
    }

    public boolean isStreamLive() {
        return streamLive;
    }

    @Override
    public void setOnline(boolean streamLive) {
        this.streamLive = streamLive;
    }
}
