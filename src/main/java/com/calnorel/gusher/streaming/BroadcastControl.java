package com.calnorel.gusher.streaming;

/**
 * Controls a broadcast session and exposes its state, target state, uptime and stats.
 */
public interface BroadcastControl {
    void setListener(BroadcastListener listener);

    void removeListener(BroadcastListener listener);

    void begin();

    void start(String url);

    void stop();

    void release();

    StreamState getState();

    long getUptimeMs();

    StreamState getTargetState();

    StreamStats getStats();

    void reset();
}
