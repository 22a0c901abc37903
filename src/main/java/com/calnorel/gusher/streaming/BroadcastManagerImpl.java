/*
 * Runs one screen-streaming session at a time: startStreaming asks the VideoCapture for projection
 * access on the handler, onPermissionGranted builds a Broadcast that reports back through
 * onStateChange and onStats, and setState records each state and forwards it to observers. A
 * broadcast's DONE is published as READY. A disconnect not caused by stopStreaming becomes
 * RECONNECTING, and once the old broadcast reports DONE, tryReconnect retries through
 * startStreaming with growing delays, up to four attempts. Observer callbacks are posted to the
 * handler created in the constructor, so they run later on that handler's thread.
 */
package com.calnorel.gusher.streaming;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calnorel.gusher.Analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class BroadcastManagerImpl implements BroadcastManager, VideoCapture.PermissionListener, BroadcastManager.BroadcastObserver {

    private Broadcast broadcast;

    /**
     * Notified in insertion order from handler-posted runnables; addObserver refuses duplicates.
     */
    private Collection<BroadcastObserver> observers = new ArrayList<BroadcastObserver>(10);
    private BroadcastState state = BroadcastState.READY;
    /**
     * First error seen since the last reset; only an empty slot or a LOW_BANDWIDTH_ERROR entry can
     * be replaced, see setRecentErrorState.
     */
    private BroadcastState recentErrorState;
    private BroadcastStats lastStats;
    private String streamUrl;

    /**
     * Wall-clock milliseconds when streaming began; kept while switching between STREAMING and
     * LOW_BANDWIDTH_ERROR, 0 in other states.
     */
    private long streamingTimestamp;

    private static final AtomicInteger instanceCount = new AtomicInteger(0);

    /**
     * Each instance gets its own number, so the second manager created logs as gsh_BroadcastMgr-2.
     */
    private final String TAG = "gsh_BroadcastMgr-" + instanceCount.incrementAndGet();
    private Handler handler;
    private Context context;

    /**
     * Set by restartStreaming; the next change to READY in setState consumes it and starts again
     * with the saved URL.
     */
    private boolean startWhenReady;

    private static final int RECONNECT_ATTEMPTS = 4;

    private VideoCapture videoCapture;

    public BroadcastManagerImpl(Context context) {
        this.context = context.getApplicationContext();
        // Binds to the Looper of the constructing thread, which must have one; all posted work
        // runs there.
        handler = new Handler();

        videoCapture = new ProjectionVideoCapture(context);
        videoCapture.setPermissionListener(this);
    }

    @Override
    public void startStreaming(String url) {
        Log.i(TAG, "Start streaming");

        // Starting is allowed from READY or WAITING_FOR_PROJECTION, or from any state once the
        // current broadcast has reported DONE, which is how a retry passes while the state is
        // RECONNECTING.
        if (state != BroadcastState.READY && state != BroadcastState.WAITING_FOR_PROJECTION &&
                (broadcast == null || broadcast.getState() != BroadcastState.DONE)) {
            Log.e(TAG, "Trying to start streaming in incorrect state " + state);
            return;
        }

        streamUrl = url;
        stopRequested = false;
        resetRecentError();
        lastStats = null;
        // Detaches the previous broadcast so its late callbacks no longer reach onStateChange.
        setBroadcast(null);

        if (state != BroadcastState.RECONNECTING) {
            // A new session gets its own reconnect attempts.
            reconnectAttempt = 0;
            setState(BroadcastState.WAITING_FOR_PROJECTION);
        }

        // During a retry setState is skipped, so this is the only notification of the RECONNECTING
        // state.
        notifyStateChange(state);

        // Access is requested after this method returns; the result arrives in onPermissionGranted
        // or onPermissionDenied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoCapture.requestAccess();
            }
        });
    }

    private void doStartStreaming() {
        setBroadcast(new Broadcast(context));
        broadcast.start(videoCapture, streamUrl);
        lastReconnectTime = System.nanoTime();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        // Only active states (STARTING, CONNECTING, STREAMING, RECONNECTING, LOW_BANDWIDTH_ERROR)
        // need a stop before the capture is destroyed.
        if (state.isActive())
            stopStreaming();
        videoCapture.onDestroy();
    }

    private void setRecentErrorState(BroadcastState newRecentErrorState) {
        // Keeps the first error: a new value, even null, replaces only an empty slot or a
        // LOW_BANDWIDTH_ERROR. With CONNECTION_ERROR recorded, a following DISCONNECTED_ERROR is
        // only logged.
        if (recentErrorState == null || recentErrorState == BroadcastState.LOW_BANDWIDTH_ERROR)
            recentErrorState = newRecentErrorState;
        else
            Log.i(TAG, "recent error already set to " + recentErrorState);
    }

    /**
     * True from the start of the retry procedure until a retry streams, fails for good, or
     * stopStreaming runs; scheduled retries check it before acting.
     */
    private volatile boolean reconnecting;
    private long lastReconnectTime;

    /**
     * Set when setState turns a disconnect into RECONNECTING; the broadcast's DONE then starts the
     * retries.
     */
    private volatile boolean reconnectRequested;
    private volatile int reconnectAttempt;
    private volatile long reconnectTryDelay;

    /**
     * True until the first start, so a disconnect before any session never leads to reconnecting.
     */
    private boolean stopRequested = true;


    @Override
    public void stopStreaming() {
        Log.i(TAG, "Stop streaming");

        stopRequested = true;
        if (broadcast != null)
            broadcast.stop();

        // Clearing reconnecting also makes any retry already scheduled by tryReconnect do nothing
        // when it fires.
        if (reconnecting) {
            Log.i(TAG, "reconnecting stopped");
            reconnecting = false;
            reconnectRequested = false;
            setBroadcast(null);
            // No broadcast is left to report DONE, so READY follows the error here.
            setState(BroadcastState.DISCONNECTED_ERROR);
            setState(BroadcastState.READY);
        }
    }

    @Override
    public void restartStreaming() {
        Log.i(TAG, "Restart streaming");
        // stopStreaming leads to READY, through the broadcast's DONE or directly when
        // reconnecting, and setState then restarts with the same URL.
        startWhenReady = true;
        stopStreaming();
    }

    private synchronized void setState(BroadcastState newState) {
        Log.i(TAG, newState.name());
        if (newState == state) return;

        // Leaving STREAMING for a non-error state without a stop request first logs UNKNOWN_ERROR,
        // records it if the error slot allows, and publishes it; the requested state is still
        // applied afterwards.
        if (state == BroadcastState.STREAMING && !stopRequested && !newState.isError() && newState != BroadcastState.RECONNECTING) {
            Log.w(TAG, "Unexpected state transition from " + state + " to " + newState);
            Analytics.logException(context, "state transition from " + state + " to " + newState);
            setRecentErrorState(BroadcastState.UNKNOWN_ERROR);
            state = BroadcastState.UNKNOWN_ERROR;
            notifyStateChange(state);
        }

        if (state == BroadcastState.LOW_BANDWIDTH_ERROR) {
            setRecentErrorState(null);
        }

        // CONNECTING to STREAMING stamps the time; LOW_BANDWIDTH_ERROR back to STREAMING falls
        // through both branches and keeps the first timestamp.
        if (state != BroadcastState.LOW_BANDWIDTH_ERROR && newState == BroadcastState.STREAMING) {
            streamingTimestamp = System.currentTimeMillis();
            setRecentErrorState(null);
        } else if (newState != BroadcastState.LOW_BANDWIDTH_ERROR && newState != BroadcastState.STREAMING) {
            streamingTimestamp = 0;
        }


        // A disconnect without a stop request becomes RECONNECTING only if attempts remain and the
        // last connection began more than 20 s ago. The retries themselves start once the
        // broadcast reports DONE.
        if (newState == BroadcastState.DISCONNECTED_ERROR && !stopRequested && reconnectAttempt < RECONNECT_ATTEMPTS) {
            long elapsed = System.nanoTime() - lastReconnectTime;
            // A connection that dropped 5 s after starting gives elapsed 5e9 ns, below the 20 s
            // limit, so the state stays DISCONNECTED_ERROR and the log shows 5000 ms.
            if (elapsed > MIN_RECONNECT_DELAY) {
                Log.i(TAG, "request reconnecting");
                reconnectRequested = true;
                newState = BroadcastState.RECONNECTING;
            } else {
                Log.i(TAG, "not reconnecting, too short time from last connecting: " + elapsed / 1000000 + " ms");
                reconnecting = false;
            }
        }

        state = newState;

        // Runs after the reconnect rewrite, so RECONNECTING, which is not an error, is never
        // recorded.
        if (newState.isError()) {
            setRecentErrorState(newState);
        }

        notifyStateChange(newState);

        if (newState == BroadcastState.READY && startWhenReady) {
            startWhenReady = false;
            startStreaming(streamUrl);
        }
    }

    /**
     * Change Broadcast object
     */
    public void setBroadcast(Broadcast newBroadcast) {
        if (newBroadcast == broadcast)
            return;
        if (broadcast != null)
            broadcast.setObserver(null);
        broadcast = newBroadcast;
        if (newBroadcast != null)
            newBroadcast.setObserver(this);
    }

    /**
     * Each firing doubles the delay and counts an attempt before acting, so starting from 2000 ms
     * the retries fire after 2, 4, 8 and 16 s. If the old broadcast is not yet DONE it waits
     * again, and after the fourth attempt DISCONNECTED_ERROR is published.
     */
    private void tryReconnect() {
        Log.i(TAG, "tryReconnect delayed " + reconnectTryDelay);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "tryReconnect " + reconnectAttempt);
                if (reconnecting) {
                    reconnectTryDelay *= 2;
                    reconnectAttempt++;
                    if (broadcast == null || broadcast.getState() == BroadcastState.DONE)
                        startStreaming(streamUrl);
                    else if (reconnectAttempt < RECONNECT_ATTEMPTS) {
                        Log.i(TAG, "previous Broadcast not finished");
                        tryReconnect();
                    } else {
                        setState(BroadcastState.DISCONNECTED_ERROR);
                        reconnecting = false;
                    }
                }
            }
        }, reconnectTryDelay);
    }

    /**
     * While retrying, a connection or disconnect error schedules the next retry if attempts
     * remain; STREAMING or any other error ends retrying and is published; non-error states are
     * dropped.
     */
    @Override
    public void onStateChange(BroadcastState newStatus) {

        if (reconnecting) {
            if (newStatus == BroadcastState.DISCONNECTED_ERROR || newStatus == BroadcastState.CONNECTION_ERROR) {
                if (reconnectAttempt < RECONNECT_ATTEMPTS) {
                    tryReconnect();
                    return;
                } else {
                    reconnecting = false;
                }
            } else if (newStatus == BroadcastState.STREAMING) {
                reconnecting = false;
            } else if (newStatus.isError()) {
                reconnecting = false;
            } else {
                return;
            }
        } else if (reconnectRequested && newStatus == BroadcastState.DONE) {
            reconnectRequested = false;
            Log.i(TAG, "starting reconnect procedure");
            reconnecting = true;
            reconnectTryDelay = 2000;
            reconnectAttempt = 0;
            tryReconnect();
            lastReconnectTime = System.nanoTime();
        }

        if (reconnectRequested || reconnecting)
            return; //to ignore states between disconnect and reconnect

        if (broadcast != null && newStatus == BroadcastState.DONE) {
            setBroadcast(null);
        }

        setState(newStatus == BroadcastState.DONE ? BroadcastState.READY : newStatus);
    }

    @Override
    public void onStats(BroadcastStats newStats) {
        lastStats = newStats;
        notifyStats(newStats);
    }


    private void notifyStateChange(final BroadcastState newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastObserver observer : observers)
                    observer.onStateChange(newState);
            }
        });
    }

    private void notifyStats(final BroadcastStats stats) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastObserver observer : observers)
                    observer.onStats(stats);
            }
        });
    }

    @Override
    public void addObserver(BroadcastObserver observer) {
        if (observers.contains(observer)) {
            Log.w(TAG, "Observer already added");
            return;
        }
        observers.add(observer);
    }

    @Override
    public void removeObserver(BroadcastObserver observer) {
        observers.remove(observer);
    }

    @Override
    public void onPermissionGranted() {
        if (state == BroadcastState.WAITING_FOR_PROJECTION || state == BroadcastState.RECONNECTING) {
            doStartStreaming();
        }
    }

    @Override
    public void onPermissionDenied() {
        if (state != BroadcastState.READY) {
            Log.e("FOREGROUND","state: " + state);
            // Clears any earlier error so PROJECTION_ERROR is the one recorded, then returns to
            // READY, which also honours startWhenReady.
            resetRecentError();
            setState(BroadcastState.PROJECTION_ERROR);
            setState(BroadcastState.READY);
        }
    }

    @Override
    public BroadcastStats getLastStats() {
        return lastStats;
    }

    @Override
    public BroadcastState getRecentErrorState() {
            return recentErrorState;
    }

    @Override
    public BroadcastState getState() {
        return state;
    }

    @Override
    public long getStreamingTimestamp() {
        return streamingTimestamp;
    }

    @Override
    public void resetRecentError() {
        recentErrorState = null;
    }

    /**
     * the minimum amount of time to attempt a reconnect (in nanoseconds)
     */
    private static final long MIN_RECONNECT_DELAY = 20000000000L; // (nanosecond)
}
