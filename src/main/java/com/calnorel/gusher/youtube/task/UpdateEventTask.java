/*
 * Pushes the stored title, description and privacy to the current YouTube broadcast: it fetches
 * the broadcast by id, edits its snippet and status, and sends an update. On success the state
 * returns to what it was when the task was built; on failure ERROR_UPDATING is published.
 */
package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UpdateEventTask extends BaseTask {

    private BroadcastState previousState;

    public UpdateEventTask(YouTubePrefs prefs, YouTubeActivity activity) {
        super(prefs, activity, "gsh_UpdateLEventAT");
        // Captured on the main thread, before onPreExecute publishes CONNECTING, so that a
        // successful update can return to this state.
        previousState = prefs.getLiveEventState();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return connectYouTube(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
    }

    @Override
    protected Boolean connectYouTube(Void... params) {
        super.connectYouTube(params);
        publishState(BroadcastState.UPDATING);

        final String id = prefs.getLiveEventId();

        try {
            com.google.api.services.youtube.YouTube.LiveBroadcasts.List listRequest = youtubeClient.liveBroadcasts().list(Arrays.asList("snippet,status"));
            listRequest.setId(Arrays.asList(id));
            com.google.api.services.youtube.model.LiveBroadcastListResponse returnedList = listRequest.execute();

            List<com.google.api.services.youtube.model.LiveBroadcast> returnedListItems = returnedList.getItems();

            // An empty result means no broadcast with this id was found, and the task fails
            // without an update.
            if (returnedListItems.isEmpty()) {
                Analytics.sendFailureEvent(activity, "Update", "broadcast list empty");
                return false;
            }

            // Only the first item is used, since the request filters on a single id.
            com.google.api.services.youtube.model.LiveBroadcast broadcast = returnedListItems.get(0);
            com.google.api.services.youtube.model.LiveBroadcastSnippet snippet = broadcast.getSnippet();
            com.google.api.services.youtube.model.LiveBroadcastStatus status = broadcast.getStatus();

            // The fetched objects are edited in place, so fields not set here keep their fetched
            // values in the update.
            snippet.setTitle(prefs.getLiveEventTitle());
            snippet.setDescription(prefs.getLiveEventDescription());
            status.setPrivacyStatus(prefs.getPrivacy().getApiValue());

            youtubeClient.liveBroadcasts().update(Arrays.asList("snippet,status"), broadcast).execute();

        } catch (IOException e) {
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "Update", e);
            return false;
        }

        Analytics.sendSuccessEvent(activity, "Update");
        return true;
    }

    protected void onResult(Boolean result) {
        if (result) {
            // Example: the state is READY before the task, CONNECTING, CONNECTED and UPDATING are
            // published, and success publishes READY again.
            publishState(previousState);
        } else {
            publishState(BroadcastState.ERROR_UPDATING);
        }
    }
}
