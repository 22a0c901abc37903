/*
 * Hosts the custom-URL streaming screen. The base broadcast activity shows CustomStreamFragment,
 * and once the streaming service attaches it is switched to the custom platform.
 */
package com.calnorel.gusher.custom;

import android.app.Fragment;
import android.view.Menu;

import com.calnorel.gusher.AbstractBroadcastActivity;
import com.calnorel.gusher.Platform;
import com.calnorel.gusher.R;
import com.calnorel.gusher.StreamingService;

public class CustomActivity extends AbstractBroadcastActivity {
    @Override
    protected Class<? extends Fragment> getFragmentClass() {
        return CustomStreamFragment.class;
    }

    @Override
    protected void onServiceAttached(StreamingService service) {
        super.onServiceAttached(service);
        // The platform switch happens only when a service is actually attached, never on null.
        if (service != null) {
            service.changePlatform(Platform.CUSTOM);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom, menu);
        return true;
    }
}
