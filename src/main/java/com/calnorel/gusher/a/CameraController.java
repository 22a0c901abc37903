/*
 * The constructor starts the camera thread and registers for configuration-change broadcasts,
 * preference changes and its own camera events. It also hands a PremiumCheckListener to the
 * billing inventory. updateCamera compares the wanted state with the current one: an open goes to
 * the camera thread and comes back through attachHardwareCamera, and a release is posted to the
 * controller's thread. Static fields carry the open camera, the preview surface and the listener
 * list, shared by every instance. Call release once, because unregisterReceiver throws for a
 * receiver that is no longer registered.
 */
package com.calnorel.gusher.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.calnorel.gusher.AppPreferences;
import com.calnorel.gusher.BillingHelper;

import org.b.a.a.bg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the hardware camera open while the user is premium and the camera preference is on, and
 * runs its preview on the surface that PreviewOverlay offers. Camera.open runs on a camera thread;
 * everything else runs on the thread that created the controller.
 */
public class CameraController {
    private static final String TAG = "gsh_CameraController";
    /**
     * The preview size chosen is the narrowest one at least this wide, or else the widest.
     */
    private static final int PREVIEW_MIN_WIDTH = 320;

    // Shared with PreviewOverlay, which the service creates apart from the controller.
    private static final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set on attach and cleared on release; since it is static, isCameraOpen reports a camera
     * opened by any instance.
     */
    private static Camera openCamera;
    /**
     * Written through setPreviewHolder and read by restartPreview; null means there is no surface,
     * so the preview is stopped and not restarted.
     */
    private static SurfaceHolder previewHolder;

    private final Context context;
    /**
     * The controller's thread; ReleaseTask, CameraAttachTask and PreviewRestartTask are posted
     * here.
     */
    private final Handler handler;
    private final HandlerThread cameraThread;
    /**
     * Runs DeferredIndexTask and CleanupTask one at a time, in posting order, on cameraThread.
     */
    private final Handler cameraHandler;
    private final CameraListener cameraCallback = new CameraCallback(this);
    private final BroadcastReceiver rotationReceiver = new RotationReceiver(this);
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new CameraPrefsListener(this);
    private final org.b.a.a.ak billing;
    private final bg inventory;

    /**
     * Non-null from a wanted attach until releaseCamera clears it.
     */
    Camera selectedCamera;
    /**
     * The display rotation read at construction; applyRotation multiplies it by 90.
     */
    int rotation;
    /**
     * Set on the camera thread when Camera.open succeeds, and read by applyRotation on the
     * controller's thread.
     */
    private int cameraIndex;
    private boolean premium;
    /**
     * True from posting an open until attachHardwareCamera runs, so repeated updateCamera calls
     * queue only one open.
     */
    private boolean opening;
    /**
     * Once true, isCameraWanted is false for good, so every later attach releases its camera at
     * once.
     */
    private boolean released;

