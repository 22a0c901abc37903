/*
 * Lists the streaming platforms, each with a label resource and the activity that broadcasts to
 * it. TWITCH alone also has a companion service, which StreamingService starts and stops while
 * that platform is selected.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.app.Service;

import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.twitch.TwitchActivity;
import com.calnorel.gusher.twitch.TwitchService;
import com.calnorel.gusher.youtube.YouTubeActivity;

public enum Platform {
    YOU_TUBE(R.string.youtube_platform, YouTubeActivity.class),
    TWITCH(R.string.twitch_platform, TwitchActivity.class, TwitchService.class),
    HITBOX(R.string.hitbox_platform, HitboxActivity.class),
    CUSTOM(R.string.custom_platform, CustomActivity.class);

    private final int labelResId;
    private final Class<? extends Activity> activityClass;
    /**
     * Null for every platform except TWITCH, and StreamingService checks for null before starting
     * or stopping it.
     */
    private final Class<? extends Service> serviceClass;

    Platform(int labelResId, Class<? extends Activity> activityClass) {
        this(labelResId, activityClass, null);
    }

    Platform(int labelResId, Class<? extends Activity> activityClass, Class<? extends Service> serviceClass) {
        this.labelResId = labelResId;
        this.activityClass = activityClass;
        this.serviceClass = serviceClass;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    public Class<? extends Service> getServiceClass() {
        return serviceClass;
    }

}
