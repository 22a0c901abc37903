/*
 * Keeps every setting in one private SharedPreferences file and names the keys stored in it, so
 * all callers read and write the same entries.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * All settings share this one private preferences file.
     */
    private static final String SETTINGS_PREFERENCE = "settings";
    /**
     * The quality entry holds a VideoQuality constant name, which VideoQuality.load reads back
     * with valueOf.
     */
    public static final String QUALITY_KEY = "quality";
    public static final String CAMERA_VISIBLE_KEY = "camera_visible";
    public static final String MUTE_KEY = "mute";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
    }

}
