/*
 * Feeds BroadcastManager scripted Broadcast states through onStateChanged and checks what its
 * listener sees, its current state and its recent error. A start always announces
 * WAITING_FOR_PROJECTION first, and a reported DONE reaches both the listener and getState as
 * READY. The three phases exercise the error rules in turn: first error sticks, a new start clears
 * it, low bandwidth is replaced by later errors and cleared by streaming, and a lost projection
 * overrides. report idles the main looper after each batch so the assertions see every delivered
 * state.
 */
package com.calnorel.gusher.streaming;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.calnorel.gusher.streaming.StreamState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The manager's state machine, fed the states a Broadcast reports. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastManagerTest {

    private final List<StreamState> seen = new ArrayList<>();

    @Test
    public void errorsAreRecordedAndDoneShowsAsReady() {
        BroadcastManager manager = new BroadcastManager(RuntimeEnvironment.getApplication());
        manager.addListener(new BroadcastListener() {
            @Override public void onStateChanged(StreamState state) { seen.add(state); }
            @Override public void onStatsUpdated(StreamStats stats) { }
        });
        // No Broadcast runs here: every later state is injected by report, so the manager sees
        // exactly the listed sequence.
        manager.start("rtmp://127.0.0.1/live/key");
        report(manager, STARTING, CONNECTING, CONNECTION_ERROR, VIDEO_ERROR, STOPPING, STOPPED, DONE);
        assertEquals(List.of(WAITING_FOR_PROJECTION, STARTING, CONNECTING, CONNECTION_ERROR, VIDEO_ERROR,
                STOPPING, STOPPED, READY), seen);
        assertEquals(READY, manager.getState());
        // CONNECTION_ERROR came before VIDEO_ERROR, and the stop that followed did not clear it.
        assertEquals("the first error sticks", CONNECTION_ERROR, manager.getRecentError());

        // A new start clears it; low bandwidth is replaced by a later error and cleared by streaming.
        seen.clear();
        manager.start("rtmp://127.0.0.1/live/key");
        report(manager, STARTING, CONNECTING, STREAMING, LOW_BANDWIDTH_ERROR);
        assertEquals(LOW_BANDWIDTH_ERROR, manager.getRecentError());
        report(manager, STREAMING);
        // Returning to STREAMING after LOW_BANDWIDTH_ERROR sets the recent error back to null.
        assertNull(manager.getRecentError());
        // Leaving STREAMING without a stop request is an unknown error; the requested state follows.
        report(manager, STOPPING);
        assertEquals(UNKNOWN_ERROR, manager.getRecentError());
        // getState follows the reported STOPPING even though the recent error became
        // UNKNOWN_ERROR.
        assertEquals(STOPPING, manager.getState());
        // Only the first six entries are checked, ending at the second STREAMING; what follows the
        // unrequested STOPPING is left open.
        assertEquals(List.of(WAITING_FOR_PROJECTION, STARTING, CONNECTING, STREAMING, LOW_BANDWIDTH_ERROR,
                STREAMING), seen.subList(0, 6));
        // Completing the stop returns the manager to READY, so the third start begins from a
        // finished run.
        report(manager, STOPPED, DONE);

        // Losing the screen capture: PROJECTION_ERROR wins over the earlier error, then READY.
        seen.clear();
        manager.start("rtmp://127.0.0.1/live/key");
        // Called directly, with no reported state; the idle below delivers PROJECTION_ERROR and
        // the READY after it.
        manager.onProjectionLost();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(WAITING_FOR_PROJECTION, PROJECTION_ERROR, READY), seen);
        assertEquals(PROJECTION_ERROR, manager.getRecentError());
        manager.release();
    }

    /**
     * Hands every state to the manager first and idles the main looper once at the end, so
     * callbacks posted during the batch are delivered before the caller asserts.
     */
    private static void report(BroadcastManager manager, StreamState... states) {
        for (StreamState state : states) {
            manager.onStateChanged(state);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
