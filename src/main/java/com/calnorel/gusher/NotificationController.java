/*
 * Keeps a single notification with id 1 in step with a broadcast and rebuilds it whenever the
 * streamer reports a state or stats change or the mute preference changes. While the stream state
 * is transitional, the owning service is held in the foreground with that notification. Otherwise
 * it is posted as an ordinary notification, but only when the activity launcher supplies a content
 * intent. The url, public url and platform setters also trigger a rebuild, since they decide which
 * share and start or stop actions appear.
 */
package com.calnorel.gusher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class NotificationController implements SharedPreferences.OnSharedPreferenceChangeListener, BroadcastListener {
    private Service service;
    private NotificationManager notificationManager;
    private ActivityLauncher activityLauncher;
    private BroadcastControl streamer;

    /**
     * Stays null until setUrl is called, and while it is null the notification carries no start or
     * stop action.
     */
    private String url;
    private String publicUrl;
    /**
     * Tracks whether startForeground has been called, so it is called once per transitional period
     * and stopForeground is called once after that period ends.
     */
    private boolean foreground;
    private Platform platform;

    public NotificationController(Service service,
                                  BroadcastControl streamer,
                                  ActivityLauncher activityLauncher) {
        this.service = service;
        this.streamer = streamer;
        this.activityLauncher = activityLauncher;

        this.streamer.addListener(this);

        AppPreferences.getPreferences(service).registerOnSharedPreferenceChangeListener(this);

        // Posts the first notification right away, reflecting the streamer's state at
        // construction.
        updateNotification();
    }

    /**
     * Stops preference changes from rebuilding the notification; StreamingService calls this from
     * onDestroy.
     */
    public void unregister() {
        AppPreferences.getPreferences(service).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateNotification() {
        // For example, a transitional state with foreground false starts the foreground, and a
        // later stats update finds foreground true, falls through, and re-posts under the same id
        // 1, which replaces the content.
        if (streamer.getState().isTransitional() && !foreground) {
            service.startForeground(1, buildNotification());
            foreground = true;
        } else {
            // Leaving the transitional state drops the foreground and removes its notification,
            // and the notify below then posts it again as an ordinary one if a content intent
            // exists.
            if (!streamer.getState().isTransitional() && foreground) {
                service.stopForeground(true);
                foreground = false;
            }
            if (contentIntent() != null) {
                getNotificationManager().notify(1, buildNotification());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {

        Notification.Builder builder = new Notification.Builder(service)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(service.getText(R.string.app_name))
                .setContentText(contentText())
                .setContentIntent(contentIntent())
                .setUsesChronometer(true)
                .setWhen(streamer.getStartTimeMs())
                .setDeleteIntent(deleteIntent())
                .setContentInfo(contentInfo());

        if (publicUrl != null) {
            builder.addAction(R.drawable.ic_menu_share,
                    service.getString(R.string.notification_action_share),
                    AppUtils.createSharePendingIntent(publicUrl, service, platform));
        }

        // The start or stop action needs the stream url, which goes into the pending intent
        // together with the public url and platform.
        if (url != null) {
            if (streamer != null && streamer.getState().isTransitional()) {
                builder.addAction(R.drawable.ic_pause_white_24dp,
                        service.getString(R.string.notification_action_stop),
                        AppUtils.createStreamPendingIntent("com.calnorel.gusher.action.STOP", url, publicUrl, platform, service));
            } else {
                builder.addAction(R.drawable.ic_play_arrow_white_24dp,
                        service.getString(R.string.notification_action_start),
                        AppUtils.createStreamPendingIntent("com.calnorel.gusher.action.START", url, publicUrl, platform, service));
            }
        }

        // The button offers the opposite of the stored mute value.
        if (MuteSettings.isMuted(service)) {
            builder.addAction(R.drawable.ic_mic_off_white_24dp,
                    service.getString(R.string.unmute),
                    AppUtils.createActionPendingIntent("com.calnorel.gusher.action.UNMUTE", service));
        } else {
            builder.addAction(R.drawable.ic_mic_white_24dp,
                    service.getString(R.string.mute),
                    AppUtils.createActionPendingIntent("com.calnorel.gusher.action.MUTE", service));
        }

        return builder.build();
    }

    private PendingIntent contentIntent() {
        // Returns null when the launcher gives no intent; FLAG_UPDATE_CURRENT replaces the extras
        // of an existing pending intent with request code 0.
        return activityLauncher.createIntent() != null ?
                PendingIntent.getActivity(service, 0, activityLauncher.createIntent(), PendingIntent.FLAG_UPDATE_CURRENT) :
                null;
    }

    private PendingIntent deleteIntent() {
        Intent intent = new Intent("com.calnorel.gusher.action.SHUTDOWN", null, service, StreamingService.class);
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String contentInfo() {
        StreamStats stats = streamer.getStats();
        // The stats text appears only while the state is transitional and stats exist; otherwise
        // it is null and the info field stays empty.
        return stats != null && streamer.getState().isTransitional() ? stats.format(service.getResources()) : null;
    }

    private String contentText() {
        // A recorded error's name is preferred over the current state's name.
        return service.getString(streamer.getRecentError() != null ? streamer.getRecentError().getNameResId() : streamer.getState().getNameResId());
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            // Fetched on first use and cached for later calls.
            notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    @Override
    public void onStateChanged(StreamState state) {
        updateNotification();
    }

    @Override
    public void onStatsUpdated(StreamStats stats) {
        updateNotification();
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
        updateNotification();
    }

    public void setUrl(String url) {
        this.url = url;
        updateNotification();
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
        updateNotification();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference keys are ignored, because the mute value is the only preference shown
        // in the notification.
        if (AppPreferences.MUTE_KEY.equals(key)) {
            updateNotification();
        }
    }
}
