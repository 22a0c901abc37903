/*
 * Forwards clicks on the start/stop button to StreamControlFragment.onStartStopClicked.
 */
package com.calnorel.gusher;

import android.view.View;

class StartStopClickListener implements View.OnClickListener {
    final StreamControlFragment fragment;

    StartStopClickListener(StreamControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onStartStopClicked();
    }
}
