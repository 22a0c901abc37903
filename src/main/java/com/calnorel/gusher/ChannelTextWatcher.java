/*
 * Relays every finished edit of a channel field to the owning fragment, which compares both fields
 * with the channel's stored values.
 */
package com.calnorel.gusher;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shared by the status and game fields; each edit shows or hides the update button.
 */
class ChannelTextWatcher implements TextWatcher {

    final StreamSettingsFragment fragment;

    ChannelTextWatcher(StreamSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Also fires for the setText calls in showInputs, so a programmatic refill re-evaluates
        // the button too.
        fragment.refreshUpdateButton();
    }
}
