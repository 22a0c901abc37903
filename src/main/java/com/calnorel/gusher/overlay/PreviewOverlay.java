/*
 * Keeps a camera-preview overlay window on screen exactly while CameraController reports the
 * camera open. The constructor registers a PreviewCameraListener, which calls onCameraChanged on
 * every camera event. show and hide come from AbstractScreenOverlay, which builds the window from
 * createView and createLayoutParams. The SurfaceView's callback passes its surface to
 * CameraController, so the camera can draw into the window. release must be called to unregister
 * the listener; until then, camera events keep showing and hiding the window.
 */
package com.calnorel.gusher.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.calnorel.gusher.R;
import com.calnorel.gusher.a.AbstractScreenOverlay;
import com.calnorel.gusher.a.CameraController;
import com.calnorel.gusher.a.CameraListener;
import com.calnorel.gusher.streaming.BroadcastControl;

/**
 * Shows the camera preview in a small overlay window in the bottom-right corner for as long as
 * CameraController holds the camera open, so the screen capture records it with the screen.
 */
public class PreviewOverlay extends AbstractScreenOverlay {

    /**
     * Kept in a field so release can remove the same instance that was passed to addListener.
     */
    private final CameraListener cameraListener = new PreviewCameraListener(this);

    /**
     * The stream does not change the preview: the camera preference and the premium state decide
     * when the camera is open.
     */
    public PreviewOverlay(Context context, BroadcastControl broadcastControl) {
        super(context);
        CameraController.addListener(cameraListener);
        // Applies the current state at once, because the camera may already be open before any
        // event arrives.
        onCameraChanged();
    }

    void onCameraChanged() {
        if (CameraController.isCameraOpen()) {
            show();
        } else {
            hide();
        }
    }

    @Override
    protected View createView() {
        SurfaceView view = new SurfaceView(getContext());
        // The callback holds no reference to this overlay and reports the surface straight to
        // CameraController.
        view.getHolder().addCallback(new PreviewSurfaceCallback());
        return view;
    }

    @Override
    protected WindowManager.LayoutParams createLayoutParams() {
        // Not touchable or focusable, so input passes through to the apps beneath.
        int flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A system overlay window type, so the preview sits above other apps' windows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, flags);
        params.format = PixelFormat.TRANSLUCENT;
        params.setTitle(getContext().getString(R.string.app_name));
        // A third of the display's shorter side wide, in 3:4 portrait.
        Display display = getDisplay();
        // Example: on a 1080x1920 display the shorter side is 1080, so the window is 360 wide and
        // 360 * 4 / 3 = 480 high.
        int shorterSide = Math.min(display.getWidth(), display.getHeight());
        params.width = shorterSide / 3;
        params.height = params.width * 4 / 3;
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // 0 means no window animation when the overlay is shown or hidden.
        params.windowAnimations = 0;
        return params;
    }

    @Override
    public void release() {
        // Removed before hiding, so no later camera event can show the window again.
        CameraController.removeListener(cameraListener);
        hide();
    }
}
