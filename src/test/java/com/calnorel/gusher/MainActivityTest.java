/*
 * Clicks each platform button on MainActivity in turn, checks that the matching screen is started,
 * and builds that screen from the started intent to check it does not finish itself during setup.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.content.Intent;

import com.calnorel.gusher.custom.CustomActivity;
import com.calnorel.gusher.hitbox.HitboxActivity;
import com.calnorel.gusher.twitch.TwitchActivity;
import com.calnorel.gusher.youtube.YouTubeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachPlatformButtonOpensItsScreen() {
        StreamingService service = TestHost.bindStreamingService();
        // The two arrays pair up by index, so a button and its expected screen must sit at the
        // same position.
        int[] buttons = {R.id.youtubeButton, R.id.twitchButton, R.id.hitboxButton, R.id.customButton};
        Class<?>[] screens = {YouTubeActivity.class, TwitchActivity.class, HitboxActivity.class, CustomActivity.class};
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // asSubclass lets the Class<?> entry go to buildActivity, and the screen's simple name
            // labels which one failed.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
        // The service's camera hooks are static: a service left running would outlive the test.
        service.onDestroy();
    }
}
