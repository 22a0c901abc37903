/*
 * Checks that the selected account can use the YouTube Data API by listing its upcoming live
 * broadcasts and ignoring the result. The base class builds the authorized client in
 * doInBackground, so the override calls it first. On an IOException the task logs it, sends an
 * analytics event and returns false. Auth-recoverable and JSON API errors also go to
 * YouTubeErrorsUtils. Whatever the outcome, onPostExecute sets the state to READY.
 */
package com.calnorel.gusher.youtube.tasks;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeErrorsUtils;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.io.IOException;
import java.util.Arrays;

public class CheckAuthorizationsAsyncTask extends LiveEventAsyncTask {
  public CheckAuthorizationsAsyncTask(YouTubeModel model, YouTubeActivity activity) {
    super(model, activity, "gsh_CheckAuthAT");
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    // Must run first, because it creates the youtube client used below and publishes CONNECTED.
    super.doInBackground(arg0);
    try {
      // Make an API request call to check authorization.
      YouTube.LiveBroadcasts.List liveBroadcastRequest = youtube.liveBroadcasts().list(Arrays.asList("id,snippet,contentDetails"));
      liveBroadcastRequest.setBroadcastStatus("upcoming");
      liveBroadcastRequest.execute();
    } catch (UserRecoverableAuthIOException e) {
      // UserRecoverableAuthIOException and GoogleJsonResponseException are both IOExceptions, so
      // their catches must stay above the general one or it would take them.
      Log.i(tag, "Check auth error", e);
      YouTubeErrorsUtils.handleUserRecoverableException(e, activity);
      Analytics.sendThrowableEvent(activity, "Check Authorization", e);
      return false;
    } catch (GoogleJsonResponseException e) {
      Log.w(tag, e);
      YouTubeErrorsUtils.handleYouTubeErrors(e, activity);
      Analytics.sendThrowableEvent(activity, "Check Authorization", e);
      return false;
    } catch (IOException e) {
      Log.w(tag, e);
      Analytics.sendThrowableEvent(activity, "Check Authorization", e);
      return false;
    }

    Analytics.sendSuccessEvent(activity, "Check Authorization");
    return true;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    // READY is published even when success is false, so a failed check never leaves the state at
    // CONNECTED; failures surface only through the handlers above.
    setLiveEventState(LiveEventState.READY);
  }
}
