/*
 * Stores the mute flag as the boolean preference "mute", which reads as false until it is first
 * set.
 */
package com.calnorel.gusher;

import android.content.Context;

public class Mute {
	public static boolean getMute(Context context) {
		return AppPreferences.getPreferences(context).getBoolean("mute", false);
	}

	public static void setMute(Context context, boolean mute) {
		AppPreferences.getPreferences(context).edit().putBoolean("mute", mute).apply();

	}
}
