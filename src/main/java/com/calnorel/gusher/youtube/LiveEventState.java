/*
 * Lists the states of a YouTube live broadcast, each carrying an optional string resource for its
 * label and an error flag. The three constructors cover no label, a label alone, and a label with
 * an error flag. isUserVisibleState treats a resource id of 0 as having no label.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.R;

public enum LiveEventState {

    /**
     * These three have no label, so isUserVisibleState returns false for them and getNameRes
     * returns 0.
     */
    READY, CONNECTING, CONNECTED,

    CREATING(R.string.broadcast_state_creating),
    STARTING(R.string.broadcast_state_starting),
    LIVE(R.string.broadcast_state_live),
    UPDATING(R.string.broadcast_state_updating),
    ENDING(R.string.broadcast_state_ending),

    /**
     * Only these five states report true from isError.
     */
    ERROR_CREATING(R.string.broadcast_error_creating, true),
    ERROR_STARTING(R.string.broadcast_error_starting, true),
    ERROR_UPDATING(R.string.broadcast_error_updating, true),
    ERROR_TIMEOUT(R.string.broadcast_error_timeout, true),
    ERROR_NETWORK(R.string.broadcast_error_network, true);

    private final boolean error;
    private final int nameRes;

    LiveEventState() {
        this.nameRes = 0;
        this.error = false;
    }

    LiveEventState(int nameRes) {
        this.nameRes = nameRes;
        this.error = false;
    }

    LiveEventState(int nameRes, boolean error) {
        this.nameRes = nameRes;
        this.error = error;
    }

    public int getNameRes() {
        return nameRes;
    }

    public boolean isError() {
        return error;
    }

    public boolean isUserVisibleState() {
        return nameRes != 0;
    }
}
