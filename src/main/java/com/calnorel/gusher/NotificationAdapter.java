/*
 * Keeps one notification, with ID 1, in step with the broadcast manager. Every state change, stats
 * update, URL or platform change, and change to the "mute" preference calls updateNotification,
 * which rebuilds the whole notification. The service enters foreground the first time the state is
 * not READY and leaves it when the state returns to READY; other updates are posted through
 * NotificationManager. The notification's actions send start, stop, mute, unmute and share intents
 * built by Utils, and dismissing it sends a shutdown intent to StreamingService.
 */
package com.calnorel.gusher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.calnorel.gusher.streaming.BroadcastManager;
import com.calnorel.gusher.streaming.BroadcastState;
import com.calnorel.gusher.streaming.BroadcastStats;

/**
 * Broadcast observer that displays the app notification while streaming
 * and controls the notification content
 */
public class NotificationAdapter implements BroadcastManager.BroadcastObserver, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int FOREGROUND_NOTIFICATION_ID = 1;
	private Service service;
	private BroadcastManager broadcastManager;
	private String publicUrl, streamUrl;
	private NotificationManager notificationManager;
	/**
	 * True between startForeground and stopForeground; it decides whether the next update starts
	 * foreground or only reposts.
	 */
	private boolean foreground;
	private BringToFrontHelper bringToFrontHelper;
	/**
	 * Used only for the share and start/stop intents, and null until setPlatform is called.
	 */
	private Platform platform;

	public NotificationAdapter(Service service, BroadcastManager broadcastManager, BringToFrontHelper bringToFrontHelper) {
		this.service = service;
		this.broadcastManager = broadcastManager;
		this.bringToFrontHelper = bringToFrontHelper;
		broadcastManager.addObserver(this);
		Settings.getPreferences(service).registerOnSharedPreferenceChangeListener(this);
		// The first build has no URLs or platform yet, so it carries only the mute action until
		// the setters trigger rebuilds; if the state is not READY, the service enters foreground
		// right here.
		updateNotification();
	}

	/**
	 * Unregisters the preference listener that the constructor added.
	 */
	public void onDestory() {
		Settings.getPreferences(service).unregisterOnSharedPreferenceChangeListener(this);
	}

	private void updateNotification() {
		Log.e("FOREGROUND", "updateNotification: " + broadcastManager.getState());
		// Trace: starting in READY leaves foreground false and only reposts, and a later STREAMING
		// starts foreground. Further updates take the else branch. Returning to READY calls
		// stopForeground(true), which removes the notification, and the same pass then posts it
		// again as an ordinary notification when an open-app intent exists.
		if (!foreground && broadcastManager.getState() != BroadcastState.READY) {
			Log.e("FOREGROUND", "startForeground");
			service.startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification());
			foreground = true;
		} else {
			if (broadcastManager.getState() == BroadcastState.READY) {
				if (foreground) {
					service.stopForeground(true);
					foreground = false;
				}
			}
			// Without an activity class from BringToFrontHelper there is no content intent, so
			// nothing is posted outside foreground.
			if (getPendingIntent() != null) {
				getNotificationManager().notify(FOREGROUND_NOTIFICATION_ID, buildNotification());
			}
		}
	}

	private Notification buildNotification() {
		Notification.Builder builder = new Notification.Builder(service)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(service.getText(R.string.app_name))
				.setContentText(formatContentText())
				.setContentIntent(getPendingIntent())
				.setUsesChronometer(true)
				.setWhen(broadcastManager.getStreamingTimestamp())
				.setDeleteIntent(getDeletePendingIntent())
				.setContentInfo(formatContentInfo());
		// The share action appears only once a public URL is known.
		if (publicUrl != null) {
			builder.addAction(R.drawable.ic_menu_share, service.getString(R.string.notification_action_share), Utils.getSharePendingIntent(publicUrl, service, platform));
		}
		if (streamUrl != null) {
			// Active states get a stop action and all other states a start action; both carry the
			// two URLs and the platform.
			if (broadcastManager != null && broadcastManager.getState().isActive()) {
				builder.addAction(R.drawable.ic_pause_white_24dp, service.getString(R.string.notification_action_stop), Utils.getStartStopPendingIntent("com.calnorel.gusher.action.STOP", streamUrl, publicUrl, platform, service));
			} else {
				builder.addAction(R.drawable.ic_play_arrow_white_24dp, service.getString(R.string.notification_action_start), Utils.getStartStopPendingIntent("com.calnorel.gusher.action.START", streamUrl, publicUrl, platform, service));
			}
		}
		// The action offers the opposite of the stored flag: muted offers unmute, unmuted offers
		// mute.
		if (Mute.getMute(service)) {
			builder.addAction(R.drawable.ic_mic_off_white_24dp, service.getString(R.string.unmute), Utils.getSimpleServicePendingIntent("com.calnorel.gusher.action.UNMUTE", service));
		} else {
			builder.addAction(R.drawable.ic_mic_white_24dp, service.getString(R.string.mute), Utils.getSimpleServicePendingIntent("com.calnorel.gusher.action.MUTE", service));
		}
		String channelId = "gusher";
		// The channel is created on each build with low importance and private lock-screen
		// visibility, and its ID is then set on the builder.
		channelId = createNotificationChannel(channelId, "Gusher notifinication");
		builder.setChannelId(channelId);
		return builder.build();
	}

	private String createNotificationChannel(String channelId, String channelName) {
		NotificationChannel chan = new NotificationChannel(channelId,
				channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager service1 = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		service1.createNotificationChannel(chan);
		return channelId;
	}

	private PendingIntent getPendingIntent() {
		PendingIntent result = null;
		if (bringToFrontHelper.getIntent() != null) {
			// FLAG_UPDATE_CURRENT keeps a single request-code-0 intent and refreshes its extras;
			// newer Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
			result = PendingIntent.getActivity(service, 0, bringToFrontHelper.getIntent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return result;
	}

	private PendingIntent getDeletePendingIntent() {
		// Fires when the user dismisses the notification and delivers the SHUTDOWN action to
		// StreamingService.
		Intent restartService = new Intent("com.calnorel.gusher.action.SHUTDOWN", null, service, StreamingService.class);
		return PendingIntent.getService(service, 0, restartService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private String formatContentInfo() {
		BroadcastStats lastStats = broadcastManager.getLastStats();
		// Stats appear only while the state is active; otherwise the content info is cleared.
		if (lastStats != null && broadcastManager.getState().isActive()) {
			return lastStats.format(service.getResources());
		}
		return null;
	}

	private String formatContentText() {
		// A recent error's name, when present, replaces the current state's name.
		return service.getString(broadcastManager.getRecentErrorState() != null ? broadcastManager.getRecentErrorState().getNameRes() : broadcastManager.getState().getNameRes());
	}

	private NotificationManager getNotificationManager() {
		// Looked up once and then cached.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	@Override
	public void onStateChange(BroadcastState newState) {
		updateNotification();
	}

	@Override
	public void onStats(BroadcastStats broadcastStats) {
		updateNotification();
	}

	public void setPublicUrl(String publicUrl) {
		this.publicUrl = publicUrl;
		updateNotification();
	}

	public void setStreamUrl(String streamingUrl) {
		this.streamUrl = streamingUrl;
		updateNotification();
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
		updateNotification();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the key that Mute writes triggers a rebuild, so the mute action's label follows the
		// preference.
		if ("mute".equals(key)) {
			updateNotification();
		}
	}

}
