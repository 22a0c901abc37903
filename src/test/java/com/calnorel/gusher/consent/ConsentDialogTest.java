/*
 * Robolectric tests of the screen-capture consent screen that a stream start opens, under
 * different reported Android releases. Build.VERSION.RELEASE and the project-media app-op mode are
 * rewritten per step, and the release is restored in tearDown. Each open starts a stream, pops the
 * recorded MediaProjectionActivity start, and builds that activity. The tests then check whether a
 * dialog fragment shows first, or whether the consent request (code 1) goes out directly. The
 * service and streamer are fields, so each test instance gets its own.
 */
package com.calnorel.gusher.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import com.calnorel.gusher.Platform;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.MediaProjectionActivity;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.SystemUICrashErrorFragment;
import com.calnorel.gusher.streaming.SystemUICrashWarningFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {
    // Nothing listens on port 9.
    private static final String URL = "rtmp://127.0.0.1:9/live/test";
    /**
     * The original release is saved because the test overwrites a static field that later tests
     * read.
     */
    private final String release = Build.VERSION.RELEASE;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so every test gets a new service here.
     */
    private final StreamingService service = Robolectric.buildService(StreamingService.class).create().get();
    private final BroadcastControl streamer = service.getStreamer();
    private ActivityController<MediaProjectionActivity> consent;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", release);
        service.onDestroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts a stream as the service's START action does; the screens started before are dropped.
    private void startStream() {
        // Every recorded start is popped until none remain, so the next one read after startStream
        // is the screen this stream asked for.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            idle();
        }
        // The null second argument is passed as the START action would pass it.
        service.startStreaming(URL, null, Platform.CUSTOM);
    }

    // Opens the consent screen the stream asked for.
    private MediaProjectionActivity openConsent() {
        startStream();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // This fails if the stream started anything other than the consent screen.
        assertEquals(MediaProjectionActivity.class.getName(), started.getComponent().getClassName());
        consent = Robolectric.buildActivity(MediaProjectionActivity.class, started).setup();
        // Pending transactions run so that the dialog fragment added during setup can be found by
        // tag.
        consent.get().getFragmentManager().executePendingTransactions();
        return consent.get();
    }

    private void assertRefused() {
        assertTrue(consent.get().isFinishing());
        // Android destroys a finished activity.
        consent.pause().stop().destroy();
        idle();
        // A refusal puts the streamer back to READY and keeps PROJECTION_ERROR as its recent
        // error.
        assertEquals(StreamState.READY, streamer.getState());
        assertEquals(StreamState.PROJECTION_ERROR, streamer.getRecentError());
    }

    // The consent request (code 1) the activity started, or null (the record holds plain starts too).
    private static ShadowActivity.IntentForResult consentRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            // Records are popped until one with code 1 appears; plain starts with other codes are
            // consumed and skipped, and null means none is left.
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && request.requestCode != 1);
        return request;
    }

    private void click(Class<?> dialogClass, int button) {
        // Dialogs are tagged with their simple class name; the assertEquals checks the exact
        // class.
        DialogFragment dialog = (DialogFragment) consent.get().getFragmentManager().findFragmentByTag(dialogClass.getSimpleName());
        assertEquals(dialogClass, dialog.getClass());
        // While a dialog shows, no consent request has gone out yet.
        assertNull(consentRequest(consent.get()));
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void android51ShowsTheErrorThreeTimesForAPermanentGrantElseTheWarningOnce() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // The allowed mode is the permanent grant the test name refers to.
        shadowOf(appOps).setMode("android:project_media", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "6.0");
        // On 6.0 no dialog appears even with the grant: consent is requested at once.
        assertNotNull(consentRequest(openConsent()));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "5.1");
        openConsent();
        // On 5.1 with the grant, the error dialog shows. Negative refuses, and that counts as the
        // first of its three showings.
        click(SystemUICrashErrorFragment.class, DialogInterface.BUTTON_NEGATIVE);
        assertRefused();
        // The second and third showings are accepted, and only then does the request go out.
        for (int i = 0; i < 2; i++) {
            openConsent();
            click(SystemUICrashErrorFragment.class, DialogInterface.BUTTON_POSITIVE);
            assertNotNull(consentRequest(consent.get()));
        }
        // The fourth open on 5.1 skips the dialog and requests consent directly.
        assertNotNull(consentRequest(openConsent()));

        // Without the grant, the warning shows instead, once: the next open after refusing
        // requests directly.
        shadowOf(appOps).setMode("android:project_media", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        openConsent();
        click(SystemUICrashWarningFragment.class, DialogInterface.BUTTON_NEGATIVE);
        assertRefused();
        assertNotNull(consentRequest(openConsent()));
    }
}
