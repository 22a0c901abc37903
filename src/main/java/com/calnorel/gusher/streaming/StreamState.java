/*
 * Broadcast states, each with a name string resource; error states also carry a tip resource.
 * hasTip marks those states, and BroadcastManager records them as the recent error. transitional
 * marks states in which BroadcastManager.release calls stop before it destroys the projection.
 */
package com.calnorel.gusher.streaming;

import com.calnorel.gusher.R;

/**
 * {@link BroadcastManager} states and error messages
 */
public enum StreamState {
    READY(R.string.state_name_ready),
    WAITING_FOR_PROJECTION(R.string.state_name_waiting_for_projection),
    STARTING(R.string.state_name_starting, true),
    CONNECTING(R.string.state_name_connecting, true),
    STREAMING(R.string.state_name_streaming, true),
    STOPPING(R.string.state_name_stopping),
    STOPPED(R.string.state_name_stopped),
    DONE(R.string.state_name_done),
    /**
     * Transitional, and setState lets STREAMING move here without it being flagged as an
     * unexpected transition.
     */
    RECONNECTING(R.string.state_name_reconnecting, true),
    PROJECTION_ERROR(R.string.error_projection, R.string.error_projection_tip),
    CONNECTION_ERROR(R.string.error_connection, R.string.error_connection_tip),
    AUDIO_ERROR(R.string.error_audio, R.string.error_audio_tip),
    VIDEO_ERROR(R.string.error_video, R.string.error_video_tip),
    DISCONNECTED_ERROR(R.string.error_network, R.string.error_network_tip),
    /**
     * The only error that is also transitional; setState keeps the stream start time while in it,
     * and a later STREAMING does not reset it.
     */
    LOW_BANDWIDTH_ERROR(R.string.error_low_bandwidth, R.string.error_low_bandwidth_tip, true),
    UNKNOWN_ERROR(R.string.error_unknown, R.string.error_unknown_tip);

    private final int nameResId;
    private final int tipResId;
    private final boolean hasTip;
    private final boolean transitional;

    StreamState(int stateResId) {
        this(stateResId, false);
    }

    StreamState(int stateResId, boolean transitional) {
        nameResId = stateResId;
        // States without a tip return 0 from getTipResId, so callers check hasTip first.
        tipResId = 0;
        hasTip = false;
        this.transitional = transitional;
    }

    StreamState(int stateResId, int tipResId) {
        this(stateResId, tipResId, false);
    }

    StreamState(int stateResId, int tipResId, boolean transitional) {
        nameResId = stateResId;
        this.tipResId = tipResId;
        hasTip = true;
        this.transitional = transitional;
    }

    public boolean hasTip() {
        return hasTip;
    }

    public boolean isTransitional() {
        return transitional;
    }

    public int getNameResId() {
        return nameResId;
    }

    public int getTipResId() {
        return tipResId;
    }
}
