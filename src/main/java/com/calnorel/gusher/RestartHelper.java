/*
 * Watches the streamer's state and turns it into start commands to StreamingService. Entering a
 * transitional state sends ENABLE_RESTART with the current URL, public URL and platform; leaving
 * it sends DISABLE_RESTART. handleStartCommand answers ENABLE_RESTART with START_REDELIVER_INTENT,
 * so the system can redeliver that intent after the process is killed. On such a redelivery it
 * restarts streaming from the extras. The setters must run before the first transitional state,
 * because the platform is converted with toString when the intent is built.
 */
package com.calnorel.gusher;

import android.app.Service;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class RestartHelper implements BroadcastListener {
    private static final String TAG = "gsh_RestartHelper";
    private static final String ACTION_ENABLE_RESTART = "com.calnorel.gusher.action.ENABLE_RESTART";
    private static final String ACTION_DISABLE_RESTART = "com.calnorel.gusher.action.DISABLE_RESTART";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_PUBLIC_URL = "public_url";
    private static final String EXTRA_PLATFORM = "platform";

    private final StreamingService service;
    private String streamUrl;
    /**
     * Records whether ENABLE_RESTART was sent, so each entry into or exit from the transitional
     * states sends exactly one intent.
     */
    private boolean restartEnabled;
    private Platform platform;
    private String publicUrl;
    /**
     * Start id of the latest ENABLE_RESTART. stopSelf with this id stops the service only if no
     * newer start command arrived since.
     */
    private int stickyStartId;

    public RestartHelper(StreamingService service) {
        this.service = service;

        service.getStreamer().addListener(this);
    }

    @Override
    public void onStateChanged(StreamState state) {
        if (state.isTransitional() && !restartEnabled) {
            Intent enableRestart = new Intent(ACTION_ENABLE_RESTART, null, service, StreamingService.class);
            enableRestart.putExtra(EXTRA_URL, streamUrl);
            enableRestart.putExtra(EXTRA_PUBLIC_URL, publicUrl);
            enableRestart.putExtra(EXTRA_PLATFORM, platform.toString());
            service.startService(enableRestart);
            restartEnabled = true;
        } else if (!state.isTransitional() && restartEnabled) {
            Intent disableRestart = new Intent(ACTION_DISABLE_RESTART, null, service, StreamingService.class);
            service.startService(disableRestart);
            restartEnabled = false;
        }
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
    }

    public int handleStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra(EXTRA_URL);
        String publicUrl = intent.getStringExtra(EXTRA_PUBLIC_URL);
        // Null when the intent carries no platform extra.
        Platform platform = intent.hasExtra(EXTRA_PLATFORM) ? Platform.valueOf(intent.getStringExtra(EXTRA_PLATFORM)) : null;
        switch (intent.getAction()) {
            case ACTION_ENABLE_RESTART:
                // The retry or redelivery flags mean the system re-sent this intent after the
                // service died. On the first delivery the flags lack both, and only the start id
                // is recorded.
                if ((flags & (Service.START_FLAG_RETRY | Service.START_FLAG_REDELIVERY)) != 0) {
                    Log.e(TAG, "Service restarted during streaming!");

                    Toast.makeText(service, service.getString(R.string.service_restarted_toast, service.getString(R.string.app_name)), Toast.LENGTH_LONG).show();

                    service.startStreaming(url, publicUrl, platform);
                }
                stickyStartId = startId;
                // Makes the system keep this intent and redeliver it, with its extras, if the
                // service is killed.
                return Service.START_REDELIVER_INTENT;
            case ACTION_DISABLE_RESTART:
                service.stopSelf(stickyStartId);
                return Service.START_NOT_STICKY;
            // Any other action leaves no request to restart the service.
            default:
                return Service.START_NOT_STICKY;
        }
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }

    public void setUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
