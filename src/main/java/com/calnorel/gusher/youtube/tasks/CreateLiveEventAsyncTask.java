package com.calnorel.gusher.youtube.tasks;

import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.VideoQuality;
import com.calnorel.gusher.youtube.LiveEventState;
import com.calnorel.gusher.youtube.YouTubeActivity;
import com.calnorel.gusher.youtube.YouTubeErrorsUtils;
import com.calnorel.gusher.youtube.YouTubeModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * This AsyncTask creates a new event and a YouTube liveStream. It then binds them together and
 * builds the stream URL to send video data to.
 */
public class CreateLiveEventAsyncTask extends LiveEventAsyncTask {
  /**
   * The scheduled start is five minutes ahead: 5 * 60 * 1000 = 300000 ms added to the current
   * time.
   */
  private static final int FUTURE_DATE_OFFSET_MILLIS = (5 * 60 * 1000);
  /**
   * Both fields are filled on the background thread and copied to the model only in onPostExecute,
   * and only on success.
   */
  private String broadcastId;
  private String streamUrl;

  public CreateLiveEventAsyncTask(YouTubeModel youTubeModel, YouTubeActivity activity) {
    super(youTubeModel, activity, "gsh_CreateLEventAT");
  }

  @Override
  protected Boolean doInBackground(Void... arg0) {
    super.doInBackground(arg0);
    setLiveEventState(LiveEventState.CREATING);
    long startTimeMillis = System.currentTimeMillis() + FUTURE_DATE_OFFSET_MILLIS;
    Date startDate = new Date();
    startDate.setTime(startTimeMillis);
    try {
      // To create a broadcast, we must first create a snippet, status, contentDetails
      // objects which will be a part of our event object to insert.
      LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
      broadcastSnippet.setTitle(model.getLiveEventTitle());
      broadcastSnippet.setDescription(model.getLiveEventDescription());
      broadcastSnippet.setScheduledStartTime(new DateTime(startDate));
      LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
      MonitorStreamInfo monitorStream = new MonitorStreamInfo();
      monitorStream.setEnableMonitorStream(false);
      contentDetails.setMonitorStream(monitorStream);
      LiveBroadcastStatus status = new LiveBroadcastStatus();
      status.setPrivacyStatus(model.getLiveEventPrivacyStatus().getApiValue());
      LiveBroadcast broadcast = new LiveBroadcast();
      broadcast.setKind("youtube#liveBroadcast");
      broadcast.setSnippet(broadcastSnippet);
      broadcast.setStatus(status);
      broadcast.setContentDetails(contentDetails);
      LiveBroadcast returnedBroadcast = youtube.liveBroadcasts().insert(Arrays.asList("snippet,status,contentDetails"), broadcast).execute();
      // Kept even if a later step fails; the broadcast then exists on the server but its id never
      // reaches the model.
      broadcastId = returnedBroadcast.getId();

      // To create a stream, we must first create the stream snippet object.
      LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
      streamSnippet.setTitle(model.getLiveEventTitle());

      // We must also create a CDN settings object to specify the type of stream we want to create.
      CdnSettings cdnSettings = new CdnSettings();
      // The ingest format follows the quality chosen in the app, and ingestion is always RTMP.
      cdnSettings.setFormat(VideoQuality.load(activity).getLabel());
      cdnSettings.setIngestionType("rtmp");

      // Now we can create an actual stream object using the snippet and cdn settings we defined
      // above.
      LiveStream stream = new LiveStream();
      stream.setKind("youtube#liveStream");
      stream.setSnippet(streamSnippet);
      stream.setCdn(cdnSettings);

      // Make the API call to create the stream.
      LiveStream returnedStream = youtube.liveStreams().insert(Arrays.asList("snippet,cdn"), stream).execute();
      // Must follow the stream insert, since the URL is built from the ingestion info the server
      // returns.
      streamUrl = getStreamUrl(returnedStream);

      // Bind the broadcast to the stream
      YouTube.LiveBroadcasts.Bind liveBroadcastBind = youtube.liveBroadcasts()
          .bind(returnedBroadcast.getId(), Arrays.asList("id,contentDetails"));
      // Binding comes last because it needs the ids of both the created broadcast and the created
      // stream.
      liveBroadcastBind.setStreamId(returnedStream.getId());
      liveBroadcastBind.execute();
    } catch (GoogleJsonResponseException e) {
      Log.w(tag, e);
      YouTubeErrorsUtils.handleYouTubeErrors(e, activity);
      Analytics.sendThrowableEvent(activity, "Create", e);
      return false;
    } catch (UserRecoverableAuthIOException e) {
      Log.i(tag, "Check auth error", e);
      YouTubeErrorsUtils.handleUserRecoverableException(e, activity);
      Analytics.sendThrowableEvent(activity, "Create", e);
      return false;
    } catch (IOException e) {
      // Published here, but onPostExecute then sets ERROR_CREATING because the task returns false.
      setLiveEventState(LiveEventState.ERROR_NETWORK);
      Log.w(tag, e);
      Analytics.sendThrowableEvent(activity, "Create", e);
      return false;
    } catch (Throwable t) {
      Log.w(tag, t);
      Analytics.sendThrowableEvent(activity, "Create", t);
      return false;
    }

    Analytics.sendSuccessEvent(activity, "Create");
    return true;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    super.onPostExecute(success);
    if (success) {
      model.setLiveEventId(broadcastId);
      model.setStreamUrl(streamUrl);
      setLiveEventState(LiveEventState.READY);
    } else {
      setLiveEventState(LiveEventState.ERROR_CREATING);
    }
  }

  /**
   * Joins address and stream name with a slash, e.g. ingestion address "A" and stream name "K"
   * give "A/K". Throws if the CDN or ingestion info is missing.
   */
  private String getStreamUrl(LiveStream stream) {
    CdnSettings cdn = stream.getCdn();
    IngestionInfo ingestInfo = cdn.getIngestionInfo();
    return ingestInfo.getIngestionAddress() + "/" + ingestInfo.getStreamName();
  }
}
