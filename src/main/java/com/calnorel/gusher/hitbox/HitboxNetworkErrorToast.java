/*
 * Runnable that shows a short toast about a network problem. The activity posts it to the UI
 * thread when a request fails with an IOException.
 */
package com.calnorel.gusher.hitbox;

import android.widget.Toast;

import com.calnorel.gusher.R;

class HitboxNetworkErrorToast implements Runnable {

    final HitboxActivity activity;

    HitboxNetworkErrorToast(HitboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), R.string.hitbox_network_problem,
                Toast.LENGTH_SHORT).show();
    }

}
