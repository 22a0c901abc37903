/*
 * Lists the states of a broadcast session, each holding a display-name string resource and, for
 * errors, a tip resource. Constructors without a tip make a non-error state whose tip is 0, and
 * those with a tip make an error state. The active flag is set only for STARTING, CONNECTING,
 * STREAMING, RECONNECTING and LOW_BANDWIDTH_ERROR.
 */
package com.calnorel.gusher.streaming;

import com.calnorel.gusher.R;

public enum BroadcastState {
    READY(R.string.state_name_ready),
    WAITING_FOR_PROJECTION(R.string.state_name_waiting_for_projection),
    STARTING(R.string.state_name_starting, true),
    CONNECTING(R.string.state_name_connecting, true),
    STREAMING(R.string.state_name_streaming, true),
    STOPPING(R.string.state_name_stopping),
    STOPPED(R.string.state_name_stopped),
    DONE(R.string.state_name_done),
    RECONNECTING(R.string.state_name_reconnecting, true),
    PROJECTION_ERROR(R.string.error_projection, R.string.error_projection_tip),
    CONNECTION_ERROR(R.string.error_connection, R.string.error_connection_tip),
    AUDIO_ERROR(R.string.error_audio, R.string.error_audio_tip),
    VIDEO_ERROR(R.string.error_video, R.string.error_video_tip),
    DISCONNECTED_ERROR(R.string.error_network, R.string.error_network_tip),
    /**
     * The only state that is both an error and active, so a session in it still counts as running.
     */
    LOW_BANDWIDTH_ERROR(R.string.error_low_bandwidth, R.string.error_low_bandwidth_tip, true),
    UNKNOWN_ERROR(R.string.error_unknown, R.string.error_unknown_tip);

    private final int nameRes;
    private final int errorTipRes;
    private final boolean error;
    private final boolean active;

    private BroadcastState(int nameRes) {
        this(nameRes, false);
    }

    private BroadcastState(int nameRes, boolean active) {
        this.nameRes = nameRes;
        this.errorTipRes = 0;
        error = false;
        this.active = active;
    }

    private BroadcastState(int nameRes, int errorTipRes) {
        this(nameRes, errorTipRes, false);
    }

    /**
     * Every constructor taking a tip resource marks the state as an error.
     */
    private BroadcastState(int nameRes, int errorTipRes, boolean active) {
        this.nameRes = nameRes;
        this.errorTipRes = errorTipRes;
        error = true;
        this.active = active;
    }

    public boolean isError() {
        return error;
    }

    public int getErrorTipRes() {
        return errorTipRes;
    }

    public int getNameRes() {
        return nameRes;
    }

    public boolean isActive() {
        return active;
    }
}
