/*
 * Builds the launcher screen from activity_main and wires each button to a listener that holds
 * this activity. Those listeners can call back into launchActivity and startStreamingService. The
 * inherited onCreate has already started the service once before the layout is set.
 */
package com.calnorel.gusher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: one button per platform screen, and a start button for the streaming service.
 */
public class MainActivity extends StreamingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.youtubeButton).setOnClickListener(new YouTubeButtonListener(this));
        findViewById(R.id.twitchButton).setOnClickListener(new TwitchButtonListener(this));
        findViewById(R.id.hitboxButton).setOnClickListener(new HitboxButtonListener(this));
        findViewById(R.id.customButton).setOnClickListener(new CustomButtonListener(this));
        findViewById(R.id.startButton).setOnClickListener(new StartButtonListener(this));
    }

    void launchActivity(Class<? extends Activity> activityClass) {
        // A plain explicit intent with no flags, so the chosen screen is stacked above this one in
        // the same task.
        startActivity(new Intent(this, activityClass));
    }

    /**
     * Starts the service again, so it keeps running once this screen unbinds (after the
     * notification was dismissed, the service is only bound).
     */
    void startStreamingService() {
        startService(new Intent(this, StreamingService.class));
    }
}
