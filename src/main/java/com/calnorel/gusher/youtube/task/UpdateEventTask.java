package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.List;

/**
 * Pushes the stored title, description and privacy onto the existing broadcast, then republishes
 * the earlier state.
 */
public class UpdateEventTask extends BaseTask {

    private BroadcastState previousState;

    public UpdateEventTask(YouTubePrefs prefs, YouTubeActivity activity) {
        super(prefs, activity, "gsh_UpdateLEventAT");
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
        // Captured so that a successful update can return to this state.
        previousState = prefs.getLiveEventState();

        super.connectYouTube(params);
        publishState(BroadcastState.UPDATING);

        final String id = prefs.getLiveEventId();

        try {
            com.google.a.b.a.f listRequest = youtubeClient.i().a("snippet,status");
            listRequest.b(id);
            com.google.a.b.a.a.e returnedList = listRequest.e();

            List<com.google.a.b.a.a.c> returnedListItems = returnedList.a();

            // An empty list means the stored id matched no broadcast.
            if (returnedListItems.isEmpty()) {
                Analytics.sendFailureEvent(activity, "Update", "broadcast list empty");
                return false;
            }

            // Only the first item is edited. Its fetched snippet and status are changed in place,
            // so their other fields are sent back as returned.
            com.google.a.b.a.a.c broadcast = returnedListItems.get(0);
            com.google.a.b.a.a.f snippet = broadcast.b();
            com.google.a.b.a.a.g status = broadcast.f();

            snippet.b(prefs.getLiveEventTitle());
            snippet.a(prefs.getLiveEventDescription());
            status.a(prefs.getPrivacy().getApiValue());

            youtubeClient.i().b("snippet,status", broadcast).e();

        } catch (IOException e) {
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "Update", e);
            return false;
        }

        Analytics.sendSuccessEvent(activity, "Update");
        return true;
    }

    /**
     * On success the captured state is republished; on failure, ERROR_UPDATING.
     */
    protected void onResult(Boolean result) {
        if (result) {
            publishState(previousState);
        } else {
            publishState(BroadcastState.ERROR_UPDATING);
        }
    }
}
