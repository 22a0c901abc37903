/*
 * Base for the YouTube background tasks: builds an authenticated YouTube client for the stored
 * account and reports broadcast states back into YouTubePrefs. States travel as enum names through
 * publishProgress, and applyProgress applies them on the main thread. Subclasses override
 * connectYouTube, call this version first, then make their API calls. A delayed main-thread
 * runnable cancels the task if it is still running after the timeout, and onCancelled then sets
 * ERROR_TIMEOUT.
 */
package com.calnorel.gusher.youtube.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.http.HttpTransport;
import com.calnorel.gusher.R;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseTask extends AsyncTask<Void, String, Boolean> {

    protected final String taskName;
    protected YouTubePrefs prefs;
    protected YouTubeActivity activity;
    protected com.google.api.services.youtube.YouTube youtubeClient;

    /**
     * Shared by all tasks, so each log tag gets its own number; for example, the third task
     * created has the suffix -3.
     */
    private static final AtomicInteger TASK_COUNTER = new AtomicInteger(0);

    /**
     * 20 seconds for the whole task, retries included.
     */
    private final int timeoutMillis = 20000;

    private final HttpTransport transport = com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport();
    private final com.google.api.client.json.JsonFactory jsonFactory = new com.google.api.client.json.gson.GsonFactory();

    public BaseTask(YouTubePrefs prefs, YouTubeActivity activity, String taskName) {
        this.prefs = prefs;
        this.activity = activity;
        this.taskName = taskName + "-" + TASK_COUNTER.incrementAndGet();
    }

    @Override
    protected void onPreExecute() {
        publishState(BroadcastState.CONNECTING);

        // cancel the task if it is still running after the timeout
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's looper, which is the main thread because
        // onPreExecute runs there.
        handler.postDelayed(new TimeoutRunnable(BaseTask.this), timeoutMillis);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return connectYouTube(params);
    }

    @Override
    protected void onProgressUpdate(String... states) {
        applyProgress(states);
    }

    protected Boolean connectYouTube(Void... params) {
        com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(activity, Arrays.asList(YouTubePrefs.SCOPES));

        credential.setSelectedAccountName(prefs.getAccountName());
        youtubeClient = new com.google.api.services.youtube.YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(activity.getString(R.string.app_name))
                .build();

        // Only builds the client; no request has been made yet, so CONNECTED is published before
        // any API call is tried.
        publishState(BroadcastState.CONNECTED);
        return true;
    }

    protected void publishState(BroadcastState state) {
        Log.i(taskName, "LiveEventState = " + state);
        publishProgress(state.name());
    }

    protected void applyProgress(String... states) {
        // publishState sends exactly one name; other lengths are ignored.
        if (states.length == 1) {
            prefs.setLiveEventState(BroadcastState.valueOf(states[0]));
        }
    }

    /**
     * Runs instead of onPostExecute after cancel, so the subclass's onResult is skipped.
     */
    @Override
    protected void onCancelled() {
        Log.i(taskName, "TIMEOUT");
        prefs.setLiveEventState(BroadcastState.ERROR_TIMEOUT);
    }
}
