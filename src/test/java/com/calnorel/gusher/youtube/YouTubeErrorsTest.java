/*
 * Checks how failures show on the YouTube screen: each API error reason gives its own titled
 * dialog, and network loss or a held answer gives ERROR_NETWORK or ERROR_TIMEOUT. assertDialog
 * checks the newest dialog's title and dismisses it; assertError checks the state, the error text
 * from that state's label and that no event id was kept. The second test restarts the local server
 * after stopping it and uses its held mode and the main looper's clock to force timeouts.
 */
package com.calnorel.gusher.youtube;

import android.app.AlertDialog;
import android.widget.TextView;

import com.calnorel.gusher.HostDevices;
import com.calnorel.gusher.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YouTubeErrorsTest extends YouTubeScreen {

    void assertDialog(int title) {
        // Takes the newest dialog, so each check must follow the action that shows it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }

    void assertError(BroadcastState error) {
        assertEquals(error, prefs.getLiveEventState());
        assertEquals(activity.getString(error.getLabelResId()), ((TextView) view(R.id.errorText)).getText().toString());
        assertNull(prefs.getLiveEventId());
    }

    @Test
    public void eachApiErrorReasonShowsItsDialog() {
        signedIn();
        // The app schedules about five minutes ahead, so with the server ten minutes ahead the
        // start falls in the server's past.
        server.setClockOffset(Duration.ofMinutes(10));
        create("Tea");
        assertDialog(R.string.youtube_invalid_start_time_title);
        assertError(BroadcastState.ERROR_CREATING);

        server.setClockOffset(Duration.ZERO);
        // The blocked account gets its dialog; the state is not checked for this case.
        server.blockAccount(ACCOUNT);
        create("Tea");
        assertDialog(R.string.youtube_user_blocked_title);

        server.disableLiveStreaming(ACCOUNT);
        create("Tea");
        assertDialog(R.string.youtube_streaming_not_enabled_title);
        assertError(BroadcastState.ERROR_CREATING);
    }

    @Test
    public void networkFailureAndTimeout() {
        signedIn();
        server.stop();
        create("Tea");
        assertError(BroadcastState.ERROR_NETWORK);
        // A rotation keeps the error.
        activity = controller.recreate().get();
        assertError(BroadcastState.ERROR_NETWORK);

        server = null;
        try {
            // A fresh server replaces the stopped one; if it cannot start, the test fails at once.
            server = localserver.YouTubeApiServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // While held, the server does not answer, so the request stays open.
        server.setHeld(true);
        click(R.id.createButton);
        await(() -> prefs.getLiveEventState() == BroadcastState.CREATING);
        // Advancing the clock 20 seconds passes the app's timeout while the answer is still held
        // back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        server.setHeld(false);
        await(() -> prefs.getLiveEventState() == BroadcastState.ERROR_TIMEOUT);
        assertError(BroadcastState.ERROR_TIMEOUT);

        // A start that times out while the stream is inactive asks for no more transitions.
        HostDevices.install();
        create("Tea");
        click(R.id.startStopButton);
        await(() -> transitions() > 0);
        int asked = transitions();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await(() -> prefs.getLiveEventState() == BroadcastState.ERROR_TIMEOUT);
        // Up to two transitions already under way are allowed; more would mean the app kept asking
        // after the timeout.
        assertTrue(asked + " then " + transitions(), transitions() <= asked + 2);
    }

    int transitions() {
        // Counts transition requests in the server's log.
        return Collections.frequency(server.requests(), "POST /youtube/v3/liveBroadcasts/transition");
    }
}
