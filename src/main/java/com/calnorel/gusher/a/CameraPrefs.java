/*
 * Static helpers that read and write the camera-visible flag in the app preferences. The flag
 * defaults to false when unset. Writes use apply, so they are asynchronous. toggle reads the
 * current value, then writes its inverse.
 */
package com.calnorel.gusher.a;

import android.content.Context;

import com.calnorel.gusher.AppPreferences;

public class CameraPrefs {

    public static boolean isCameraVisible(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(AppPreferences.CAMERA_VISIBLE_KEY, false);
    }

    public static void setCameraVisible(Context context, boolean enabled) {
        AppPreferences.getPreferences(context).edit().putBoolean(AppPreferences.CAMERA_VISIBLE_KEY, enabled).apply();
    }

    public static void toggleCameraVisible(Context context) {
        setCameraVisible(context, !isCameraVisible(context));
    }
}
