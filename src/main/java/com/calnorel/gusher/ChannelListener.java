package com.calnorel.gusher;

/**
 * Callbacks fired by ChannelSettings when the user logs in or out.
 */
public interface ChannelListener {
    void onLoggedIn();
    void onLoggedOut();
}
