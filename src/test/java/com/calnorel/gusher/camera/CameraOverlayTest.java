/*
 * Robolectric tests of the streaming service's two overlay windows: a camera preview and a small
 * view shown while a stream runs. The tests drive the service through camera preferences and
 * streamer state callbacks. They then look for the expected view among those the shadow window
 * manager holds. The camera opens on another thread, so waitForCamera polls while running the main
 * looper. The service field is shared with tearDown, which destroys whatever service is still
 * live.
 */
package com.calnorel.gusher.camera;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.calnorel.gusher.Platform;
import com.calnorel.gusher.StreamingService;
import com.calnorel.gusher.a.CameraController;
import com.calnorel.gusher.a.CameraPrefs;
import com.calnorel.gusher.streaming.BroadcastListener;
import com.calnorel.gusher.streaming.StreamState;

import org.b.a.a.f;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraOverlayTest {
    /**
     * window compares exact class names, so only a plain SurfaceView matches this, not a subclass.
     */
    private static final String PREVIEW = SurfaceView.class.getName();
    /**
     * Held as a class-name string because window matches on getClass().getName().
     */
    private static final String STREAM = "com.calnorel.gusher.a.OverlayView";
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamingService service;

    @After
    public void tearDown() {
        // Purchases are cleared so that every test starts unpaid.
        f.clearTestPurchases();
        // The camera test destroys its own service and nulls this field, so onDestroy never runs
        // twice.
        if (service != null) {
            service.onDestroy();
        }
    }

    private static void idle() {
        // This runs only main-looper tasks that are already posted and does not wait for other
        // threads, which is why the waits below also sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The overlay window whose view is of the class, or null.
    private View window(String viewClass) {
        // The first view whose class matches is returned, in the order the shadow window manager
        // lists them.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.getClass().getName().equals(viewClass)) {
                return view;
            }
        }
        return null;
    }

    // Camera.open runs on the controller's camera thread; the main looper then attaches it.
    private static Camera waitForCamera() throws Exception {
        // This gives up to 200 tries of 10 ms, about two seconds, and stops as soon as the camera
        // is open. A timeout does not fail here: the field read may then give null, which the
        // callers' assertNotNull reports.
        for (int i = 0; i < 200 && !CameraController.isCameraOpen(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The field is static, so it is read with get(null).
        Field field = CameraController.class.getDeclaredField("openCamera");
        field.setAccessible(true);
        return (Camera) field.get(null);
    }

    @Test
    public void premiumCameraShowsItsPreviewInTheOverlayUntilTurnedOffOrTheServiceStops() throws Exception {
        // The host's cameras: a back one and a front one with four preview sizes.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The ids 0 and 1 are the ones the controller can choose between.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // ShadowCamera keeps the last display orientation set as the sensor's: 180 stays 180 at
        // rotation 0.
        front.orientation = 180;
        ShadowCamera.addCameraInfo(1, front);
        Camera.Parameters parameters = Camera.open(1).getParameters();
        // The list is reset so that only the four sizes added below are offered, in unsorted
        // order.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(320, 180);
        shadowOf(parameters).addSupportedPreviewSize(176, 144);
        shadowOf(parameters).addSupportedPreviewSize(320, 240);

        // Unpaid, the camera preference alone opens nothing.
        CameraPrefs.setCameraVisible(app, true);
        // The service is created with the preference already on, to show that creation alone opens
        // nothing while unpaid.
        service = Robolectric.buildService(StreamingService.class).create().get();
        idle();
        assertFalse(CameraController.isCameraOpen());
        assertNull(window(PREVIEW));

        f.setTestPurchase("subs", "monthly_subscription", System.currentTimeMillis());
        // The preference is turned off and on again so that the service reacts to it with the
        // purchase in place.
        CameraPrefs.setCameraVisible(app, false);
        CameraPrefs.setCameraVisible(app, true);
        Camera camera = waitForCamera();
        assertNotNull(camera);
        // Id 1 is the front camera registered above.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The narrowest size at least 320 wide, the taller one first.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Worked example: 176x144 is too narrow, 320 is the narrowest remaining width, and of
        // 320x180 and 320x240 the taller 240 wins.
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        assertEquals(180, shadowOf(camera).getDisplayOrientation());

        SurfaceView preview = (SurfaceView) window(PREVIEW);
        assertNotNull(preview);
        // The host creates the window's surface; the preview runs on it.
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The host never creates the surface here, so each registered callback is given
        // surfaceCreated by hand; the preview only starts after this.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // Rotating the display and broadcasting a configuration change makes the orientation
        // recompute from 180 to 90 while the preview keeps running.
        shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());

        // Turning the preference off releases the camera and removes the window once the main
        // looper runs.
        CameraPrefs.setCameraVisible(app, false);
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(CameraController.isCameraOpen());
        assertNull(window(PREVIEW));

        CameraPrefs.setCameraVisible(app, true);
        // This is a newly opened camera, so the release check below applies to it and not to the
        // first one.
        camera = waitForCamera();
        assertNotNull(window(PREVIEW));
        StreamingService stopped = service;
        // The field is nulled before onDestroy so that tearDown does not destroy the service a
        // second time.
        service = null;
        stopped.onDestroy();
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(CameraController.isCameraOpen());
        assertNull(window(PREVIEW));
    }

    @Test
    public void streamOverlayShowsWhileTheStreamIsTransitional() {
        service = Robolectric.buildService(StreamingService.class).create().get();
        // getStreamer is cast so the test can feed states straight in without any network.
        service.changePlatform(Platform.CUSTOM);
        BroadcastListener streamer = (BroadcastListener) service.getStreamer();
        idle();
        // No overlay is shown before any state change.
        assertNull(window(STREAM));

        streamer.onStateChanged(StreamState.STREAMING);
        idle();
        View overlay = window(STREAM);
        assertNotNull(overlay);
        // The overlay is a fixed 16 by 16 layout.
        assertEquals(16, overlay.getLayoutParams().width);
        assertEquals(16, overlay.getLayoutParams().height);
        streamer.onStateChanged(StreamState.LOW_BANDWIDTH_ERROR);
        idle();
        // The same view instance stays through a low-bandwidth error, and a connection error
        // removes it.
        assertEquals(overlay, window(STREAM));
        streamer.onStateChanged(StreamState.CONNECTION_ERROR);
        idle();
        assertNull(window(STREAM));
    }
}
