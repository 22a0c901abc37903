/*
 * Drives the Custom broadcast screen's options menu under Robolectric and checks what each item
 * leaves behind: the stored quality choice and the restart of a live stream at the new size, the
 * screen-size fallback for an unknown stored quality, the mute toggle, the subscription gate on
 * the camera, and the bug-report mail with its logcat attachment. Every test starts from a bound
 * streaming service and a CustomActivity built from the intent that MainActivity's Custom button
 * started. Menu items are reached through menu(), which builds a fresh Menu each time, and
 * select(), which dispatches an item and then runs the main looper.
 */
package com.calnorel.gusher;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.calnorel.gusher.a.CameraPrefs;
import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.streaming.StreamState;

import org.b.a.a.f;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu of the broadcast screens, opened from the app's start: MainActivity, then Custom.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastMenuTest {
    private StreamingService service;
    private ActivityController<CustomActivity> controller;
    private CustomActivity screen;

    @Before
    public void openCustomScreen() {
        service = TestHost.bindStreamingService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.customButton).performClick();
        // The Custom screen is built from the intent the button click actually started, so it gets
        // whatever extras that launch carries.
        controller = Robolectric.buildActivity(CustomActivity.class, shadowOf(main).getNextStartedActivity());
        screen = controller.setup().get();
    }

    @After
    public void shutDown() {
        f.clearTestPurchases();
        service.onDestroy();
    }

    private Menu menu() {
        // The PopupMenu only supplies a real Menu object, and the anchor is never shown. The
        // create and prepare callbacks run on every new menu, so checked states always come from
        // onPrepareOptionsMenu and never from an earlier menu.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.fragmentContainer)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int itemId) {
        // Dispatches as the options panel would, and fails the test if the screen reports the item
        // as unhandled. Idling afterwards runs the work the selection posted, so its results can
        // be checked right away.
        assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog qualityDialog() {
        select(R.id.qualityMenuItem);
        // The dialog fragment is looked up by this exact tag, and the cast fails if some other
        // fragment holds it.
        return (AlertDialog) ((QualityDialogFragment) screen.getFragmentManager()
                .findFragmentByTag("QualityDialogFragment")).getDialog();
    }

    @Test
    public void qualityDialogSavesTheChoice() {
        AlertDialog dialog = qualityDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // There is one row per VideoQuality constant, in declaration order, which is why the test
        // can use ordinal() as a row position.
        assertEquals(VideoQuality.values().length, list.getCount());
        // Nothing stored yet: 720p is the checked row.
        assertEquals(VideoQuality.QUALITY_720P.ordinal(), list.getCheckedItemPosition());
        assertEquals("480p", list.getAdapter().getItem(VideoQuality.QUALITY_480P.ordinal()).toString());
        // The click both dismisses the dialog and stores the quality, which VideoQuality.load then
        // reads back.
        shadowOf(dialog).clickOnItem(VideoQuality.QUALITY_480P.ordinal());
        assertFalse(dialog.isShowing());
        assertEquals(VideoQuality.QUALITY_480P, VideoQuality.load(screen));
    }

    @Test
    public void qualityChangeRestartsALiveStream() throws Exception {
        HostDevices.install();
        try (RtmpServer nginx = RtmpServer.start()) {
            ReconnectRestartTest.startStream(screen, service);
            // Before the change the stream runs at 720p, so the server's codec log shows 1280 by
            // 720.
            assertTrue(nginx.awaitLog("codec: data frame: width=1280 height=720", 5000));
            shadowOf(qualityDialog()).clickOnItem(VideoQuality.QUALITY_480P.ordinal());
            // Once 480p is chosen, the running stream is restarted at 854 by 480, and the state
            // check then waits for the new session to reach STREAMING.
            await("restarted", () -> nginx.log().contains("codec: data frame: width=854 height=480"));
            await("streaming", () -> service.getStreamer().getState() == StreamState.STREAMING);
            // onMetaData's videodatarate, an AMF number: 2000000 for 480p.
            String bitrate = String.format("%016X", Double.doubleToLongBits(2000000)).replaceAll("(..)(?!$)", "$1 ");
            assertTrue(nginx.log().contains("AMF read (8) " + bitrate));
        }
    }

    @Test
    public void unknownStoredQualityFallsBackByScreenSize() {
        // The stored name matches no constant, so load falls back by screen size: 480p in the
        // default configuration, 720p once the xlarge qualifier is added. commit() writes
        // synchronously, so load sees the value.
        AppPreferences.getPreferences(screen).edit().putString(AppPreferences.QUALITY_KEY, "QUALITY_4K").commit();
        assertEquals(VideoQuality.QUALITY_480P, VideoQuality.load(screen));
        RuntimeEnvironment.setQualifiers("+xlarge");
        assertEquals(VideoQuality.QUALITY_720P, VideoQuality.load(screen.getApplicationContext()));
    }

    @Test
    public void muteTogglesAndShowsChecked() {
        // The item starts unchecked, each select flips the stored mute flag, and a freshly built
        // menu shows the new state.
        assertFalse(menu().findItem(R.id.muteMenuItem).isChecked());
        select(R.id.muteMenuItem);
        assertTrue(MuteSettings.isMuted(screen));
        assertTrue(menu().findItem(R.id.muteMenuItem).isChecked());
        select(R.id.muteMenuItem);
        assertFalse(MuteSettings.isMuted(screen));
        assertFalse(menu().findItem(R.id.muteMenuItem).isChecked());
    }

    @Test
    public void cameraNeedsPremium() {
        // The billing stand-in answers unpaid: the user sees the toast and the camera stays off.
        select(R.id.cameraMenuItem);
        assertEquals(screen.getString(R.string.subscription_premium_feature_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(CameraPrefs.isCameraVisible(screen));

        // Buys the first subscription SKU, stamped with the current time; clearTestPurchases in
        // shutDown undoes this for later tests.
        f.setTestPurchase("subs", BillingHelper.subscriptionSkus[0], System.currentTimeMillis());
        // Stopping and starting the activity runs its start path again now that the purchase
        // exists, and idling delivers what that posts before the camera item is chosen again.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        // After the reset, the final null check sees only toasts from the second selection, not
        // the premium toast from the first.
        ShadowToast.reset();
        select(R.id.cameraMenuItem);
        assertTrue(CameraPrefs.isCameraVisible(screen));
        assertNull(ShadowToast.getLatestToast());
    }

    /** Runs the bug report from the menu and returns the e-mail intent the chooser offers. */
    private Intent reportBug() throws Exception {
        // Clears earlier started activities so a leftover intent cannot be mistaken for the
        // chooser.
        shadowOf(screen).clearNextStartedActivities();
        select(R.id.bugReportMenuItem);
        Intent chooser = null;
        // Polls for up to 20 s in 20 ms steps, idling the main looper each time, because the
        // chooser is not started within the selection itself.
        for (long end = System.currentTimeMillis() + 20000; chooser == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("no chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        return send;
    }

    @Test
    public void bugReportMailsTheLogcatFile() throws Exception {
        // Stand-in for the device's logcat: writes a log line into the file given with -f.
        File logcat = new File("/system/bin/logcat");
        // /system/bin/logcat must be absent at first, so the first report runs with no logcat to
        // call.
        assertFalse("a logcat exists on this host", logcat.exists());

        Intent withoutLog = reportBug();
        assertNull(withoutLog.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(withoutLog.getStringExtra(Intent.EXTRA_TEXT).contains(screen.getString(R.string.bug_report_text_log)));

        logcat.getParentFile().mkdirs();
        // The script walks its arguments and writes one log line into the path that follows -f.
        // The rwxr-xr-x mode lets the report run it as logcat.
        Files.write(logcat.toPath(), ("#!/bin/sh\nwhile [ $# -gt 0 ]; do\n"
                + "  if [ \"$1\" = -f ]; then shift; echo 'I gsh_Test: logged' > \"$1\"; fi; shift\ndone\n").getBytes());
        Files.setPosixFilePermissions(logcat.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        try {
            Intent withLog = reportBug();
            Uri uri = withLog.getParcelableExtra(Intent.EXTRA_STREAM);
            // With a log, the attachment is a content URI under the app's FileProvider authority,
            // and the text ends with the log sentence.
            assertEquals("content", uri.getScheme());
            assertEquals("com.calnorel.gusher.fileprovider", uri.getAuthority());
            assertTrue(withLog.getStringExtra(Intent.EXTRA_TEXT).endsWith(screen.getString(R.string.bug_report_text_log)));
            // The e-mail app reads the report through the URI.
            try (InputStream report = screen.getContentResolver().openInputStream(uri)) {
                // Reading through the resolver returns exactly what the script wrote, including
                // echo's trailing newline.
                assertEquals("I gsh_Test: logged\n", new String(report.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            logcat.delete();
            // File.delete fails on a non-empty directory, so /system/bin and /system are removed
            // only if nothing else is in them.
            new File("/system/bin").delete();
            new File("/system").delete();
        }
    }
}
