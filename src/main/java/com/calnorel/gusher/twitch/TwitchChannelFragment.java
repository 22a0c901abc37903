/*
 * Twitch version of the stream settings screen: it plugs the shared TwitchStream model, the Twitch
 * stream control fragment and the Twitch layout into StreamSettingsFragment.
 */
package com.calnorel.gusher.twitch;

import android.content.SharedPreferences;

import com.calnorel.gusher.ChannelSettings;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamControlFragment;
import com.calnorel.gusher.StreamSettingsFragment;

public class TwitchChannelFragment extends StreamSettingsFragment {

    @Override
    protected ChannelSettings createController() {
        return TwitchStream.getOrCreate(getActivity());
    }

    @Override
    protected StreamControlFragment createControlFragment() {
        return new TwitchStreamControlFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_twitch_channel;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // The base class handles the preference first; a change to the ingest URL key also
        // refreshes the stream control fragment.
        if (TwitchStream.INGEST_URL.equals(key)) {
            updateStreamControlFragment();
        }
    }
}
