/*
 * Callback that, when triggered, saves the fragment's current title, description and privacy to
 * the YouTube preferences.
 */
package com.calnorel.gusher.youtube;

class BroadcastChangeListener implements TriggerCallback {
    final LiveEventFragment fragment;

    BroadcastChangeListener(LiveEventFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTrigger() {
        fragment.updateBroadcast();
    }
}
