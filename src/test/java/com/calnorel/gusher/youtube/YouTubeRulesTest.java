/*
 * Robolectric tests for how the YouTube screen follows the broadcast state. They check how the
 * prefs store a state and keep the first error, which buttons and texts the screen shows for each
 * state, and which error reasons open a dialog. The fields and helpers come from YouTubeScreen.
 * Each state change is written to the prefs and then the main looper is idled, so the screen has
 * reacted before anything is asserted.
 */
package com.calnorel.gusher.youtube;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.calnorel.gusher.R;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.calnorel.gusher.youtube.BroadcastState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YouTubeRulesTest extends YouTubeScreen {

    @Test
    public void prefsKeepTheFirstErrorUntilConnected() {
        // This uses the bare application instead of open(). The base @Before cleared the
        // singleton, so this instance belongs to this test's application and starts at READY.
        prefs = YouTubePrefs.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(READY, prefs.getLiveEventState());
        // Once an error is stored, a second error changes neither the state nor the recent error:
        // both stay ERROR_NETWORK.
        prefs.setLiveEventState(ERROR_NETWORK);
        prefs.setLiveEventState(ERROR_TIMEOUT);
        assertEquals(ERROR_NETWORK, prefs.getLiveEventState());
        assertEquals(ERROR_NETWORK, prefs.getRecentError());
        // After ERROR_NETWORK, a non-error state such as CREATING is still taken. A following
        // ERROR_CREATING is then ignored, and the recent error stays ERROR_NETWORK.
        prefs.setLiveEventState(CREATING);
        prefs.setLiveEventState(ERROR_CREATING);
        assertEquals(CREATING, prefs.getLiveEventState());
        assertEquals(ERROR_NETWORK, prefs.getRecentError());
        // CONNECTED clears the recent error, so the next error (ERROR_STARTING) becomes the state
        // again.
        prefs.setLiveEventState(CONNECTED);
        assertNull(prefs.getRecentError());
        prefs.setLiveEventState(ERROR_STARTING);
        assertEquals(ERROR_STARTING, prefs.getLiveEventState());
        prefs.reset();
        assertEquals(READY, prefs.getLiveEventState());
        assertNull(prefs.getRecentError());
    }

    /**
     * Returns the current text of a view; throws ClassCastException if the id is not a TextView.
     */
    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Idling after the change lets the screen's reaction run before the caller asserts.
     */
    void state(BroadcastState state) {
        prefs.setLiveEventState(state);
        idle();
    }

    @Test
    public void controlButtonsAndStatusFollowTheBroadcast() {
        signedIn();
        // With a title typed but no event yet, only create is usable: start/stop is GONE and end
        // is disabled.
        type(R.id.titleInput, "Tea");
        assertTrue(view(R.id.createButton).isEnabled());
        assertVisible(false, view(R.id.startStopButton));
        assertFalse(view(R.id.endButton).isEnabled());
        state(CREATING);
        assertEquals(activity.getString(R.string.broadcast_state_creating), text(R.id.statusText));

        // The event id is stored before READY; with both set, the screen swaps the create button
        // for start/stop.
        prefs.setLiveEventId("b1");
        state(READY);
        assertVisible(false, view(R.id.createButton));
        assertVisible(true, view(R.id.startStopButton));
        assertTrue(view(R.id.startStopButton).isEnabled());
        assertTrue(view(R.id.endButton).isEnabled());
        // While STARTING, start/stop is disabled but still carries the start label.
        state(STARTING);
        assertFalse(view(R.id.startStopButton).isEnabled());
        assertEquals(activity.getString(R.string.youtube_start_broadcasting_button), ((Button) view(R.id.startStopButton)).getText().toString());
        // A failed start enables the button again for a retry and shows the matching error text.
        state(ERROR_STARTING);
        assertTrue(view(R.id.startStopButton).isEnabled());
        assertEquals(activity.getString(R.string.broadcast_error_starting), text(R.id.errorText));
        // ENDING is reached through CONNECTED. It disables both end and start/stop and shows the
        // ending status.
        state(CONNECTED);
        state(ENDING);
        assertFalse(view(R.id.endButton).isEnabled());
        assertFalse(view(R.id.startStopButton).isEnabled());
        assertEquals(activity.getString(R.string.broadcast_state_ending), text(R.id.statusText));
    }

    @Test
    public void errorHandlerShowsOneDialogPerKnownReason() {
        // open() supplies the activity that hosts the dialogs.
        open();
        List<GoogleJsonError.ErrorInfo> errors = new ArrayList<>();
        // Four reasons, one of them null, but only two dialogs are expected. So the null reason
        // and quotaExceeded open no dialog here, and the other two open one each, in list order.
        for (String reason : new String[]{null, "quotaExceeded", "livePermissionBlocked", "liveStreamingNotEnabled"}) {
            GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
            info.setReason(reason);
            errors.add(info);
        }
        GoogleJsonError details = new GoogleJsonError();
        details.setErrors(errors);
        HttpResponseException.Builder response = new HttpResponseException.Builder(403, "Forbidden", new HttpHeaders());
        BroadcastErrorHandler.handleErrorDetails(new GoogleJsonResponseException(response, details), activity);
        // A response with null details must neither throw nor show a dialog; the same builder
        // gives both exceptions a 403.
        BroadcastErrorHandler.handleErrorDetails(new GoogleJsonResponseException(response, null), activity);
        // Idling runs the dialog display that was posted to the main looper.
        idle();

        List<String> titles = new ArrayList<>();
        // ShadowDialog lists every dialog shown in this test. The cast assumes they are all
        // android.app.AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
        }
        assertEquals(List.of(activity.getString(R.string.youtube_user_blocked_title),
                activity.getString(R.string.youtube_streaming_not_enabled_title)), titles);
    }
}
