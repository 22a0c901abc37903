/*
 * Ends the current broadcast by asking the YouTube API to move it to complete, after publishing
 * ENDING. With no stored event id it fails without any API call. onPostExecute then clears the id
 * and stream URL and returns to READY, whether or not the transition succeeded.
 */
package com.calnorel.gusher.youtube.tasks;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.io.IOException;
import java.util.Arrays;

public class EndLiveEventAsyncTask extends LiveEventAsyncTask {
  public EndLiveEventAsyncTask(YouTubeModel model, YouTubeActivity activity) {
    super(model, activity, "gsh_EndLiveEventAT");
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    super.doInBackground(arg0);
    setLiveEventState(LiveEventState.ENDING);
    String liveEventId = model.getLiveEventId();
    // The id is null until a create task succeeds, and null again after this task finishes, so
    // there is nothing to transition.
    if (liveEventId == null) {
      Analytics.sendFailureEvent(activity, "End", "no id");
      return false;
    }

    try {
      // Transition the event to the "complete" state using the YouTube
      // liveBroadcasts.transition method.
      youtube.liveBroadcasts()
          .transition("complete", model.getLiveEventId(), Arrays.asList("status"))
          .execute();
    } catch (IOException e) {
      Log.w(tag, e);
      Analytics.sendThrowableEvent(activity, "End", e);
      return false;
    }

    Analytics.sendSuccessEvent(activity, "End");
    return true;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    // The clearing below runs on failure too, so a failed end still drops the local reference to
    // the broadcast.
    super.onPostExecute(success);
    // Set the YouTube video ID to null now that the event has ended.
    model.setLiveEventId(null);
    model.setStreamUrl(null);
    setLiveEventState(LiveEventState.READY);
  }
}
