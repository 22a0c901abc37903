/*
 * Tiny system overlay window that is shown while a broadcast is in a transitional state and hidden
 * otherwise. The constructor registers it with the BroadcastControl, so each state change arrives
 * through onStateChanged. Stats updates are ignored. The window is a 16 by 16 pixel square pinned
 * to the top-left corner.
 */
package com.calnorel.gusher.a;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calnorel.gusher.R;
import com.calnorel.gusher.streaming.BroadcastControl;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;
import com.calnorel.gusher.streaming.StreamStats;

public class StreamOverlay extends AbstractScreenOverlay implements BroadcastListener {

    public StreamOverlay(Context context, BroadcastControl broadcastControl) {
        super(context);
        broadcastControl.addListener(this);
    }

    @Override
    protected View createView() {
        View view = new OverlayView(this, getContext());
        // ARGB with alpha 8 out of 255 over black, so the square is nearly invisible.
        view.setBackgroundColor(0x08000000);
        return view;
    }

    @Override
    protected WindowManager.LayoutParams createLayoutParams() {
        // Together these flags let every touch pass through and keep focus away, so the app
        // beneath stays usable.
        int flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                flags
        );
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle(getContext().getString(R.string.app_name));
        params.width = 16;
        params.height = 16;
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.windowAnimations = 0;
        return params;
    }

    @Override
    public void onStateChanged(StreamState state) {
        // The base class ignores repeated show or hide calls, so a run of transitional states adds
        // the window only once.
        if (state.isTransitional()) {
            show();
        } else {
            hide();
        }
    }

    @Override
    public void onStatsUpdated(StreamStats statistics) {

    }
}
