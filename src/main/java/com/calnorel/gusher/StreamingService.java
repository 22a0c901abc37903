/*
 * Hosts the broadcast outside any activity, and bound clients reach it through ServiceBinder.
 * onCreate builds the streamer and the helpers that watch it: the prompt scheduler, toasts,
 * notification, camera, overlays and restart helper. Start intents carry an action plus optional
 * url, public_url and platform extras, and onStartCommand maps each action to starting, stopping,
 * shutting down, restart handling or muting. The url, public url and platform are pushed to the
 * notification controller and the restart helper. Changing platform stops a running stream and
 * swaps the platform's companion service, and onDestroy releases the stored helpers and stops that
 * service.
 */
package com.calnorel.gusher;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.calnorel.gusher.a.CameraController;
import com.calnorel.gusher.a.Overlay;
import com.calnorel.gusher.overlay.PreviewOverlay;
import com.calnorel.gusher.a.StreamOverlay;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.BroadcastManager;

public class StreamingService extends Service {
    private String logTag = "gsh_StreamingService";

    private BroadcastControl streamer;
    private ActivityLauncher activityLauncher;
    private NotificationController notificationController;
    private RestartHelper restartController;
    private SubscriptionPromptScheduler subscriptionPromptScheduler;
    private Overlay previewOverlay;
    private CameraController cameraController;
    private Platform platform;

    private IBinder binder = new ServiceBinder(this);

    public BroadcastControl getStreamer() {
        return streamer;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "Creating");
        super.onCreate();
        // The streamer is created first because every helper below receives it.
        streamer = new BroadcastManager(this);
        activityLauncher = new ActivityLauncher(this);
        subscriptionPromptScheduler = new SubscriptionPromptScheduler(this, streamer);
        // The toast notifier and the stream overlay are not stored; this service keeps no
        // reference to them.
        new StateToastNotifier(this, activityLauncher, streamer);
        // Constructing the notification controller already posts its notification.
        notificationController = new NotificationController(this, streamer, activityLauncher);
        cameraController = new CameraController(this);
        new StreamOverlay(this, streamer);
        previewOverlay = new PreviewOverlay(this, streamer);
        restartController = new RestartHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing and returns START_NOT_STICKY.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String url = intent.getStringExtra("url");
        String publicUrl = intent.getStringExtra("public_url");
        Platform activityPlatform = null;
        if (intent.hasExtra("platform")) {
            // valueOf expects an exact enum constant name such as "TWITCH" and throws
            // IllegalArgumentException for any other string.
            activityPlatform = Platform.valueOf(intent.getStringExtra("platform"));
        }

        switch (intent.getAction()) {
            case "com.calnorel.gusher.action.START":
                startStreaming(url, publicUrl, activityPlatform);
                return START_NOT_STICKY;
            case "com.calnorel.gusher.action.STOP":
                // The platform is updated before the stop, so the helpers carry the intent's
                // platform.
                changePlatform(activityPlatform);
                streamer.stop();
                break;
            case "com.calnorel.gusher.action.SHUTDOWN":
                stopSelf();
                return START_NOT_STICKY;
            case "com.calnorel.gusher.action.ENABLE_RESTART":
            case "com.calnorel.gusher.action.DISABLE_RESTART":
                // Both restart actions are handed over with the original intent, and the helper's
                // return value is returned unchanged.
                return restartController.handleStartCommand(intent, flags, startId);
            case "com.calnorel.gusher.action.MUTE":
                // Only the preference is written here; NotificationController hears the change
                // through its preference listener and swaps the mute action.
                MuteSettings.setMuted(this, true);
                break;
            case "com.calnorel.gusher.action.UNMUTE":
                MuteSettings.setMuted(this, false);
                break;
        }
        return START_NOT_STICKY;
    }

    public void startStreaming(String url, String publicUrl, Platform activityPlatform) {
        // The url and public url are set before the platform change, each setter rebuilds the
        // notification, and the stream starts last.
        setUrl(url);
        setPublicUrl(publicUrl);
        changePlatform(activityPlatform);
        streamer.start(url);
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "Destroying");
        super.onDestroy();
        streamer.release();
        subscriptionPromptScheduler.release();
        cameraController.release();
        previewOverlay.release();
        notificationController.unregister();
        stopPlatformService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setPublicUrl(String url) {
        notificationController.setPublicUrl(url);
        restartController.setPublicUrl(url);
    }

    public void setUrl(String url) {
        notificationController.setUrl(url);
        restartController.setUrl(url);
    }

    public void changePlatform(Platform activityPlatform) {
        // Nothing happens when the platform is unchanged; for example, a START for the platform
        // already selected skips the stop, the toast and the service swap.
        if (activityPlatform != platform) {
            if (streamer.getState().isTransitional()) {
                streamer.stop();
                // The toast names the platform being left, since platform still holds the old
                // value at this point.
                Toast.makeText(this,
                        getString(R.string.stopped_on_platform_change_toast, getString(platform.getLabelResId())),
                        Toast.LENGTH_SHORT).show();
            }
            // The old companion service is stopped while platform still refers to it, and only
            // then is the new one started; for example, switching from TWITCH to HITBOX stops
            // TwitchService and starts nothing.
            stopPlatformService();
            platform = activityPlatform;
            startPlatformService();
            Analytics.setPlatformName(activityPlatform);
            activityLauncher.setPlatform(activityPlatform);
            notificationController.setPlatform(activityPlatform);
            restartController.setPlatform(activityPlatform);
        }
    }

    private void stopPlatformService() {
        if (platform != null && platform.getServiceClass() != null) {
            stopService(new Intent(this, platform.getServiceClass()));
        }
    }

    private void startPlatformService() {
        if (platform != null && platform.getServiceClass() != null) {
            startService(new Intent(this, platform.getServiceClass()));
        }
    }

    /**
     * Handed to bound clients, which reach the service through getService.
     */
    public static class ServiceBinder extends Binder {
        private final StreamingService service;

        ServiceBinder(StreamingService service) {
            this.service = service;
        }

        public StreamingService getService() {
            return service;
        }
    }
}
