/*
 * Robolectric tests of the streaming service's notification and of StateToastNotifier. The first
 * test goes from MainActivity to the custom screen, then uses the notification's own action
 * intents, passed to onStartCommand, to start, mute, unmute, stop and dismiss. At each step it
 * checks the notification's text and actions, and it checks the audio nginx records to tell sound
 * from silence. The second test calls onStateChanged directly with a run of states and checks
 * which toasts are shown, cancelled or skipped and when the platform screen is launched.
 */
package com.calnorel.gusher;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.streaming.BroadcastManager;
import com.calnorel.gusher.streaming.StreamState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's notification and state toasts, from the app's start (MainActivity, then Custom)
 * with a stream to the local nginx.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set inside the test so the finally block can destroy it even when an assertion fails.
     */
    private StreamingService service;

    private Notification notification() {
        // Idling first runs work queued on the main thread, so the notification read reflects the
        // latest state. Id 1 is the same id asserted as the foreground id below. The result is
        // null when nothing has been posted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        // Titles keep the notification's order, so comparing with Arrays.asList checks both which
        // actions appear and their order.
        for (Notification.Action action : n.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private Intent action(Notification n, int titleRes) {
        // The action is found by its shown title. If it is missing, indexOf gives -1 and the array
        // access throws, which fails the test. The saved intent is what the PendingIntent would
        // deliver, handed straight to onStartCommand.
        PendingIntent pending = n.actions[actions(n).indexOf(app.getString(titleRes))].actionIntent;
        return shadowOf(pending).getSavedIntent();
    }

    private static List<RtmpServer.Tag> audio(RtmpServer nginx) throws Exception {
        List<RtmpServer.Tag> audio = new ArrayList<>();
        for (File flv : nginx.recordings()) {
            // 13 bytes is the 9-byte FLV header plus the 4-byte PreviousTagSize0. A shorter file
            // would make readFlv throw on its header read instead of returning an empty list.
            if (flv.length() < 13) {
                continue; // header not written yet
            }
            for (RtmpServer.Tag tag : RtmpServer.readFlv(flv)) {
                // The AAC config tag is dropped, so each counted tag is one encoded audio frame.
                if (tag.type == 8 && !tag.isAacConfig()) {
                    audio.add(tag);
                }
            }
        }
        return audio;
    }

    /** Waits for 8 more recorded audio frames (about 1 s), then gives the payloads of the last 4. */
    private static Set<String> newAudioFrames(RtmpServer nginx) throws Exception {
        // The baseline is the number of frames recorded so far across all files, and the loop
        // below waits for 8 beyond it, for up to 10 s.
        int from = audio(nginx).size();
        List<RtmpServer.Tag> audio;
        for (long end = System.currentTimeMillis() + 10000; (audio = audio(nginx)).size() < from + 8; Thread.sleep(100)) {
            assertTrue("audio frames", System.currentTimeMillis() < end);
        }
        Set<String> payloads = new HashSet<>();
        // Only the last 4 of the 8 new frames are compared, so the first 4 act as a margin after a
        // mute change.
        for (RtmpServer.Tag tag : audio.subList(audio.size() - 4, audio.size())) {
            // Arrays.toString makes byte contents comparable inside a set. Identical frames
            // collapse into one entry, so constant silence gives a set of size 1.
            payloads.add(Arrays.toString(tag.data));
        }
        return payloads;
    }

    @Test
    public void notificationFollowsTheStreamAndItsActionsWork() throws Exception {
        HostDevices.install();
        service = TestHost.bindStreamingService();
        // The resource closes nginx before the finally block destroys the service.
        try (RtmpServer nginx = RtmpServer.start()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // With no platform screen to open, nothing is posted.
            assertNull(notification());
            main.findViewById(R.id.customButton).performClick();
            // The intent MainActivity started builds the custom screen, as Android would launch
            // it.
            CustomActivity screen = Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((EditText) screen.findViewById(R.id.streamUrlInput)).setText(ReconnectRestartTest.URL);

            Notification idle = notification();
            assertEquals(app.getString(R.string.state_name_ready), idle.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(Arrays.asList(app.getString(R.string.notification_action_start), app.getString(R.string.mute)), actions(idle));
            // Tapping opens the current platform's screen.
            Intent tap = shadowOf(idle.contentIntent).getSavedIntent();
            assertEquals(CustomActivity.class.getName(), tap.getComponent().getClassName());
            // Exact equality, so any extra flag on the tap intent fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());

            // Start from the notification: the service goes to the foreground with it.
            Intent start = action(idle, R.string.notification_action_start);
            assertEquals("com.calnorel.gusher.action.START", start.getAction());
            assertEquals("CUSTOM", start.getStringExtra("platform"));
            // Each onStartCommand call gets a new start id, from 1 here up to 5 for the dismissal.
            service.onStartCommand(start, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            HostDevices.answerConsent(true);
            await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
            assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
            assertFalse(shadowOf(service).isForegroundStopped());
            Notification live = notification();
            assertEquals(app.getString(R.string.state_name_streaming), live.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertTrue(live.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
            // The notification's when is the streamer's start time, so the chronometer counts from
            // the start of the stream.
            assertEquals(service.getStreamer().getStartTimeMs(), live.when);
            // nginx's debug log shows the publish once the stream reaches the server. The name
            // must match the one in the URL entered above.
            assertTrue(nginx.awaitLog("publish: name='key'", 5000));

            // A platform with a public URL gets the Share action.
            service.setPublicUrl("https://example.com/channel");
            // Setting a public URL reposts the notification. While streaming, the actions are
            // Share, Stop and Mute, with Stop in place of Start.
            live = notification();
            assertEquals(Arrays.asList(app.getString(R.string.notification_action_share),
                    app.getString(R.string.notification_action_stop), app.getString(R.string.mute)), actions(live));
            Intent share = action(live, R.string.notification_action_share);
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            // The chooser wraps the intent that carries the URL as text.
            Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://example.com/channel", shared.getStringExtra(Intent.EXTRA_TEXT));

            // Mute: the audio going out turns to silence mid-stream (the encoder makes one constant
            // frame of it); Unmute brings the microphone back.
            Set<String> sound = newAudioFrames(nginx);
            service.onStartCommand(action(live, R.string.mute), 0, 2);
            assertTrue(MuteSettings.isMuted(app));
            live = notification();
            assertTrue(actions(live).contains(app.getString(R.string.unmute)));
            Set<String> silence = newAudioFrames(nginx);
            assertEquals(1, silence.size());
            // Together with the size check above, this means the silent frame matches none of the
            // last frames sent with sound.
            assertFalse(sound.containsAll(silence));
            service.onStartCommand(action(live, R.string.unmute), 0, 3);
            assertFalse(MuteSettings.isMuted(app));
            // After Unmute, at least one new frame differs from the silent frame.
            assertFalse(silence.containsAll(newAudioFrames(nginx)));

            // Stop: the service leaves the foreground; the notification stays, dismissable, with Start.
            service.onStartCommand(action(notification(), R.string.notification_action_stop), 0, 4);
            await("stopped", () -> service.getStreamer().getState() == StreamState.READY);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertTrue(actions(notification()).contains(app.getString(R.string.notification_action_start)));

            // Dismissing it shuts the service down.
            Intent dismissed = shadowOf(notification().deleteIntent).getSavedIntent();
            // The dismissal is delivered like any other action and makes the service stop itself.
            service.onStartCommand(dismissed, 0, 5);
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void stateToastsCheckStatesInOrder() {
        // No service here: the notifier is built directly, with its launcher set to CUSTOM so
        // error states open the custom screen.
        ActivityLauncher launcher = new ActivityLauncher(app);
        launcher.setPlatform(Platform.CUSTOM);
        StateToastNotifier notifier = new StateToastNotifier(app, launcher, new BroadcastManager(app));
        String app_name = app.getString(R.string.app_name);

        // LOW_BANDWIDTH_ERROR carries a tip but toasts, and does not bring the screen up.
        notifier.onStateChanged(StreamState.LOW_BANDWIDTH_ERROR);
        assertEquals(app.getString(R.string.state_toast, app_name, app.getString(R.string.error_low_bandwidth)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        android.widget.Toast lowBandwidth = ShadowToast.getLatestToast();
        notifier.onStateChanged(StreamState.RECONNECTING);
        // A new state cancels the toast still showing before it shows its own.
        assertTrue(shadowOf(lowBandwidth).isCancelled());
        assertEquals(app.getString(R.string.state_toast, app_name, app.getString(R.string.state_name_reconnecting)),
                ShadowToast.getTextOfLatestToast());
        notifier.onStateChanged(StreamState.STREAMING);
        // STREAMING only cancels the reconnecting toast, and a repeated STREAMING adds nothing, so
        // the count stays at the two toasts above.
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        notifier.onStateChanged(StreamState.STREAMING);
        assertEquals(2, ShadowToast.shownToastCount());

        // An error state brings the platform screen to the front.
        notifier.onStateChanged(StreamState.DISCONNECTED_ERROR);
        // DISCONNECTED_ERROR launches the platform screen, and the count below shows it adds no
        // toast.
        assertEquals(CustomActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        notifier.onStateChanged(StreamState.READY);
        // READY neither launches a screen nor shows a toast.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
