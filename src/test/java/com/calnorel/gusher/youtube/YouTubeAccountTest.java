/*
 * Tests the YouTube account flow: the account picker (request 1000), the check of the picked
 * account against the API, and the access request (request 3) when access is missing. While the
 * gusher.youtube.token property is set, the account behaves as if access were not granted, so the
 * app asks for it; clearing the property lets the next check succeed. restoreToken clears it after
 * every test, and awaitRequest waits for a given request code before consuming it.
 */
package com.calnorel.gusher.youtube;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calnorel.gusher.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;

import static com.calnorel.gusher.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class YouTubeAccountTest extends YouTubeScreen {

    @After
    public void restoreToken() {
        // Without this, refused access would carry over into later tests.
        System.clearProperty("gusher.youtube.token");
    }

    /** Waits until the newest start asks for this result; plain starts are recorded too (as -1). */
    private IntentForResult awaitRequest(int requestCode) {
        // Peeks without consuming, so other starts are not lost while waiting; only a match is
        // taken below.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode == requestCode);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickingAnAccountChecksItsAuthorization() {
        open();
        // open starts the picker at once, so no wait is needed.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Picking triggers exactly one API request, the broadcast list, and leaves the event state
        // READY.
        await(() -> server.requests().size() == 1 && prefs.getLiveEventState() == BroadcastState.READY);

        assertEquals(ACCOUNT, prefs.getAccountName());
        assertEquals("anna", ((TextView) view(R.id.displayEmailText)).getText().toString());
        assertEquals(Arrays.asList("GET /youtube/v3/liveBroadcasts"), server.requests());

        // log out: the picker opens again; this time the account has not granted access yet
        assertTrue(shadowOf(activity).clickMenuItem(R.id.logOutMenuItem));
        assertNull(prefs.getAccountName());
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);
        System.setProperty("gusher.youtube.token", "");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // With the property set, the app asks for access instead of calling the API.
        IntentForResult recovery = awaitRequest(3);

        // access granted: checked again, now with a token
        System.clearProperty("gusher.youtube.token");
        // Granting access triggers the second check, now with a token.
        shadowOf(activity).receiveResult(recovery.intent, Activity.RESULT_OK, null);
        await(() -> server.requests().size() == 2);
        // Waits for remaining tasks so the finishing check sees their outcome.
        awaitTasks();
        assertFalse(activity.isFinishing());

        // Access withdrawn before a create: it is asked for again, and no event is kept.
        System.setProperty("gusher.youtube.token", "");
        // With access withdrawn, the create asks for access again and ends in ERROR_CREATING with
        // no event id kept.
        create("Tea");
        awaitRequest(3);
        assertEquals(BroadcastState.ERROR_CREATING, prefs.getLiveEventState());
        assertNull(prefs.getLiveEventId());
    }

    @Test
    public void cancellingThePickerOrRefusingAccessClosesTheScreen() {
        open();
        // Cancelling the picker finishes the screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        System.setProperty("gusher.youtube.token", "");
        open();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        IntentForResult recovery = awaitRequest(3);
        // Refusing access finishes the screen and forgets the account, and no API request was made
        // since no token was obtained.
        shadowOf(activity).receiveResult(recovery.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(prefs.getAccountName());
        assertTrue(server.requests().isEmpty());
    }
}
