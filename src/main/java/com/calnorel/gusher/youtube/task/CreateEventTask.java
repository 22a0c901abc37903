package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.google.a.a.f.v;
import com.google.a.b.a.a.h;
import com.google.a.b.a.a.j;
import com.google.a.b.a.a.l;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.VideoQuality;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.BroadcastErrorHandler;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Date;

/**
 * Creates a broadcast, then a stream, then binds the stream to the broadcast. The id and URL are
 * stored only when all three steps succeed.
 */
public class CreateEventTask extends BaseTask {

    private String streamUrl;
    private String broadcastId;

    public CreateEventTask(YouTubePrefs prefs, YouTubeActivity activity) {
        super(prefs, activity, "gsh_CreateLEventAT");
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

        publishState(BroadcastState.CREATING);

        long startMills = System.currentTimeMillis();
        Date startDate = new Date();
        // The scheduled start is 300000 ms, i.e. 5 minutes, after now.
        startDate.setTime(startMills + 300000);

        try {
            com.google.a.b.a.a.f snippet = new com.google.a.b.a.a.f();
            snippet.b(prefs.getLiveEventTitle());
            snippet.a(prefs.getLiveEventDescription());
            snippet.a(new v(startDate));

            com.google.a.b.a.a.d settings = new com.google.a.b.a.a.d();
            l monitorStream = new l();
            monitorStream.a(false);
            settings.a(monitorStream);

            com.google.a.b.a.a.g status = new com.google.a.b.a.a.g();
            status.a(prefs.getPrivacy().getApiValue());

            com.google.a.b.a.a.c broadcastSnippet = new com.google.a.b.a.a.c();
            broadcastSnippet.a("youtube#liveBroadcast");
            broadcastSnippet.a(snippet);
            broadcastSnippet.a(status);
            broadcastSnippet.a(settings);

            com.google.a.b.a.a.c broadcast = youtubeClient.i().a("snippet,status,contentDetails", broadcastSnippet).e();
            // The id is kept in the task but stored only on full success, so a later failure
            // leaves this broadcast unrecorded in prefs.
            broadcastId = broadcast.a();

            j streamSnippet = new j();
            streamSnippet.a(prefs.getLiveEventTitle());

            h stream = new h();
            stream.a("youtube#liveStream");
            stream.a(streamSnippet);

            com.google.a.b.a.a.a_2 cdn = new com.google.a.b.a.a.a_2();
            // The stream settings use the configured video quality label and "rtmp".
            cdn.a(VideoQuality.load(activity).getLabel());
            cdn.b("rtmp");
            stream.a(cdn);

            h returnedStream = youtubeClient.j().a("snippet,cdn", stream).e();
            streamUrl = buildStreamUrl(returnedStream);

            // bind the new stream to the new broadcast
            com.google.a.b.a.d liveBroadcastUpdate = youtubeClient.i().a(broadcast.a(), "id,contentDetails");
            liveBroadcastUpdate.a(returnedStream.b());

            liveBroadcastUpdate.e();

        } catch (com.google.a.a.b.b.c e) {
            Log.w(taskName, e);
            BroadcastErrorHandler.handleErrorDetails(e, activity);
            Analytics.sendThrowableEvent(activity, "Create", e);
            return false;
        } catch (com.google.a.a.b.a.a.b.a.e e) {
            Log.i(taskName, "Check auth error", e);
            BroadcastErrorHandler.postErrorToActivity(e, activity);
            Analytics.sendThrowableEvent(activity, "Create", e);
        } catch (IOException e) {
            // Published before onResult's ERROR_CREATING. Because of the error latch in prefs,
            // ERROR_NETWORK is the state that stays.
            publishState(BroadcastState.ERROR_NETWORK);
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "Create", e);
            return false;
        } catch (Throwable e) {
            Log.w(taskName, e);
            Analytics.sendThrowableEvent(activity, "Create", e);
            return false;
        }

        Analytics.sendSuccessEvent(activity, "Create");
        return true;
    }

    protected void onResult(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            // The id and URL are written before READY is published, so reactions to the state
            // change can see them.
            prefs.setLiveEventId(broadcastId);
            prefs.setStreamUrl(streamUrl);
            publishState(BroadcastState.READY);
        } else {
            publishState(BroadcastState.ERROR_CREATING);
        }
    }

    /**
     * Joins the two ingestion values with a slash: "x" and "y" become "x/y".
     */
    private String buildStreamUrl(h stream) {
        com.google.a.b.a.a.b streamingIngestion = stream.a().a();
        return streamingIngestion.a() + "/" + streamingIngestion.b();
    }
}
