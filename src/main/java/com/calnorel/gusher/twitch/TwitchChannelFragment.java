package com.calnorel.gusher.twitch;

import android.content.SharedPreferences;

import com.calnorel.gusher.AbstractChannelFragment;
import com.calnorel.gusher.AbstractModel;
import com.calnorel.gusher.AbstractStreamControlFragment;
import com.calnorel.gusher.R;

public class TwitchChannelFragment extends AbstractChannelFragment {

    @Override
    protected AbstractModel getModel() {
        return TwitchModel.getOrCreate(getActivity());
    }

    @Override
    protected AbstractStreamControlFragment getStreamControlFragment() {
        return new TwitchStreamControlFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_twitch_channel;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The stream URL is built from the ingest URL, so a change of ingest must refresh the
        // stream control.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (TwitchModel.INGEST_URL.equals(key)) {
            updateStreamControlFragment();
        }
    }
}
