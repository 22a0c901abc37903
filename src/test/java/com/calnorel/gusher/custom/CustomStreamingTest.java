/*
 * End-to-end tests of the custom RTMP screen, opened from MainActivity as a user would open it.
 * The streaming test publishes to a local RtmpServer and checks the UI during and after the
 * stream. It also checks the exact state sequence, the server's log, and the recorded FLV file,
 * then checks that the URL is remembered. The second test covers a refused consent and an
 * unreachable port. StateRecorder appends every state the streamer reports to the shared states
 * list. HostDevices answers the consent request, and awaitState polls with real sleeps because the
 * streaming work runs on other threads.
 */
package com.calnorel.gusher.custom;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calnorel.gusher.HostDevices;
import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.R;
import com.calnorel.gusher.RtmpServer;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;
import com.calnorel.gusher.VideoQuality;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomStreamingTest {

    private StreamingService service;
    /**
     * StateRecorder fills this in order; the second test clears it partway through.
     */
    private final List<StreamState> states = new ArrayList<>();

    @Before
    public void setUp() {
        HostDevices.install();
        service = TestHost.bindStreamingService();
        // The listener is added before any stream starts, so the full sequence is recorded.
        service.getStreamer().addListener(new StateRecorder(states));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private ActivityController<CustomActivity> openCustom() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.customButton).performClick();
        // The start request is captured and the activity is built with that intent, so whatever
        // extras MainActivity put in reach the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CustomActivity.class, intent).setup();
    }

    /** Runs the main looper until the streamer reaches the state (real time passes for the threads). */
    private void awaitState(StreamState state, long timeoutMs) throws InterruptedException {
        // A wall-clock deadline is used. The main looper runs before each check so that posted
        // state changes land, and on timeout the error shows the current state and the history.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (service.getStreamer().getState() == state) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("state " + service.getStreamer().getState() + " not " + state + "; seen " + states);
    }

    @Test
    public void streamsScreenAndMicrophoneToTypedUrl() throws Exception {
        try (RtmpServer server = RtmpServer.start()) {
            ActivityController<CustomActivity> screen = openCustom();
            CustomActivity activity = screen.get();
            EditText url = activity.findViewById(R.id.streamUrlInput);
            Button start = activity.findViewById(R.id.startStopButton);
            TextView status = activity.findViewById(R.id.statusText);
            // An empty URL keeps the button disabled, and an http URL gets the no-RTMP error text.
            assertFalse("empty URL", start.isEnabled());
            url.setText("http://127.0.0.1/live/key");
            assertEquals(activity.getString(R.string.custom_no_rtmp_error), String.valueOf(url.getError()));
            url.setText("rtmp://127.0.0.1/live/secret");
            assertNull(url.getError());
            assertTrue(start.isEnabled());

            start.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Consent is answered only after the click's posted work has run.
            HostDevices.answerConsent(true);
            awaitState(StreamState.STREAMING, 10_000);
            assertEquals(List.of(StreamState.WAITING_FOR_PROJECTION, StreamState.STARTING,
                    StreamState.CONNECTING, StreamState.STREAMING), states);
            // The server saw a publish under the last path segment of the URL.
            assertTrue(server.awaitLog("publish: name='secret'", 5000));
            // A pause of 1.5 s gives stats time to reach the status text, which must read like
            // "Streaming 30 fps, 1.25 Mbps".
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(status.getText().toString(), status.getText().toString().matches("Streaming \\d+ fps, \\d+\\.\\d+ Mbps"));
            assertFalse(url.isEnabled());
            // While streaming, the field is disabled and shows the last path segment replaced by
            // six dots.
            assertEquals("rtmp://127.0.0.1/live/●●●●●●", url.getText().toString());

            start.performClick();
            awaitState(StreamState.READY, 10_000);
            // Entries 0 to 3 are the start sequence, so the sublist from 4 holds only the stop
            // transitions.
            assertEquals(List.of(StreamState.STOPPING, StreamState.STOPPED, StreamState.READY), states.subList(4, states.size()));
            assertTrue("connection closed", server.awaitLog("deleteStream", 5000));
            assertTrue(url.isEnabled());
            // After stopping, the field is enabled again with the real URL back.
            assertEquals("rtmp://127.0.0.1/live/secret", url.getText().toString());

            // nginx-rtmp parses onMetaData and the configs (its recorder keeps only the configs).
            VideoQuality quality = VideoQuality.load(activity);
            String log = server.log();
            // The size from VideoQuality must appear both in the metadata line and in the AVC
            // config line.
            assertTrue(log, log.contains("codec: data frame: width=" + quality.getWidth() + " height=" + quality.getHeight()));
            assertTrue(log.contains("width=" + quality.getWidth() + ", height=" + quality.getHeight()));
            // The audio config is AAC profile 2 at 16000 Hz with one channel.
            assertTrue(log.contains("codec: aac header profile=2, sample_rate=16000, chan_conf=1"));
            assertTrue("metadata, then AVC config, then AAC config",
                    log.indexOf("codec: data frame") < log.indexOf("codec: avc header")
                            && log.indexOf("codec: avc header") < log.indexOf("codec: aac header"));
            // The server is closed first, so the recording is read only after it stops writing.
            server.close();
            List<RtmpServer.Tag> tags = RtmpServer.readFlv(new File(server.dir, "secret.flv"));
            assertTrue(tags.get(0).isAvcConfig());
            assertTrue(tags.get(1).isAacConfig());
            // Both arrays are indexed by FLV tag type, 8 for audio and 9 for video, so a size of
            // 10 covers both.
            int[] last = new int[10];
            int[] count = new int[10];
            for (RtmpServer.Tag tag : tags.subList(2, tags.size())) {
                if (tag.isAacConfig() || tag.isAvcConfig()) {
                    continue;
                }
                // The post-increment is zero only for the first tag of a type, so only the first
                // video tag must be a key frame.
                if (count[tag.type]++ == 0 && tag.type == 9) {
                    assertTrue("first picture is a key frame", tag.isKeyFrame());
                }
                // Timestamps never go backwards within a type; for example, a video tag at 400
                // after one at 433 fails.
                assertTrue(tag + " after " + last[tag.type], tag.timestamp >= last[tag.type]);
                last[tag.type] = tag.timestamp;
            }
            assertTrue("video " + count[9], count[9] > 10);
            assertTrue("audio " + count[8], count[8] > 3);
            // The last audio and video timestamps must lie within 1000 ms of each other.
            assertTrue("audio and video share the time base", Math.abs(last[9] - last[8]) < 1000);

            // The URL is remembered when the screen restarts and when it is opened again.
            CustomActivity recreated = screen.recreate().get();
            assertEquals("rtmp://127.0.0.1/live/secret",
                    ((EditText) recreated.findViewById(R.id.streamUrlInput)).getText().toString());
            // The screen is destroyed and opened fresh from MainActivity, so the URL must outlive
            // the activity, not just its saved state.
            screen.pause().stop().destroy();
            CustomActivity reopened = openCustom().get();
            assertTrue(reopened.findViewById(R.id.startStopButton).isEnabled());
            assertEquals("rtmp://127.0.0.1/live/secret",
                    ((EditText) reopened.findViewById(R.id.streamUrlInput)).getText().toString());
        }
    }

    @Test
    public void refusedConsentAndUnreachableServerEndInErrors() throws Exception {
        CustomActivity activity = openCustom().get();
        EditText url = activity.findViewById(R.id.streamUrlInput);
        Button start = activity.findViewById(R.id.startStopButton);
        TextView error = activity.findViewById(R.id.errorText);
        // Port 9 has no listener, so the second attempt fails to connect.
        url.setText("rtmp://127.0.0.1:9/live/key");

        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostDevices.answerConsent(false);
        awaitState(StreamState.READY, 5000);
        // A refusal goes straight from waiting to PROJECTION_ERROR and back to READY, and the
        // error text becomes visible.
        assertEquals(List.of(StreamState.WAITING_FOR_PROJECTION, StreamState.PROJECTION_ERROR, StreamState.READY), states);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.error_projection), error.getText().toString());

        states.clear();
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HostDevices.answerConsent(true);
        // The longer timeout allows for the connection attempt to fail. Only membership is checked
        // because the states in between may vary.
        awaitState(StreamState.READY, 15_000);
        assertTrue(states.toString(), states.contains(StreamState.CONNECTION_ERROR));
        assertEquals(StreamState.CONNECTION_ERROR, service.getStreamer().getRecentError());
        assertEquals(activity.getString(R.string.error_connection), error.getText().toString());
    }

    /**
     * Only states are recorded; stats updates are ignored.
     */
    static class StateRecorder implements BroadcastListener {
        final List<StreamState> states;

        StateRecorder(List<StreamState> states) {
            this.states = states;
        }

        @Override
        public void onStateChanged(StreamState state) {
            states.add(state);
        }

        @Override
        public void onStatsUpdated(StreamStats stats) {
        }
    }
}
