/*
 * Builds and launches an intent that brings the platform's default activity to the front. Until
 * setPlatform supplies that activity class, getIntent returns null and bringToFront does nothing.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BringToFrontHelper {
	private static final String TAG = "gsh_" + BringToFrontHelper.class.getSimpleName();

	private Class<? extends Activity> activityClass;
	private Context context;

	public BringToFrontHelper(Context context) {
		this.context = context;
	}

	public void setPlatform(Platform platform) {
		activityClass = platform.getDefaultActivity();
	}

	public Intent getIntent() {
		if (activityClass == null) return null;
		Intent result = new Intent(context, activityClass);
		// NEW_TASK lets this start from a non-activity context, and SINGLE_TOP with CLEAR_TOP
		// reuses an existing instance and closes the activities above it.
		result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return result;
	}

	public void bringToFront() {
		Intent intent = getIntent();
		if (intent == null) return;
		context.startActivity(intent);
	}
}
