package com.calnorel.gusher.streaming;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calnorel.gusher.Analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * High-level object. You can register listeners that will get notified about state and stats changes.
 * Main entry point is {@link BroadcastControl} interface.
 */
public class BroadcastManager implements CaptureStateListener,
        BroadcastControl, BroadcastListener {

    private final static AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Each instance gets its own numbered tag, for example "gsh_BroadcastMgr-2" for the second
     * manager, so logs from overlapping instances can be told apart.
     */
    final String logTag = "gsh_BroadcastMgr-" + instanceCount.incrementAndGet();

    private Handler handler;
    /**
     * The notify tasks iterate this list on the handler thread. Adding or removing a listener
     * during that loop, including from inside a callback, throws ConcurrentModificationException.
     */
    Collection<BroadcastListener> observers = new ArrayList<BroadcastListener>(10);

    private StreamState state = StreamState.READY;
    /** Last error state to be shown to the user */
    private StreamState lastError;
    private StreamStats lastStats;

    private ScreenCaptureController projector;
    private Context context;

    /** If set, streaming is started again once READY state is reached */
    private boolean restartRequested;

    /** If set, next transition to DONE state will cause reconnecting to rtmp server */
    private volatile boolean reconnectRequested;
    /** In reconnecting procedure? */
    volatile boolean reconnecting;
    /** Last connection time (nanoseconds) */
    private long lastConnectTime;
    /** Reconnect attempts made (counter) */
    volatile int reconnectAttempts;
    /** Reconnect delay in milliseconds */
    volatile long reconnectDelay;

    Broadcast broadcast;
    String url;

    /** Manual requested stop - mute errors */
    private boolean stopped = true;

    private long streamStartTime;

    public BroadcastManager(Context context) {
        this.context = context.getApplicationContext();
        // Handler() binds to the looper of the constructing thread. Notifications and reconnect
        // tasks all run there, so this must be built on a thread that has a Looper.
        handler = new Handler();
        projector = new ProjectionController(context);
        projector.setListener(this);
    }


    //=== BroadcastControl ===//


    /**
     * {@inheritDoc}
     * Will try to reconnect in case of connection problems.
     */
    @Override
    public void start(String url) {
        Log.i(logTag, "Start streaming");
        // Start is accepted from READY or WAITING_FOR_PROJECTION. It is also accepted once the
        // current broadcast reports DONE, which is how a reconnect restarts while the state is
        // RECONNECTING.
        if (state != StreamState.READY && state != StreamState.WAITING_FOR_PROJECTION &&
                (broadcast == null || broadcast.getState() != StreamState.DONE)) {
            Log.e(logTag, "Trying to start streaming in incorrect state " + state);
            return;
        }
        this.url = url;

        stopped = false;
        reset();
        lastStats = null;
        // Detaching the old broadcast here keeps its late events from reaching this state machine.
        setBroadcast(null);
        // During a reconnect the UI keeps showing RECONNECTING. onProjectionAvailable accepts both
        // states.
        if (state != StreamState.RECONNECTING) {
            // A new session gets its own reconnect attempts.
            reconnectAttempts = 0;
            setState(StreamState.WAITING_FOR_PROJECTION);
        }
        projector.requestCapture();
    }

    /**
     * Called after projection is available.
     */
    private void createBroadcast()  {
        setBroadcast(new Broadcast(context));
        broadcast.start(projector, url);
        // setState reads this time: a disconnect less than 20 s after it does not trigger a
        // reconnect.
        lastConnectTime = System.nanoTime();
    }

    @Override
    public void release() {
        Log.i(logTag, "Destroy");
        // This covers only STARTING, CONNECTING, STREAMING, RECONNECTING and LOW_BANDWIDTH_ERROR.
        if (state.isTransitional())
            stop();
        projector.destroy();
    }

    @Override
    public StreamState getRecentError() {
        return lastError;
    }

    /** Records last error state */
    private void recordError(StreamState error) {
        // The first real error sticks. Only LOW_BANDWIDTH_ERROR can be replaced, so
        // recordError(null) clears nothing while another error is set.
        if (lastError != null && lastError != StreamState.LOW_BANDWIDTH_ERROR) {
            Log.i(logTag, "recent error already set to " + lastError);
            return;
        }
        lastError = error;
    }

    /**
     * Stops the streaming process (if it is in progress).
     * Can be called in any state.
     * @see BroadcastManager#addListener(BroadcastListener)
     */
    @Override
    public void stop() {
        Log.i(logTag, "Stop streaming");
        // Set before stopping the broadcast, so the transitions out of STREAMING that follow are
        // not reported as unexpected.
        stopped = true;
        if (broadcast != null)
            broadcast.stop();

        // While a ReconnectTask is pending there may be no broadcast to report DONE, so the error
        // and then READY are set here. The pending task then sees reconnecting false and does
        // nothing.
        if (reconnecting) {
            Log.i(logTag, "reconnecting stopped");
            reconnecting = false;
            reconnectRequested = false;
            setBroadcast(null);
            setState(StreamState.DISCONNECTED_ERROR);
            setState(StreamState.READY);
        }
    }

    /**
     * Schedule restart - streaming is started again once READY state is reached.
     */
    @Override
    public void restart() {
        Log.i(logTag, "Restart streaming");
        restartRequested = true;
        stop();
    }

    @Override
    public StreamState getState() {
        return state;
    }


    //=== BroadcastListener impl ===//


    /**
     * Called on internal events from state machine.
     * @param newState new stream state
     */
    @Override
    public void onStateChanged(StreamState newState) {
        // While reconnecting, only errors, STREAMING or tip states end the procedure. Other
        // intermediate states are swallowed so listeners keep seeing RECONNECTING.
        if (reconnecting) { // special logic for reconnecting

            if (newState == StreamState.DISCONNECTED_ERROR ||
                    newState == StreamState.CONNECTION_ERROR) {
                // ReconnectTask increments the counter, so at most 4 attempts are made.
                if (reconnectAttempts < 4) {
                    scheduleReconnect();
                    return;
                }
                reconnecting = false;
            } else if (newState == StreamState.STREAMING) {
                reconnecting = false;
            } else if (newState.hasTip())
                reconnecting = false;
            else
                return;

        } else if (reconnectRequested && newState == StreamState.DONE) {

            // The first wait is 2000 ms. ReconnectTask doubles the delay before each attempt, so
            // later failures wait 4, 8 and 16 s.
            reconnectRequested = false;
            Log.i(logTag, "starting reconnect procedure");
            reconnecting = true;
            reconnectDelay = 2000L;
            reconnectAttempts = 0;
            scheduleReconnect();
            lastConnectTime = System.nanoTime();
            return;
        }
        // States are swallowed while a reconnect is pending or running.
        if (reconnectRequested || reconnecting)
            return;

        if (broadcast != null && newState == StreamState.DONE)
            setBroadcast(null);
        // DONE stays internal and is exposed to listeners as READY.
        setState(newState == StreamState.DONE ? StreamState.READY : newState);
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
        lastStats = stats;
        notifyStats(stats);
    }


    //=== internals ===//


    /**
     * Internal state transition.
     * Actually only here can be new state set. All state transitions of output
     * or capture modules are redirected here by BroadcastManager.
     * Last error is (re)set after some state changes.
     * Listeners are notified about new state.
     * Streaming is started again when READY is reached and restartRequested flag is set.
     * Unexpected transitions from STREAMING are not reported if stopped flag is set.
     * @param newState new state
     */
    final synchronized void setState(StreamState newState) {
        Log.i(logTag, newState.name());
        if (newState == state) {
            return;
        }
        // Leaving STREAMING for a state with no tip, other than RECONNECTING, while not stopped is
        // counted as UNKNOWN_ERROR. The requested transition still continues below.
        if (state == StreamState.STREAMING && !stopped &&
                !newState.hasTip() && newState != StreamState.RECONNECTING) {
            Log.w(logTag, "Unexpected state transition from " + state + " to " + newState);
            Analytics.sendNonFatalException(context, "state transition from " + state +
                    " to " + newState);
            recordError(StreamState.UNKNOWN_ERROR);
            state = StreamState.UNKNOWN_ERROR;
            notifyState(state);
        }
        // transition from low bandwidth error to another one
        if (state == StreamState.LOW_BANDWIDTH_ERROR)
            recordError(null);

        // don't reset low bandwidth error
        if (state != StreamState.LOW_BANDWIDTH_ERROR &&
                newState == StreamState.STREAMING) {
            // Wall-clock start time. LOW_BANDWIDTH_ERROR keeps it running, and every other state
            // resets it to 0.
            streamStartTime = System.currentTimeMillis();
            recordError(null);
        } else if (newState != StreamState.LOW_BANDWIDTH_ERROR &&
                newState != StreamState.STREAMING) {
            streamStartTime = 0;
        }

        // After a stop request a disconnect is final.
        if (newState == StreamState.DISCONNECTED_ERROR && !stopped) {
            if (reconnectAttempts < 4) {
                // 20 * 1000000000 ns is 20 s. A connection that dropped sooner is not retried.
                if (System.nanoTime() - lastConnectTime > 20 * 1000000000L) {
                    Log.i(logTag, "request reconnecting");
                    reconnectRequested = true;
                    // DISCONNECTED_ERROR is replaced, so it is never recorded as the error. The
                    // DONE that follows from the broadcast then starts the reconnect in
                    // onStateChanged.
                    newState = StreamState.RECONNECTING;
                } else {
                    Log.i(logTag, "not reconnecting, too "
                            + "short time from last connecting: "
                            + (System.nanoTime() - lastConnectTime) / 1000000 + " ms");
                    reconnecting = false;
                }
            }
        }

        state = newState;

        if (newState.hasTip()) {
            recordError(newState);
        }

        notifyState(newState);

        // Restart happens after notifying, so listeners see READY before the new start.
        if (newState == StreamState.READY && restartRequested) {
            restartRequested = false;
            start(url);
        }
    }

    public void setBroadcast(Broadcast broadcast) {
        // This guard stops a broadcast from being detached from itself.
        if (broadcast == this.broadcast)
            return;
        if (this.broadcast != null)
            this.broadcast.setListener(null);

        this.broadcast = broadcast;

        if (this.broadcast != null)
            this.broadcast.setListener(this);
    }

    /** Not really reconnect, it wait some time, is not yet blocked
     * by still working broadcast and reports state to UI. */
    final void scheduleReconnect() {
        Log.i(logTag, "tryReconnect delayed " + reconnectDelay);
        // Each call posts a new task. The delay is doubled inside the task, not here.
        handler.postDelayed(new ReconnectTask(this), reconnectDelay);
    }

    @Override
    public StreamStats getStats() {
        return lastStats;
    }

    private void notifyState(StreamState newState) {
        // Listeners run later on the handler thread, after setState has returned.
        handler.post(new StateNotifyTask(this, newState));
    }

    private void notifyStats(StreamStats stats) {
        handler.post(new StatsNotifyTask(this, stats));
    }

    @Override
    public void addListener(BroadcastListener listener) {
        if (observers.contains(listener)) {
            Log.w(logTag, "Observer already added");
        } else {
            observers.add(listener);
        }
    }

    @Override
    public void removeListener(BroadcastListener listener) {
        observers.remove(listener);
    }


    /**
     * @return System.currentTimeMillis() when streaming started or {@code 0} if not streaming
     */
    @Override
    public long getStartTimeMs() {
        return streamStartTime;
    }

    /**
     * Resets last error. Does not notify listeners.
     */
    @Override
    public void reset() {
        lastError = null;
    }

    @Override
    public void onProjectionAvailable() {
        // Projection events are ignored unless a start is pending.
        if (state == StreamState.WAITING_FOR_PROJECTION ||
                state == StreamState.RECONNECTING) {
            createBroadcast();
        }
    }

    @Override
    public void onProjectionLost() {
        if (state != StreamState.READY) {
            // Clearing first makes PROJECTION_ERROR win over any earlier error. The state then
            // falls back to READY.
            reset();
            setState(StreamState.PROJECTION_ERROR);
            setState(StreamState.READY);
        }
    }

}
