/*
 * Runs a whole broadcast against the local YouTube API and a local RTMP server: create the event,
 * start streaming, go live, end. The API server's receiving hook is wired to receiving, which
 * reads the RTMP server's FLV recording, so the broadcast can only turn live once a key frame has
 * arrived there. HostDevices.install runs before streaming, and answerConsent grants capture,
 * after which data reaches the ingest. A second test checks the share intent and the menu links
 * that open a browser.
 */
package com.calnorel.gusher.youtube;

import android.content.Intent;
import android.widget.Button;

import com.calnorel.gusher.HostDevices;
import com.calnorel.gusher.R;
import com.calnorel.gusher.RtmpServer;
import com.calnorel.gusher.streaming.StreamState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YouTubeBroadcastTest extends YouTubeScreen {

    /** The ingest receives the stream once its recording holds a key frame. */
    static boolean receiving(RtmpServer rtmp, String streamName) {
        // The recording is named after the stream name, with .flv, in the RTMP server's directory.
        File recording = new File(rtmp.dir, streamName + ".flv");
        try {
            // True only when the file exists and a parsed tag is a key frame; a stream with only
            // other tags counts as not receiving.
            return recording.exists() && RtmpServer.readFlv(recording).stream().anyMatch(RtmpServer.Tag::isKeyFrame);
        } catch (IOException e) {
            // A failed read counts as not receiving yet; callers ask again on the next poll.
            return false;
        }
    }

    @Test
    public void startStreamsToTheIngestGoesLiveAndEndCompletes() throws Exception {
        HostDevices.install();
        try (RtmpServer rtmp = RtmpServer.start()) {
            // The API server calls this hook with the stream name when a transition to live is
            // asked for.
            server.setReceiving(name -> receiving(rtmp, name));
            signedIn();
            create("Live tea");
            String id = prefs.getLiveEventId();
            // The stream name is the URL's last path segment; the next line checks that the URL
            // points at the local RTMP server.
            String streamName = prefs.getStreamUrl().substring(prefs.getStreamUrl().lastIndexOf('/') + 1);
            assertEquals("rtmp://127.0.0.1/live/" + streamName, prefs.getStreamUrl());

            click(R.id.startStopButton);
            // the transition is asked for before the ingest receives anything: errorStreamInactive
            await(() -> server.requests().contains("POST /youtube/v3/liveBroadcasts/transition"));
            // The first transition is refused, so the broadcast is still ready until data flows.
            assertEquals("ready", server.broadcast(ACCOUNT, id).getAsJsonObject("status").get("lifeCycleStatus").getAsString());
            // Granting consent starts capture, so data reaches the ingest and a later transition
            // can succeed.
            HostDevices.answerConsent(true);
            await(() -> prefs.getLiveEventState() == BroadcastState.LIVE);

            assertEquals("live", server.broadcast(ACCOUNT, id).getAsJsonObject("status").get("lifeCycleStatus").getAsString());
            // A later index than the first shows the transition was asked for again after the
            // refusal.
            assertTrue(server.requests().lastIndexOf("POST /youtube/v3/liveBroadcasts/transition")
                    > server.requests().indexOf("POST /youtube/v3/liveBroadcasts/transition"));
            assertTrue(receiving(rtmp, streamName));
            assertEquals(StreamState.STREAMING, service.getStreamer().getState());
            assertEquals(activity.getString(R.string.youtube_stop_broadcasting_button),
                    ((Button) view(R.id.startStopButton)).getText().toString());

            click(R.id.endButton);
            // Waits for both the event id to be cleared and the streamer to settle, so the checks
            // below see the final state.
            await(() -> prefs.getLiveEventId() == null && !service.getStreamer().getState().isTransitional());
            assertEquals("complete", server.broadcast(ACCOUNT, id).getAsJsonObject("status").get("lifeCycleStatus").getAsString());
            assertNull(prefs.getStreamUrl());
            assertEquals(BroadcastState.READY, prefs.getLiveEventState());
            assertVisible(true, view(R.id.createButton));
            assertVisible(false, view(R.id.startStopButton));
        }
    }

    @Test
    public void shareSendsTheWatchUrlAndMenuLinksOpenTheBrowser() {
        signedIn();
        create("Tea");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.shareMenuItem));
        // Share goes through a chooser started from the application; the real share intent rides
        // in its EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.youtube.com/watch?v=" + prefs.getLiveEventId(), share.getStringExtra(Intent.EXTRA_TEXT));

        int[] items = {R.id.defaultChannelMenuItem, R.id.channelFeaturesMenuItem};
        String[] urls = {"https://www.youtube.com/account_advanced?app=desktop", "https://www.youtube.com/features?app=desktop"};
        // items and urls are parallel arrays: each menu item must open the URL at the same index.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(urls[i], browser.getDataString());
        }
        // None of these actions finishes the screen.
        assertFalse(activity.isFinishing());
    }
}
