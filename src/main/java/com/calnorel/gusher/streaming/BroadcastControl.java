package com.calnorel.gusher.streaming;

/**
 * Controls a broadcast session and exposes its state, recent error, start time and stats.
 */
public interface BroadcastControl {
    void addListener(BroadcastListener listener);

    void removeListener(BroadcastListener listener);

    void restart();

    void start(String url);

    void stop();

    void release();

    StreamState getState();

    long getStartTimeMs();

    StreamState getRecentError();

    StreamStats getStats();

    void reset();
}
