/*
 * Runs real streams from the Custom screen to a local RTMP server and checks the service's
 * recovery rules: timed reconnects, the 20-second rule, restart after the service is recreated,
 * and stopping on a platform switch. The tests count log lines from ShadowLog to see starts,
 * reconnect procedures and finished sessions. Retry delays advance in main-looper time through
 * idleFor, while network sessions run in real time and are waited for with await.
 * dropAfterStreaming closes the server and holds its port lock until restartNginx starts it again,
 * and lastStarted drains the service intents the app sent.
 */
package com.calnorel.gusher;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.twitch.TwitchActivity;
import com.calnorel.gusher.twitch.TwitchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reconnect after a drop, restart after process death and platform switch, on a Custom stream
 * (MainActivity, then Custom) to the local nginx.
 */
@RunWith(RobolectricTestRunner.class)
// The manager reads System.nanoTime: instrumented, it reads Robolectric's clock.
@Config(instrumentedPackages = "com.calnorel.gusher.streaming.BroadcastManager")
public class ReconnectRestartTest {
    /**
     * The server publishes this stream under the name 'key', which the log checks look for.
     */
    static final String URL = "rtmp://127.0.0.1/live/key";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamingService service;
    private MainActivity main;
    private CustomActivity screen;
    private RtmpServer nginx;
    /**
     * Held while the server is down; restartNginx and tearDown close its channel, which releases
     * the lock.
     */
    private FileLock portLock;

