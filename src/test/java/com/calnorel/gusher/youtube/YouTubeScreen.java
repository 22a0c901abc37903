/*
 * Base class for the YouTube Robolectric tests. Before each test it clears the prefs singleton and
 * starts a local YouTube API server, and after each test it stops them. open() binds the streaming
 * service, clicks MainActivity's YouTube button and builds YouTubeActivity from the intent that
 * click started. signedIn() then answers the account picker and waits for the authorization
 * request. The view helpers need open() first, since activity and prefs stay null until then, and
 * each helper idles the main looper.
 */
package com.calnorel.gusher.youtube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calnorel.gusher.MainActivity;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.YouTubeApiServer;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the YouTube tests: the local YouTube API server, and the YouTube screen opened from
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class YouTubeScreen {
    static final String ACCOUNT = "anna@gmail.com";

    /**
     * The server is replaced before every test. service, controller, activity and prefs are set by
     * open(); YouTubeRulesTest also sets prefs directly.
     */
    YouTubeApiServer server;
    StreamingService service;
    ActivityController<YouTubeActivity> controller;
    YouTubeActivity activity;
    YouTubePrefs prefs;

    @Before
    public void startServer() throws Exception {
        // the prefs singleton would keep the previous test's application
        ReflectionHelpers.setStaticField(YouTubePrefs.class, "instance", null);
        server = YouTubeApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // service is null in tests that never called open().
        if (service != null) {
            service.onDestroy();
        }
    }

    /** MainActivity -> YouTube. */
    YouTubeActivity open() {
        // open() may run more than once in a test; the earlier service is destroyed before a new
        // one is bound.
        if (service != null) {
            service.onDestroy();
        }
        service = TestHost.bindStreamingService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.youtubeButton).performClick();
        // The YouTube activity is built from the exact intent MainActivity started, so it gets
        // that intent's extras. setup() runs it up to resumed.
        Intent started = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(YouTubeActivity.class, started).setup();
        activity = controller.get();
        prefs = YouTubePrefs.getInstance(activity);
        return activity;
    }

    /** Opens the screen, picks the account in the picker and waits for the authorization check. */
    YouTubeActivity signedIn() {
        open();
        // open() has left the account picker pending as a started-for-result intent. Answering it
        // with RESULT_OK and the account name acts like the user picking that account.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Waits until the server has seen exactly one request and the state has returned to READY.
        await(() -> server.requests().size() == 1 && prefs.getLiveEventState() == BroadcastState.READY);
        return activity;
    }

    /** Types the event's title and creates it; waits until the API call chain has finished. */
    void create(String title) {
        type(R.id.titleInput, title);
        click(R.id.createButton);
        // The state before the task starts may already be READY or an error: wait for the task
        // itself.
        awaitTasks();
    }

    /** Waits for the tasks already queued: they run before a later job on the same (serial) executor. */
    void awaitTasks() {
        // SERIAL_EXECUTOR runs one job at a time in submission order. This countDown therefore
        // runs only after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // The test fails with "timed out" after 15 seconds. An interruption becomes an
            // AssertionError so the test fails instead of hanging.
            assertTrue("timed out", done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Idling runs the results the tasks posted to the main thread.
        idle();
    }

    <T extends View> T view(int id) {
        // Unchecked cast: a wrong T fails only where the caller uses the view, and an unknown id
        // gives null.
        return activity.findViewById(id);
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    void click(int id) {
        // Clicking a disabled button fails at once and names its resource, instead of doing
        // nothing.
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertVisible(boolean visible, View view) {
        // Hidden means GONE here, so a view that is INVISIBLE fails the check.
        assertEquals(visible ? View.VISIBLE : View.GONE, view.getVisibility());
    }
}
