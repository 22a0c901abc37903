/*
 * Runnable that shows a short toast about incorrect login data. The activity posts it to the UI
 * thread when a request gets HTTP 400.
 */
package com.calnorel.gusher.hitbox;

import android.widget.Toast;

import com.calnorel.gusher.R;

class HitboxAuthErrorToast implements Runnable {

    final HitboxActivity activity;

    HitboxAuthErrorToast(HitboxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), R.string.hitbox_incorrect_auth_data,
                Toast.LENGTH_SHORT).show();
    }

}
