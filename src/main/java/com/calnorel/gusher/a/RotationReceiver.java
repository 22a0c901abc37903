/*
 * Receiver that ignores the intent and compares the display's current rotation with the owner's
 * stored one. Only on a change does it store the new value first, then apply it, then refresh the
 * preview.
 */
package com.calnorel.gusher.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RotationReceiver extends BroadcastReceiver {

    final CameraController owner;

    RotationReceiver(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int newRotation = owner.getDisplay().getRotation();
        if (newRotation != owner.rotation) {
            owner.rotation = newRotation;
            owner.applyRotation();
            owner.refreshPreview();
        }
    }
}
