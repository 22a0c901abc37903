/*
 * Reads and writes the mute flag in the app preferences under MUTE_KEY and treats a missing value
 * as not muted; apply() writes asynchronously.
 */
package com.calnorel.gusher;

import android.content.Context;

public class MuteSettings {

    public static boolean isMuted(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(AppPreferences.MUTE_KEY, false);
    }

    public static void setMuted(Context context, boolean mute) {
        AppPreferences.getPreferences(context).edit()
                .putBoolean(AppPreferences.MUTE_KEY, mute)
                .apply();
    }
}
