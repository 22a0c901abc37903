/*
 * Waits for the local streamer to be sending data, then switches the broadcast to live.
 * doInBackground polls in rounds of a 400 ms sleep followed by a live transition attempt. An
 * errorStreamInactive failure leads to another round. It stops at once on a streamer error other
 * than low bandwidth, on any other IOException, or when the base timeout interrupts the sleep.
 * onPostExecute maps the result to LIVE or ERROR_STARTING.
 */
package com.calnorel.gusher.youtube.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.io.IOException;
import java.util.Arrays;

/**
 * Starts a YouTube live event for the given event ID.
 */
public class StartLiveEventAsyncTask extends LiveEventAsyncTask {
  private static final int pollAttempts = 20;
  private static final int pollDelay = 400;
  private StreamingService service;

  public StartLiveEventAsyncTask(YouTubeModel model, YouTubeActivity activity, StreamingService service) {
    super(model, activity, "gsh_StartLiveEventAT");
    this.service = service;
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    super.doInBackground(arg0);
    setLiveEventState(LiveEventState.STARTING);

    int startAttempt = 0;
    // Pre-increment gives 19 rounds, not 20: startAttempt takes 1 to 19, about 7.6 s of sleep in
    // total, below the 20 s base timeout.
    while (++startAttempt < pollAttempts) {
      StreamState errorState = null;
      if (service != null && service.getStreamer() != null) {
        errorState = service.getStreamer().getRecentError();
      }
      // A missing service or streamer counts as no error. LOW_BANDWIDTH_ERROR does not stop the
      // attempt, but any other recent streamer error ends it before the API is called.
      if (errorState != null && errorState != StreamState.LOW_BANDWIDTH_ERROR) {
        Analytics.sendFailureEvent(activity, "Start", "error state: " + errorState);
        return false;
      }

      try {
        Thread.sleep(pollDelay);
      } catch (InterruptedException e) {
        // cancel(true) on timeout: no further attempt is made.
        return false;
      }

      // Transition the YouTube event to "live" now that data
      // is being streamed.
      try {
        youtube.liveBroadcasts()
            .transition("live", model.getLiveEventId(), Arrays.asList("status"))
            .execute();

        Analytics.sendSuccessEvent(activity, "Start");
        return true;
      } catch (IOException e) {
        // Only a message mentioning errorStreamInactive is retried; a null message or any other
        // text ends the task.
        if (e.getMessage() != null && e.getMessage().contains("errorStreamInactive")) {
          // go to next iteration
        } else {
          Log.w(tag, "Unexpected start broadcast error", e);
          Analytics.sendThrowableEvent(activity, "Start", e);
          return false;
        }
      }
    }

    Log.d(tag, "last attempt, interrupt starting");
    // Reached only when every round saw an inactive stream.
    Analytics.sendFailureEvent(activity, "Start", "last attempt");
    return false;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    if (success) {
      setLiveEventState(LiveEventState.LIVE);
    } else {
      setLiveEventState(LiveEventState.ERROR_STARTING);
    }
  }
}
