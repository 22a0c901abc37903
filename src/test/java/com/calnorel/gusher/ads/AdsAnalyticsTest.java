/*
 * Robolectric checks of ads and analytics. The first test stores a Twitch sign-in, binds the
 * service and opens the Twitch screen from MainActivity. It then inspects the events
 * InterstitialAdService records and the hits Tracker records, both cleared first so only this
 * test's events count. The second test reports an exception from a worker thread whose name
 * contains digits and matches the shape of the description sent. tearDown stops the screen and
 * logs out of the same TwitchStream the test signed in to.
 */
package com.calnorel.gusher.ads;

import android.os.Looper;
import android.widget.Button;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.twitch.TwitchActivity;
import com.calnorel.gusher.twitch.TwitchStream;
import com.google.android.gms.analytics.Tracker;
import com.service.sdk.ad.service.InterstitialAdService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {
    private StreamingService service;
    /**
     * Kept so tearDown can pause and stop the screen.
     */
    private ActivityController<TwitchActivity> screen;

    @After
    public void tearDown() {
        // Only when the test got as far as building the screen.
        if (screen != null) {
            screen.pause().stop();
            TwitchStream.getOrCreate(RuntimeEnvironment.getApplication()).logOut();
        }
        if (service != null) {
            service.onDestroy();
        }
    }

    @Test
    public void twitchStartLoadsAnInterstitialAndTheScreenSendsItsAnalytics() {
        InterstitialAdService.clearEvents();
        Tracker.clearSentHits();
        // Signed in to Twitch earlier, with a stream key and fresh channel data.
        TwitchStream stream = TwitchStream.getOrCreate(RuntimeEnvironment.getApplication());
        stream.setAuthorized("token", "channel_editor");
        stream.setStreamKey("live_key");
        stream.updateChannel("gusher", "Gusher", null, "title", "game", "https://www.twitch.tv/gusher");
        service = TestHost.bindStreamingService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.twitchButton).performClick();
        screen = Robolectric.buildActivity(TwitchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // containsAll, so other events and their order don't matter.
        assertTrue(InterstitialAdService.getEvents().containsAll(Arrays.asList(
                "init Interstitial adapters=2", "requestConsent", "setStrategy Waterfall")));
        // Cleared again so that index 0 below is the first event caused by the click.
        InterstitialAdService.clearEvents();
        Button start = screen.get().findViewById(R.id.startStopButton);
        assertTrue(start.isEnabled());
        start.performClick();
        assertEquals("load Interstitial", InterstitialAdService.getEvents().get(0));
        // No projection consent is answered in this test, so the streamer stays waiting for it.
        assertEquals(StreamState.WAITING_FOR_PROJECTION, service.getStreamer().getState());

        boolean channelView = false;
        for (Map<String, String> hit : Tracker.getSentHits()) {
            // &t is the hit type, &cd the screen name and &cd1 custom dimension 1, here the
            // platform's enum name.
            channelView |= "screenview".equals(hit.get("&t")) && "Channel".equals(hit.get("&cd"))
                    && Platform.TWITCH.name().equals(hit.get("&cd1"));
        }
        assertTrue(channelView);
    }

    @Test
    public void reportExceptionSendsTheCrashDescription() throws Exception {
        Tracker.clearSentHits();
        // The thread name has digits so the test can check that the description replaces them with
        // XX. join makes sure the hit was sent before the check.
        Thread worker = new Thread(new ReportTask(), "pool-3-thread-12");
        worker.start();
        worker.join();
        // CrashReporter's shape: simple class name, " at Class.method(SourceFile:N)", and the thread
        // with digits as XX.
        boolean reported = false;
        for (Map<String, String> hit : Tracker.getSentHits()) {
            // &exf 0 marks the exception as non-fatal, and &exd must match the description's shape
            // exactly.
            reported |= "exception".equals(hit.get("&t")) && "0".equals(hit.get("&exf")) && hit.get("&exd")
                    .matches("\\w+ at [\\w.$]+\\.\\w+\\(SourceFile:\\d+\\) \\{pool-XX-thread-XX\\}");
        }
        assertTrue(reported);
    }

    static class ReportTask implements Runnable {
        @Override
        public void run() {
            try {
                // The test relies on Platform having no constant by this name, so valueOf throws.
                // The exception is reported wrapped, with it as the cause.
                Platform.valueOf("MIXER");
            } catch (IllegalArgumentException e) {
                Analytics.reportException(RuntimeEnvironment.getApplication(), new RuntimeException("wrapped", e));
            }
        }
    }
}
