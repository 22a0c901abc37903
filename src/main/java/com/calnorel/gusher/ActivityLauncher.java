/*
 * Builds and starts an intent for the activity class that a Platform supplies. setPlatform takes
 * the class once, and each later createIntent or launch call reuses it.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    private Context context;
    private Class<? extends Activity> activityClass;

    public ActivityLauncher(Context context) {
        this.context = context;
    }

    public void setPlatform(Platform platform) {
        this.activityClass = platform.getActivityClass();
    }

    /**
     * Returns null until setPlatform supplies an activity class, and launch then does nothing.
     */
    public Intent createIntent() {
        Intent intent;
        if (activityClass == null) {
            intent = null;
        } else {
            intent = new Intent(context, activityClass);
            // NEW_TASK lets a context that is not an activity start the activity. CLEAR_TOP with
            // SINGLE_TOP clears anything above an existing instance and hands it the intent
            // instead of stacking a second one.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
        }
        return intent;
    }

    public void launch() {
        Intent intent = createIntent();
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