    @Before
    public void openCustomScreen() throws Exception {
        HostDevices.install();
        nginx = RtmpServer.start();
        service = TestHost.bindStreamingService();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.customButton).performClick();
        screen = Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (portLock != null) {
            portLock.channel().close();
        }
        service.onDestroy();
        nginx.close();
    }

    /** Types the URL on the Custom screen, presses Start and grants the screen capture. */
    static void startStream(CustomActivity screen, StreamingService service) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.streamUrlInput)).setText(URL);
        screen.findViewById(R.id.startStopButton).performClick();
        // Idling runs the click's posted work, so the consent screen has been started before it is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        HostDevices.answerConsent(true);
        await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.statusText)).getText().toString();
    }

    /** How many manager log lines start with the text. */
    private static int logged(String text) {
        // Both tag and message match by prefix, so "Start streaming" counts every start line,
        // whatever follows.
        return logged("gsh_BroadcastMgr", text);
    }

    static int logged(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith(tag) && item.msg.startsWith(text)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Advances the main looper's clock and runs what falls due, so the manager's delays fire only
     * when the clock passes them.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Streams on for the given time, then the ingest goes down (and stays down until restarted). */
    private void dropAfterStreaming(long ms) throws Exception {
        // After 21000 ms the session is over 20 s old when the server goes, which the tests need
        // for a reconnect; 5000 ms gives a drop that is not retried.
        idleFor(ms);
        nginx.close();
        // Keeps other test runs on this machine from taking the port meanwhile (RtmpServer's lock).
        FileChannel lockFile = FileChannel.open(new File(System.getProperty("java.io.tmpdir"),
                "gusher-rtmp-1935.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // Retries every 100 ms until no other process holds the lock; the channel stays open as
        // long as portLock.
        while ((portLock = lockFile.tryLock()) == null) {
            Thread.sleep(100);
        }
    }

    /** The last start command the app sent to a service, with the action or to the class. */
    private Intent lastStarted(String actionOrClass) {
        Intent last = null;
        // Drains every started-service intent, so a later call sees only newer starts; the last
        // match wins.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (actionOrClass.equals(i.getAction()) || actionOrClass.equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        return last;
    }

    private void restartNginx() throws Exception {
        // Releasing the lock first lets RtmpServer.start take it again.
        portLock.channel().close();
        nginx = RtmpServer.start();
    }

    @Test
    public void reconnectsUpToFourTimesAfterADrop() throws Exception {
        startStream(screen, service);
        dropAfterStreaming(21000);
        await("reconnecting", () -> logged("tryReconnect delayed 2000") == 1);
        assertEquals(screen.getString(R.string.state_name_reconnecting), status());
        assertEquals(screen.getString(R.string.state_toast, screen.getString(R.string.app_name),
                screen.getString(R.string.state_name_reconnecting)), ShadowToast.getTextOfLatestToast());
        shadowOf(app).clearNextStartedActivities();

        // The waits double from 2 s. The next delay's log line confirms each refused attempt.
        long[] delays = {2000, 4000, 8000, 16000};
        for (int attempt = 1; attempt <= 4; attempt++) {
            // Copied for the lambdas, which need an effectively final value.
            int tries = attempt;
            // One millisecond early the count must not have moved. The minus one removes the
            // original session's start.
            idleFor(delays[attempt - 1] - 1);
            assertEquals("attempt " + attempt + " early", attempt - 1, logged("Start streaming") - 1);
            idleFor(1);
            await("attempt " + attempt, () -> logged("Start streaming") - 1 == tries);
            // The refused attempt's session ends (in real time, well within the delay).
            await("attempt " + attempt + " done", () -> logged("gsh_Broadcast-", "DONE") == tries + 1);
            if (attempt < 4) {
                // The connection is refused; the next try waits twice as long, and the screen keeps
                // showing RECONNECTING.
                await("retry " + attempt, () -> logged("tryReconnect delayed " + delays[tries]) == 1);
                assertEquals(StreamState.RECONNECTING, service.getStreamer().getState());
                assertEquals(screen.getString(R.string.state_name_reconnecting), status());
            }
        }
        // After the fourth refused try the manager gives up: READY, a connection error, and the
        // error text on screen.
        await("given up", () -> service.getStreamer().getState() == StreamState.READY);
        assertEquals(StreamState.CONNECTION_ERROR, service.getStreamer().getRecentError());
        assertEquals(screen.getString(R.string.error_connection),
                ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
        // The error brings the Custom screen to the front.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), front.getComponent().getClassName());
        // Another minute brings no fifth try: 1 original start plus 4 attempts.
        idleFor(60000);
        assertEquals(5, logged("Start streaming"));

        // A new session that drops gets its own attempts.
        restartNginx();
        screen.findViewById(R.id.startStopButton).performClick();
        await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
        dropAfterStreaming(21000);
        // The second drop opens a second reconnect procedure, so each session gets its own
        // retries.
        await("reconnecting again", () -> logged("starting reconnect procedure") == 2);
    }

    @Test
    public void reconnectResumesAndStopDuringReconnectEndsInError() throws Exception {
        startStream(screen, service);
        dropAfterStreaming(21000);
        // RECONNECTING shows first; the retry is scheduled once the dropped session is done.
        await("reconnecting", () -> logged("starting reconnect procedure") == 1);
        // The server is back before the 2 s retry falls due, so that retry resumes the stream.
        restartNginx();
        idleFor(2000);
        await("resumed", () -> service.getStreamer().getState() == StreamState.STREAMING);
        assertTrue(nginx.awaitLog("publish: name='key'", 5000));
        assertTrue("STREAMING cancels the toast", shadowOf(ShadowToast.getLatestToast()).isCancelled());

        // A connection that drops within 20 s is not retried.
        dropAfterStreaming(5000);
        await("error", () -> service.getStreamer().getState() == StreamState.READY);
        assertEquals(StreamState.DISCONNECTED_ERROR, service.getStreamer().getRecentError());
        assertEquals(1, logged("starting reconnect procedure"));

        // Stop pressed during a reconnect.
        restartNginx();
        screen.findViewById(R.id.startStopButton).performClick();
        await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
        dropAfterStreaming(21000);
        await("reconnecting", () -> logged("starting reconnect procedure") == 2);
        screen.findViewById(R.id.startStopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stop during a reconnect leaves READY with the error kept, and no pending retry fires in
        // the next 30 s.
        assertEquals(StreamState.READY, service.getStreamer().getState());
        assertEquals(StreamState.DISCONNECTED_ERROR, service.getStreamer().getRecentError());
        int starts = logged("Start streaming");
        idleFor(30000);
        assertEquals(starts, logged("Start streaming"));

        // Started again; stopped when the last connect is over 20 s old.
        restartNginx();
        screen.findViewById(R.id.startStopButton).performClick();
        await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
        dropAfterStreaming(21000);
        await("reconnecting", () -> logged("starting reconnect procedure") == 3);
        // Moves Robolectric's clock by 21 s, which the instrumented manager reads through
        // nanoTime, so the last connect is over 20 s old when Stop is pressed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        screen.findViewById(R.id.startStopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamState.READY, service.getStreamer().getState());
        assertEquals(StreamState.DISCONNECTED_ERROR, service.getStreamer().getRecentError());
    }

    @Test
    public void streamResumesAfterProcessDeath() throws Exception {
        startStream(screen, service);
        Intent enable = lastStarted("com.calnorel.gusher.action.ENABLE_RESTART");
        assertEquals(URL, enable.getStringExtra("url"));
        assertEquals("CUSTOM", enable.getStringExtra("platform"));
        // First delivery: only kept pending for redelivery.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(enable, 0, 3));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(StreamState.STREAMING, service.getStreamer().getState());

        // The process dies; Android creates the service again and redelivers the command.
        StreamingService dead = service;
        dead.onDestroy();
        await("old stream ended", () -> dead.getStreamer().getState() == StreamState.READY);
        service = Robolectric.buildService(StreamingService.class).create().get();
        // Clears earlier service starts so lastStarted later sees only intents from the resumed
        // session.
        shadowOf(app).clearStartedServices();
        assertEquals(Service.START_REDELIVER_INTENT,
                service.onStartCommand(enable, Service.START_FLAG_REDELIVERY, 1));
        assertEquals(screen.getString(R.string.service_restarted_toast, screen.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        HostDevices.answerConsent(true);
        await("resumed", () -> service.getStreamer().getState() == StreamState.STREAMING);
        // Splitting on the publish line gives three parts when it appears twice: once for the
        // first session and once for the resumed one.
        await("published again", () -> nginx.log().split("publish: name='key' args").length == 3);

        // Leaving streaming sends DISABLE_RESTART, which stops the service against the kept start.
        for (android.app.Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (screen.getString(R.string.notification_action_stop).equals(action.title.toString())) {
                service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
            }
        }
        await("stopped", () -> service.getStreamer().getState() == StreamState.READY);
        Intent disable = lastStarted("com.calnorel.gusher.action.DISABLE_RESTART");
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(disable, 0, 4));
        // stopSelf gets startId 1, the id of the redelivered ENABLE_RESTART, so that kept start is
        // what ends the service.
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    @Test
    public void platformSwitchStopsTheStream() throws Exception {
        startStream(screen, service);
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.twitchButton).performClick();
        // By the time TwitchActivity's setup returns, the toast naming the Custom platform has
        // been shown.
        Robolectric.buildActivity(TwitchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(screen.getString(R.string.stopped_on_platform_change_toast, screen.getString(R.string.custom_platform)),
                ShadowToast.getTextOfLatestToast());
        await("stopped", () -> service.getStreamer().getState() == StreamState.READY);
        assertTrue("TwitchService started", lastStarted(TwitchService.class.getName()) != null);

        // Back to Custom: the Twitch companion service is stopped; nothing streams, so no toast.
        ShadowToast.reset();
        Robolectric.buildActivity(CustomActivity.class, new Intent(app, CustomActivity.class)).setup();
        // Opening Custom stops TwitchService. showedToast checks every toast since the reset, so
        // no platform-change toast naming Twitch appeared.
        assertEquals(TwitchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ShadowToast.showedToast(screen.getString(R.string.stopped_on_platform_change_toast,
                screen.getString(R.string.twitch_platform))));
    }
}
