/*
 * Checks that the stored account can use the YouTube API by listing upcoming broadcasts and
 * discarding the result. Auth problems the user can resolve go to the activity, API errors go to
 * BroadcastErrorHandler, and each outcome is reported to Analytics.
 */
package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.BroadcastErrorHandler;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Arrays;

public class CheckAuthTask extends BaseTask {

    public CheckAuthTask(YouTubePrefs prefs, YouTubeActivity activity) {
        super(prefs, activity, "gsh_CheckAuthAT");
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
        // Both specific exceptions are subclasses of IOException, so they are caught first and the
        // plain IOException catch takes only the remaining failures.
        try {
            com.google.api.services.youtube.YouTube.LiveBroadcasts.List list = youtubeClient.liveBroadcasts().list(Arrays.asList("id,snippet,contentDetails"));
            list.setBroadcastStatus("upcoming");
            list.execute();
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
            Log.i(taskName, "Check auth error", e);
            BroadcastErrorHandler.postErrorToActivity(e, activity);
            Analytics.sendThrowableEvent(activity, "Check Authorization", e);
            return false;
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            Log.w(taskName, e);
            BroadcastErrorHandler.handleErrorDetails(e, activity);
            Analytics.sendThrowableEvent(activity, "Check Authorization", e);
            return false;
        } catch (IOException e) {
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "Check Authorization", e);
            return false;
        }
        Analytics.sendSuccessEvent(activity, "Check Authorization");
        return true;
    }

    protected void onResult(Boolean result) {
        // Publishes READY whatever the result; failures show up only through the handlers and
        // Analytics calls above.
        publishState(BroadcastState.READY);
    }
}
