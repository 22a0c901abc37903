/*
 * Moves the stored broadcast to live once the ingest has received the stream that BroadcastControl
 * started. It tries the transition every 400 ms and retries only while YouTube reports the stream
 * inactive. It gives up on a streamer error, any other API error, an interrupt or the attempt
 * limit, and onResult then publishes LIVE or ERROR_STARTING.
 */
package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Arrays;

public class StartStreamTask extends BaseTask {

    /**
     * May be null, in which case streamer errors are not checked.
     */
    private StreamingService service;

    public StartStreamTask(YouTubePrefs prefs, YouTubeActivity activity, StreamingService service) {
        super(prefs, activity, "gsh_StartLiveEventAT");
        this.service = service;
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

        publishState(BroadcastState.STARTING);
        int attempts = 0;

        // retry the transition while the stream is not yet active
        while (++attempts < 20) {
            StreamState recentError = null;
            if (service != null && service.getStreamer() != null) {
                recentError = service.getStreamer().getRecentError();
            }
            // Gives up as soon as the streamer reports an error other than low bandwidth.
            if (recentError != null && recentError != StreamState.LOW_BANDWIDTH_ERROR) {
                Analytics.sendFailureEvent(activity, "Start", "error state: " + recentError);
                return false;
            }

            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // cancel(true) on timeout: no further attempt is made.
                return false;
            }
            try {

                youtubeClient.liveBroadcasts().transition("live", prefs.getLiveEventId(), Arrays.asList("status")).execute();

                Analytics.sendSuccessEvent(activity, "Start");

                return true;
            } catch (IOException e) {
                // Only the inactive-stream error, found in the exception message, is retried; any
                // other IOException ends the task.
                if (e.getMessage() != null && e.getMessage().contains("errorStreamInactive")) {
                    continue;
                }
                Log.w(taskName, "Unexpected start broadcast error", e);
                Analytics.sendThrowableEvent(activity, "Start", e);
                return false;
            }
        }
        Log.d(taskName, "last attempt, interrupt starting");
        Analytics.sendFailureEvent(activity, "Start", "last attempt");
        return false;
    }

    protected void onResult(Boolean result) {
        if (result) {
            publishState(BroadcastState.LIVE);
        } else {
            publishState(BroadcastState.ERROR_STARTING);
        }
    }
}
