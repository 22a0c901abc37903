/*
 * Keeps at most one TwitchChat running, in line with the stored preview flag and the login state.
 * onCreate registers for TwitchStream's preference changes and calls updateChat. Each relevant key
 * change calls updateChat again, which starts or stops the chat as needed. Each chat gets its own
 * ChatStopListener, and onChatStopped forgets the chat only when the reporting listener is the
 * current one. onDestroy unregisters the listener and stops any chat still running.
 */
package com.calnorel.gusher.twitch;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

/**
 * Companion service that StreamingService starts while Twitch is the platform. While chat preview
 * is on and a user is signed in, it runs a TwitchChat on the user's channel; turning the preview
 * off, signing out or destroying the service stops it.
 */
public class TwitchService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "gsh_TwitchService";

    private TwitchStream stream;
    private TwitchChat chat;
    private ChatStopListener chatStopListener;

    @Override
    public void onCreate() {
        super.onCreate();
        stream = TwitchStream.getOrCreate(this);
        // The service keeps the reference that the preferences hold only weakly.
        stream.addPreferenceListener(this);
        updateChat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system if the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying");
        super.onDestroy();
        stream.removePreferenceListener(this);
        stopChat();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service only runs while started.
        return null;
    }

    /**
     * Only the preview switch, the token and the login name decide the chat; a null key means the
     * preferences were cleared on log out.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null || TwitchStream.CHAT_PREVIEW.equals(key)
                || TwitchStream.ACCESS_TOKEN.equals(key) || "name".equals(key)) {
            updateChat();
        }
    }

    private void updateChat() {
        // A token alone is not enough: the chat also waits until updateChannel has stored the
        // channel name.
        boolean wanted = stream.isChatPreview() && stream.isLoggedIn() && stream.getName() != null;
        // The chat == null check stops repeated preference events from opening a second chat.
        if (wanted && chat == null) {
            Log.i(TAG, "Starting chat preview for " + stream.getName());
            chatStopListener = new ChatStopListener(this);
            chat = new TwitchChat(this, stream.getAccessToken(), stream.getName(), chatStopListener);
        } else if (!wanted && chat != null) {
            stopChat();
        }
    }

    private void stopChat() {
        if (chat != null) {
            chat.stop();
            // Clearing the listener as well makes a late onChatStop from this chat fail the
            // identity check in onChatStopped.
            chat = null;
            chatStopListener = null;
        }
    }

    /**
     * A chat that ended by itself is forgotten, so the next switch or sign-in starts a new one. A
     * chat already replaced or stopped is ignored.
     */
    void onChatStopped(ChatStopListener listener) {
        if (listener == chatStopListener) {
            chat = null;
            chatStopListener = null;
        }
    }
}