    public CameraController(Context context) {
        this.context = context;
        // Created on the constructing thread, which must have a Looper.
        handler = new Handler();
        cameraThread = new HandlerThread("gsh_camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // From here on, configuration-change broadcasts go to rotationReceiver.
        rotation = getDisplay().getRotation();
        context.registerReceiver(rotationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        // The static list holds this controller's callback until release removes it.
        addListener(cameraCallback);
        AppPreferences.getPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
        billing = org.b.a.a.ak.a(context, BillingHelper.getClient(context), BillingHelper.skuConfig);
        billing.d();
        // Premium starts false; the camera opens once the inventory shows an active subscription.
        inventory = billing.e();
        inventory.a(new PremiumCheckListener(this));
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while notifyListeners iterates.
     * Adding the same listener twice makes it notified twice.
     */
    public static void addListener(CameraListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(CameraListener listener) {
        listeners.remove(listener);
    }

    public static boolean isCameraOpen() {
        return openCamera != null;
    }

    /**
     * The surface the preview is drawn on, or null when it went away.
     */
    public static void setPreviewHolder(SurfaceHolder holder) {
        previewHolder = holder;
        // Listeners are notified on every change, including a change to null.
        notifyListeners();
    }

    private static void notifyListeners() {
        // Runs on the caller's thread and notifies listeners in the order they were registered.
        for (CameraListener listener : listeners) {
            listener.onEvent();
        }
    }

    Display getDisplay() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * A false value makes updateCamera post a release of any attached camera.
     */
    void onPremiumChecked(boolean premium) {
        this.premium = premium;
        updateCamera();
    }

    void onCameraPreferenceChanged() {
        // Turning the preference on re-checks premium before any open; turning it off goes
        // straight to updateCamera, which posts the release.
        if (CameraPrefs.isCameraVisible(context)) {
            // A subscription may have been bought since the last check, so premium is checked again.
            inventory.b();
            inventory.a(new PremiumCheckListener(this));
        } else {
            updateCamera();
        }
    }

    private boolean isCameraWanted() {
        // All three must hold: a premium user with the preference off gets false, and so does any
        // controller after release.
        return !released && premium && CameraPrefs.isCameraVisible(context);
    }

    private void updateCamera() {
        if (isCameraWanted()) {
            // Nothing to do when a camera is already attached or an open is pending.
            if (selectedCamera == null && !opening) {
                int index = chooseCameraIndex();
                // chooseCameraIndex returns -1 only when the device reports no cameras.
                if (index < 0) {
                    Log.e(TAG, "No camera");
                } else {
                    opening = true;
                    cameraHandler.post(new DeferredIndexTask(this, index));
                }
            }
        } else if (selectedCamera != null) {
            // The release is posted, not done inline, and releaseCamera checks the wanted state
            // again when it runs.
            handler.post(new ReleaseTask(this));
        }
    }

    /**
     * The front camera when there is one, else the first; -1 when there is none.
     */
    private int chooseCameraIndex() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Example: back camera 0 and front camera 1 give 1; a single back camera gives 0.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Runs on the camera thread; the camera (null when it could not be opened) is handed back to
     * the controller's thread.
     */
    void activateHwCameraByIndex(int index) {
        Camera camera = null;
        try {
            // cameraIndex is set only on success, so a failed open leaves the previous index in
            // place.
            camera = Camera.open(index);
            cameraIndex = index;
        } catch (RuntimeException e) {
            Log.e(TAG, "Error opening camera " + index, e);
        }
        // Posted even when the open failed, so attachHardwareCamera clears opening in both cases.
        handler.post(new CameraAttachTask(this, camera));
    }

    void attachHardwareCamera(Camera camera) {
        opening = false;
        if (camera == null) {
            return;
        }
        // The preference may have been turned off, or the service stopped, while it was opening.
        if (!isCameraWanted()) {
            camera.release();
            return;
        }
        selectedCamera = camera;
        // Both the instance field and the static field now point at this camera, and isCameraOpen
        // reports true.
        openCamera = camera;
        // Size and rotation are set before notifyListeners, so listeners are told of a camera that
        // is already configured.
        choosePreviewSize(camera);
        applyRotation();
        notifyListeners();
    }

    private void choosePreviewSize(Camera camera) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
            if (supported == null || supported.isEmpty()) {
                return;
            }
            List<Camera.Size> sizes = new ArrayList<>(supported);
            // The copy is sorted in SizeComparator's order, leaving the list the camera returned
            // untouched.
            Collections.sort(sizes, new SizeComparator(this));
            // The fallback is the last size in that order; the loop then takes the first size at
            // least 320 wide. Example: widths 176, 320 and 640 in that order give 320, while 176
            // and 240 give 240.
            Camera.Size chosen = sizes.get(sizes.size() - 1);
            for (Camera.Size size : sizes) {
                if (size.width >= PREVIEW_MIN_WIDTH) {
                    chosen = size;
                    break;
                }
            }
            parameters.setPreviewSize(chosen.width, chosen.height);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error setting the preview size", e);
        }
    }

    /**
     * Turns the preview to match the display rotation (mirrored for a front camera).
     */
    void applyRotation() {
        if (selectedCamera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads the info for the index that was actually opened.
        Camera.getCameraInfo(cameraIndex, info);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
        int degrees = rotation * 90;
        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor 270 at rotation 1 gives (360 - 360 % 360) % 360 = 0; at
            // rotation 0 it gives 90.
            orientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back camera example: sensor 90 at rotation 1 gives (90 - 90 + 360) % 360 = 0; at
            // rotation 0 it gives 90. Adding 360 keeps the value non-negative.
            orientation = (info.orientation - degrees + 360) % 360;
        }
        try {
            selectedCamera.setDisplayOrientation(orientation);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error rotating the preview", e);
        }
    }

    void refreshPreview() {
        // Handler.post may be called from any thread; the restart itself runs on the controller's
        // thread.
        handler.post(new PreviewRestartTask(this));
    }

    /**
     * Stops the preview and starts it again on the current surface, if there is one. Does nothing
     * for a camera that is no longer the selected one.
     */
    void restartPreview(Camera camera) {
        // A task queued before a release finds a null or different selectedCamera and stops here.
        if (camera == null || camera != selectedCamera) {
            return;
        }
        try {
            camera.stopPreview();
            // Without a surface the preview stays stopped until a new holder arrives.
            if (previewHolder != null) {
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error restarting the preview", e);
        }
    }

    /**
     * The preview follows the surface at once, because a surface about to be destroyed must be let
     * go before the callback returns.
     */
    void handleCameraEvent() {
        restartPreview(selectedCamera);
    }

    /**
     * Lets go of the camera, unless it is wanted again by now.
     */
    void releaseCamera() {
        Camera camera = selectedCamera;
        if (camera == null || isCameraWanted()) {
            return;
        }
        selectedCamera = null;
        // The static field is cleared only while it still points at this camera, so another
        // instance's camera stays reported.
        if (openCamera == camera) {
            openCamera = null;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "Error stopping the preview", e);
        }
        // Released even when stopPreview failed.
        camera.release();
        // Listeners hear of the release after the camera is gone, when isCameraOpen already
        // reports false.
        notifyListeners();
    }

    /**
     * Runs on the camera thread after any open still queued there, then ends the thread.
     */
    void cleanup() {
        // After quit, any task posted to cameraHandler is dropped.
        cameraThread.quit();
    }

    public void release() {
        // Set first, so isCameraWanted is false for releaseCamera below and for any attach still
        // pending.
        released = true;
        context.unregisterReceiver(rotationReceiver);
        AppPreferences.getPreferences(context).unregisterOnSharedPreferenceChangeListener(prefsListener);
        removeListener(cameraCallback);
        billing.a();
        // Runs inline on the calling thread, unlike the posted release in updateCamera.
        releaseCamera();
        // A camera opened by a queued open is released when it is attached, as it is not wanted.
        cameraHandler.post(new CleanupTask(this));
    }
}
