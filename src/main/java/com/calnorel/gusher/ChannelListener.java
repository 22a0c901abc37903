package com.calnorel.gusher;

/**
 * Callbacks fired by ChannelSettings when the channel details or the status change.
 */
public interface ChannelListener {
    void onChannelChanged();
    void onStatusChanged();
}
