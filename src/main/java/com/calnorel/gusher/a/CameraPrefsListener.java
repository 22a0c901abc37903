/*
 * Forwards changes of the camera-visibility preference to its CameraController and ignores every
 * other key written to the same preferences.
 */
package com.calnorel.gusher.a;

import android.content.SharedPreferences;

import com.calnorel.gusher.AppPreferences;

class CameraPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final CameraController owner;

    CameraPrefsListener(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the camera preference matters; the mute and quality keys share the file.
        if (AppPreferences.CAMERA_VISIBLE_KEY.equals(key)) {
            // No value is passed, so the controller must reread the preference itself to learn the
            // new setting.
            owner.onCameraPreferenceChanged();
        }
    }
}
