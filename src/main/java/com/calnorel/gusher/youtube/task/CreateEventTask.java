/*
 * Creates a new YouTube live broadcast and an RTMP live stream from the stored title, description,
 * privacy and video quality, then binds the stream to the broadcast. The background step leaves
 * the broadcast id and ingest URL in fields. Only on success does onResult copy them into
 * YouTubePrefs and publish READY, which the fragment sees as a new live id. Any failure publishes
 * ERROR_CREATING.
 */
package com.calnorel.gusher.youtube.task;

import android.util.Log;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.VideoQuality;
import com.calnorel.gusher.youtube.BroadcastState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.BroadcastErrorHandler;
import com.calnorel.gusher.youtube.YouTubePrefs;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class CreateEventTask extends BaseTask {

    /**
     * Written in doInBackground and read in onResult on the main thread; AsyncTask makes
     * background writes visible to onPostExecute.
     */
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

        long startMillis = System.currentTimeMillis();
        Date startDate = new Date();
        // The scheduled start is 300000 ms, five minutes, after now.
        startDate.setTime(startMillis + 300000);

        // GoogleJsonResponseException and UserRecoverableAuthIOException extend IOException, so
        // they are caught before it; the final Throwable catch turns any other exception or error
        // into a false result.
        try {
            com.google.api.services.youtube.model.LiveBroadcastSnippet snippet = new com.google.api.services.youtube.model.LiveBroadcastSnippet();
            snippet.setTitle(prefs.getLiveEventTitle());
            snippet.setDescription(prefs.getLiveEventDescription());
            snippet.setScheduledStartTime(new DateTime(startDate));

            com.google.api.services.youtube.model.LiveBroadcastContentDetails contentDetails = new com.google.api.services.youtube.model.LiveBroadcastContentDetails();
            MonitorStreamInfo monitorStream = new MonitorStreamInfo();
            monitorStream.setEnableMonitorStream(false);
            contentDetails.setMonitorStream(monitorStream);

            com.google.api.services.youtube.model.LiveBroadcastStatus status = new com.google.api.services.youtube.model.LiveBroadcastStatus();
            status.setPrivacyStatus(prefs.getPrivacy().getApiValue());

            com.google.api.services.youtube.model.LiveBroadcast newBroadcast = new com.google.api.services.youtube.model.LiveBroadcast();
            newBroadcast.setKind("youtube#liveBroadcast");
            newBroadcast.setSnippet(snippet);
            newBroadcast.setStatus(status);
            newBroadcast.setContentDetails(contentDetails);

            // The broadcast is inserted first because its id is needed for the bind call.
            com.google.api.services.youtube.model.LiveBroadcast broadcast = youtubeClient.liveBroadcasts().insert(Arrays.asList("snippet,status,contentDetails"), newBroadcast).execute();
            broadcastId = broadcast.getId();

            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(prefs.getLiveEventTitle());

            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);

            com.google.api.services.youtube.model.CdnSettings cdn = new com.google.api.services.youtube.model.CdnSettings();
            // The ingest format is the label of the chosen video quality.
            cdn.setFormat(VideoQuality.load(activity).getLabel());
            cdn.setIngestionType("rtmp");
            stream.setCdn(cdn);

            LiveStream returnedStream = youtubeClient.liveStreams().insert(Arrays.asList("snippet,cdn"), stream).execute();
            // Example: ingestion address A and stream name K give A/K, which the fragment later
            // passes to BroadcastControl.start.
            streamUrl = buildStreamUrl(returnedStream);

            // bind the new stream to the new broadcast
            com.google.api.services.youtube.YouTube.LiveBroadcasts.Bind bindRequest = youtubeClient.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id,contentDetails"));
            bindRequest.setStreamId(returnedStream.getId());

            // Binding ties the inserted stream to the inserted broadcast, so video sent to the
            // ingest URL feeds this broadcast.
            bindRequest.execute();

        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            Log.w(taskName, e);
            BroadcastErrorHandler.handleErrorDetails(e, activity);
            Analytics.sendThrowableEvent(activity, "Create", e);
            return false;
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException e) {
            Log.i(taskName, "Check auth error", e);
            BroadcastErrorHandler.postErrorToActivity(e, activity);
            Analytics.sendThrowableEvent(activity, "Create", e);
            return false;
        } catch (IOException e) {
            // Trace: ERROR_NETWORK is published, then onResult publishes ERROR_CREATING;
            // setLiveEventState latches ERROR_NETWORK and drops ERROR_CREATING, so the user sees
            // the network error.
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
            // The id is stored first, then the URL; each write fires the fragment's preference
            // listener.
            prefs.setLiveEventId(broadcastId);
            prefs.setStreamUrl(streamUrl);
            publishState(BroadcastState.READY);
        } else {
            publishState(BroadcastState.ERROR_CREATING);
        }
    }

    private String buildStreamUrl(LiveStream stream) {
        com.google.api.services.youtube.model.IngestionInfo streamingIngestion = stream.getCdn().getIngestionInfo();
        return streamingIngestion.getIngestionAddress() + "/" + streamingIngestion.getStreamName();
    }
}
