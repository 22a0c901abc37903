/*
 * Moves the stored broadcast to complete on YouTube. Once the task finishes without a timeout, it
 * clears the stored id and stream URL and returns the state to READY, whether or not the call
 * succeeded.
 */
package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Arrays;

public class EndEventTask extends BaseTask {

    public EndEventTask(YouTubePrefs prefs, YouTubeActivity activity) {
        super(prefs, activity, "gsh_EndLiveEventAT");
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

        publishState(BroadcastState.ENDING);
        // With no stored id there is nothing to end, but onResult still clears and resets.
        if (prefs.getLiveEventId() == null) {
            Analytics.sendFailureEvent(activity, "End", "no id");
            return false;
        }

        try {

            youtubeClient.liveBroadcasts().transition("complete", prefs.getLiveEventId(), Arrays.asList("status")).execute();
        } catch (IOException e) {
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "End", e);
            return false;
        }
        Analytics.sendSuccessEvent(activity, "End");
        return true;
    }

    protected void onResult(Boolean result) {
        super.onPostExecute(result);

        // Clearing the id makes the fragment's listener stop streaming and show the create button
        // again.
        prefs.setLiveEventId(null);
        prefs.setStreamUrl(null);
        publishState(BroadcastState.READY);
    }
}
