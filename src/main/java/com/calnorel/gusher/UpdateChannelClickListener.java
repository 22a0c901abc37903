/*
 * Click handler attached in StreamSettingsFragment.onCreateView. Every click calls updateChannel,
 * which reads both fields at that moment.
 */
package com.calnorel.gusher;

import android.view.View;

/**
 * Forwards update button clicks to the channel screen, which sends the typed status and game.
 */
class UpdateChannelClickListener implements View.OnClickListener {

    final StreamSettingsFragment fragment;

    UpdateChannelClickListener(StreamSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.updateChannel();
    }
}
