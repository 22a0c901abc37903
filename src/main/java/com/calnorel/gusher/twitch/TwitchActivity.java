/*
 * Hosts the Twitch screen on top of AbstractBroadcastActivity and reads login state from the
 * shared TwitchStream singleton. getFragmentClass picks the sign-in or channel fragment from that
 * state. setupFragment applies the choice when the activity starts with a service attached, and
 * again when onLoggedIn or onLoggedOut arrives, each time followed by a menu rebuild. The activity
 * listens to the stream only between onStart and onStop. When the streaming service attaches, the
 * activity switches the service's platform to Twitch.
 */
package com.calnorel.gusher.twitch;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calnorel.gusher.AbstractBroadcastActivity;
import com.calnorel.gusher.ChannelListener;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;

/**
 * Shows either the Twitch sign-in page or the channel screen, following the stream's login state,
 * and fetches the channel and ingest list once signed in.
 */
public class TwitchActivity extends AbstractBroadcastActivity implements ChannelListener {

    private TwitchStream stream;

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        // Evaluated again on every setupFragment call, so signing in or out swaps the screen.
        return stream != null && stream.isLoggedIn() ?
                TwitchChannelFragment.class : TwitchAuthFragment.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which already asks for the fragment class.
        stream = TwitchStream.getOrCreate(this);
        super.onCreate(savedInstanceState);
        if (stream.isLoggedIn()) {
            // Fetches the channel and ingests only when the stored data is older than the refresh
            // interval.
            stream.refreshChannelData(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started; onStop removes it so stream callbacks don't reach a
        // stopped activity.
        stream.addListener(this);
        // The fragment is set up here only when a service is already attached.
        if (getService() != null) {
            setupFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stream.removeListener(this);
    }

    /**
     * Signed in: show the channel screen and fetch the channel and ingests now.
     */
    @Override
    public void onLoggedIn() {
        setupFragment();
        // Rebuilds the menu so onPrepareOptionsMenu shows the signed-in items.
        invalidateOptionsMenu();
        // true skips the timestamp check, so a fresh sign-in always fetches the channel and
        // ingests.
        stream.refreshChannelData(true);
    }

    /**
     * Signed out, or the token was dropped for a new sign-in: back to the sign-in page.
     */
    @Override
    public void onLoggedOut() {
        setupFragment();
        // Rebuilds the menu so the signed-in items are hidden again.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitch, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The Twitch items are visible only while signed in.
        boolean loggedIn = stream != null && stream.isLoggedIn();
        menu.findItem(R.id.ingestMenuItem).setVisible(loggedIn);
        menu.findItem(R.id.chatPreviewMenuItem).setVisible(loggedIn);
        // The check mark follows the stored preview flag, separately from the login state.
        menu.findItem(R.id.chatPreviewMenuItem).setChecked(stream != null && stream.isChatPreview());
        menu.findItem(R.id.logOutMenuItem).setVisible(loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.ingestMenuItem) {
            new IngestDialogFragment().show(getFragmentManager(), IngestDialogFragment.FRAGMENT_TAG);
        } else if (item.getItemId() == R.id.chatPreviewMenuItem) {
            // isChecked reflects the stored value set in onPrepareOptionsMenu, so inverting it
            // toggles the preview; TwitchService follows the stored value.
            stream.setChatPreview(!item.isChecked());
        } else if (item.getItemId() == R.id.logOutMenuItem) {
            // Checked again so choosing the item without a token does not wipe the preferences or
            // cookies.
            if (stream != null && stream.isLoggedIn()) {
                stream.logOut();
            }
        }
        // The super call runs for every item, whether it was handled above or not.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        super.onServiceAttached(service);
        if (service != null) {
            // Switches the shared streaming service to Twitch whenever this screen attaches to it.
            service.changePlatform(Platform.TWITCH);
        }
    }
}
