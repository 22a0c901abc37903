/*
 * Stages of a YouTube broadcast, each with an optional string resource label and an error flag.
 * READY, CONNECTING and CONNECTED have no label. CREATING through ENDING are labelled progress
 * states, and the five ERROR_ values are labelled errors.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.R;

public enum BroadcastState {
    READY, CONNECTING, CONNECTED,

    CREATING(R.string.broadcast_state_creating),
    STARTING(R.string.broadcast_state_starting),
    LIVE(R.string.broadcast_state_live),
    UPDATING(R.string.broadcast_state_updating),
    ENDING(R.string.broadcast_state_ending),

    ERROR_CREATING(R.string.broadcast_error_creating, true),
    ERROR_STARTING(R.string.broadcast_error_starting, true),
    ERROR_UPDATING(R.string.broadcast_error_updating, true),
    ERROR_TIMEOUT(R.string.broadcast_error_timeout, true),
    ERROR_NETWORK(R.string.broadcast_error_network, true);

    private final int labelResId;
    private final boolean isError;

    public int getLabelResId() {
        return labelResId;
    }

    public boolean isError() {
        return isError;
    }

    public boolean hasLabel() {
        // Uses 0 as the no-label marker, which is never a valid Android resource id.
        return labelResId!=0;
    }

    BroadcastState() {
        this.labelResId = 0;
        this.isError = false;
    }

    BroadcastState(int labelResId) {
        this.labelResId = labelResId;
        this.isError = false;
    }

    private BroadcastState(int labelResId, boolean isError) {
        this.labelResId = labelResId;
        this.isError = isError;
    }
}
