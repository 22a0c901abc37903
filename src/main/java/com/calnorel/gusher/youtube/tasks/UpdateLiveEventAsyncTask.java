/*
 * Pushes the model's title, description and privacy setting to the existing broadcast with a
 * read-modify-write. It lists the broadcast by id with its snippet and status parts, edits them in
 * place and sends the whole object back through update. On success the state captured at
 * construction is restored; on failure the state becomes ERROR_UPDATING.
 */
package com.calnorel.gusher.youtube.tasks;

import android.util.Log;

import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UpdateLiveEventAsyncTask extends LiveEventAsyncTask {
  /**
   * The state before this task, restored on success after the base class has moved through
   * CONNECTING, CONNECTED and UPDATING.
   */
  private LiveEventState beforeState;

  public UpdateLiveEventAsyncTask(YouTubeModel model, YouTubeActivity activity) {
    super(model, activity, "gsh_UpdateLEventAT");
    // Read on the main thread, before onPreExecute publishes CONNECTING, so that success can
    // restore it.
    beforeState = model.getLiveEventState();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    super.doInBackground(params);
    setLiveEventState(LiveEventState.UPDATING);
    String liveEventId = model.getLiveEventId();
    try {
      // Fetching first means the fields not set below are written back with their current values
      // when the snippet and status parts are updated.
      LiveBroadcastListResponse listResponse = youtube.liveBroadcasts()
          .list(Arrays.asList("snippet,status"))
          .setId(Arrays.asList(liveEventId)).execute();
      List<LiveBroadcast> returnedListItems = listResponse.getItems();
      // An empty list means no broadcast with this id was returned for the account, so there is
      // nothing to edit.
      if (returnedListItems.isEmpty()) {
        Analytics.sendFailureEvent(activity, "Update", "broadcast list empty");
        return false;
      }

      LiveBroadcast broadcast = returnedListItems.get(0);
      LiveBroadcastSnippet snippet = broadcast.getSnippet();
      LiveBroadcastStatus status = broadcast.getStatus();
      snippet.setTitle(model.getLiveEventTitle());
      snippet.setDescription(model.getLiveEventDescription());
      status.setPrivacyStatus(model.getLiveEventPrivacyStatus().getApiValue());
      youtube.liveBroadcasts()
          .update(Arrays.asList("snippet,status"), broadcast)
          .execute();
    } catch (IOException e) {
      Log.w(tag, e);
      Analytics.sendThrowableEvent(activity, "Update", e);
      return false;
    }

    Analytics.sendSuccessEvent(activity, "Update");
    return true;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    if (success) {
      // Restores the earlier state instead of leaving UPDATING; for example, editing a LIVE
      // broadcast returns it to LIVE.
      setLiveEventState(beforeState);
    } else {
      setLiveEventState(LiveEventState.ERROR_UPDATING);
    }
  }
}
