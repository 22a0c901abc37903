/*
 * Fills in the base settings fragment with the channel layout, a control panel that starts and
 * stops the broadcast, and the shared session singleton as the source of channel settings.
 */
package com.calnorel.gusher.hitbox;

import com.calnorel.gusher.ChannelSettings;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamControlFragment;
import com.calnorel.gusher.StreamSettingsFragment;

public class HitboxChannelFragment extends StreamSettingsFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_hitbox_channel;
    }

    @Override
    protected StreamControlFragment createControlFragment() {
        return new HitboxStreamControlFragment();
    }

    @Override
    protected ChannelSettings createController() {
        return HitboxSession.getInstance(getActivity());
    }

}
