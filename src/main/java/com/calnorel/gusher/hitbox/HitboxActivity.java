/*
 * Switches between a login form and a channel screen depending on whether the session holds an
 * auth token. The activity listens to the session, so logging in or out swaps the fragment and
 * refreshes the menu. On creation, and again on each login, it starts background tasks that fetch
 * the stream key and live media details. Those tasks call back here for a "null" key, a rejected
 * login or a network failure. An attached streaming service is switched to the HITBOX platform.
 */
package com.calnorel.gusher.hitbox;

import android.app.Fragment;
import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calnorel.gusher.AppUtils;
import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.AbstractBroadcastActivity;
import com.calnorel.gusher.ChannelListener;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.hitbox.api.HitboxKeyTask;
import com.calnorel.gusher.hitbox.api.LiveMediaTask;

public class HitboxActivity extends AbstractBroadcastActivity implements ChannelListener {

    private final String logTag = "gsh_HitboxActivity";
    private HitboxSession session;

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        // While session is still null, this falls back to the login form.
        return session != null && session.isLoggedIn() ?
                HitboxChannelFragment.class : HitboxAuthFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session is fetched before super.onCreate, so getFragmentClass already sees it if the
        // base class asks during its setup.
        session = HitboxSession.getInstance(this);
        super.onCreate(savedInstanceState);
        if (session.isLoggedIn()) {
            new HitboxKeyTask(session, this).execute();
            new LiveMediaTask(session, this).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with removal in onStop, so login changes reach this activity only
        // while it is started.
        session.addListener(this);
        // Re-chooses the fragment for a login state that may have changed while no listener was
        // registered; it runs only once a service is attached.
        if (getService() != null) {
            setupFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        session.removeListener(this);
    }

    /**
     * Logged in: rebuild the screen and menu, then fetch the key and media data again.
     */
    @Override
    public void onLoggedIn() {
        setupFragment();
        invalidateOptionsMenu();
        new HitboxKeyTask(session, this).execute();
        new LiveMediaTask(session, this).execute();
    }

    @Override
    public void onLoggedOut() {
        setupFragment();
        invalidateOptionsMenu();
    }

    /**
     * Called by the key task when the key comes back as the text "null". Logging out clears the
     * token and notifies session listeners, then a dialog explains what happened.
     */
    public void handleNullStreamKey() {
        Log.d(logTag, "handleNullStreamKey");
        session.logout();
        showMessageDialog(R.string.hitbox_null_key_title, R.string.hitbox_null_key_msg);
        Analytics.sendScreenView(this, "Hitbox: null stream key");
    }

    /**
     * Request tasks call this from their background thread, so the toast is posted to the UI
     * thread.
     */
    public void onAuthFailed() {
        runOnUiThread(new HitboxAuthErrorToast(this));
    }

    public void onNetworkError() {
        runOnUiThread(new HitboxNetworkErrorToast(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hitbox, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (session != null) {
            // The log-out item is visible only while a token is stored.
            menu.findItem(R.id.logOutMenuItem).setVisible(session.isLoggedIn());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Choosing log-out while already logged out does nothing.
        if (item.getItemId() == R.id.logOutMenuItem) {
            if (session != null && session.isLoggedIn()) {
                session.logout();
            }
        } else if (item.getItemId() == R.id.shareMenuItem) {
            // Shares the channel URL that the live media task stored. A cancelled pending intent
            // is silently ignored.
            PendingIntent shareIntent = AppUtils.createSharePendingIntent(session.getUrl(),
                    this, Platform.HITBOX);
            try {
                shareIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        super.onServiceAttached(service);
        if (service != null) {
            service.changePlatform(Platform.HITBOX);
        }
    }
}
