package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.youtube.BroadcastErrorHandler;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;

/**
 * Checks that the stored account can reach the API by issuing a single list request.
 */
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
        try {
            com.google.a.b.a.f list = youtubeClient.i().a("id,snippet,contentDetails");
            list.a("upcoming");
            list.e();
        } catch (com.google.a.a.b.a.a.b.a.e e) {
            Log.i(taskName, "Check auth error", e);
            BroadcastErrorHandler.postErrorToActivity(e, activity);
            Analytics.sendThrowableEvent(activity, "Check Authorization", e);
            return false;
        } catch (com.google.a.a.b.b.c e) {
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

    /**
     * Publishes READY whether the check passed or failed; failures show up only through the
     * handlers above.
     */
    protected void onResult(Boolean result) {
        publishState(BroadcastState.READY);
    }
}
