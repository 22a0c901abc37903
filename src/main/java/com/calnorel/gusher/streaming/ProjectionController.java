/*
 * Holds the app's MediaProjection and tells a CaptureStateListener whether one is available.
 * requestCapture either reports an existing projection at once or launches
 * MediaProjectionActivity. The activity's answer comes back through the static onPermissionGranted
 * or onPermissionDenied to the controller saved in pendingRequest. Each change goes through
 * setProjection, which moves the stop callback to the new projection and notifies the listener.
 * createSource hands the current projection to a new H264Source, whose display failure also clears
 * it.
 */
package com.calnorel.gusher.streaming;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import com.calnorel.gusher.Analytics;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProjectionController implements ScreenCaptureController {

    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Controller that most recently requested capture; it is static so the activity's result,
     * which holds no controller reference, can reach it, and it is never cleared.
     */
    private static ProjectionController pendingRequest;

    final String tag;

    private MediaProjection.Callback projectionCallback;

    private final Context context;
    private CaptureStateListener listener;
    private MediaProjection projection;

    public ProjectionController(Context context) {
        projectionCallback = new ControllerProjectionCallback(this);
        this.context = context;
        tag = "gsh_" + "ProjectionVC-" + instanceCount.incrementAndGet();
    }

    @Override
    public void requestCapture() {
        Log.i(tag, "Requesting access");
        // When a projection is already held, no consent screen is shown; the listener must have
        // been set first, or this throws.
        if (projection == null) {
            collapseStatusBar();
            pendingRequest = this;
            Intent intent = new Intent(context, MediaProjectionActivity.class);
            // Needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            listener.onProjectionAvailable();
        }
    }

    /**
     * Collapses the status bar panels.
     */
    private void collapseStatusBar() {
        // Any failure of the reflective call, including a missing method, is only logged and the
        // capture request goes on.
        Object service = context.getSystemService("statusbar");
        try {
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager"); // Using reflection
            Method collapse = statusbarManager.getMethod("collapsePanels");
            collapse.setAccessible(true);
            collapse.invoke(service);
        } catch (Exception e) {
            Log.e(tag, "Error collapsing status bar");
        }
    }

    private void handleProjectionResult(Intent data) {
        Log.i(tag, "Projection data: " + data);
        // Null data, as sent by onPermissionDenied, clears the projection and reports it lost.
        if (data == null) {
            setProjection(null);
        } else {
            MediaProjectionManager pm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed because only a granted result arrives here with data.
            setProjection(pm.getMediaProjection(Activity.RESULT_OK, data));
        }
    }

    void setProjection(MediaProjection projection) {
        // The callback follows the projection: it is unregistered from the old one so that a later
        // stop of the old one can't clear the new one.
        if (this.projection != null) {
            this.projection.unregisterCallback(projectionCallback);
        }
        this.projection = projection;
        if (this.projection != null) {
            this.projection.registerCallback(projectionCallback, null);
        }
        // Notifies on every call, even when nothing changed; null to null, for example, reports a
        // loss again.
        if (listener != null) {
            if (projection == null) {
                listener.onProjectionLost();
            } else {
                listener.onProjectionAvailable();
            }
        }
    }

    @Override
    public ControllableEncoder createSource() {
        // The source gets the projection held now; a later setProjection doesn't reach it.
        return new H264Source(projection, new ControllerStopListener(this));
    }

    @Override
    public void destroy() {
        Log.i(tag, "Destroying");
        if (projection != null) {
            try {
                // The field is left as it is; stop failures are logged and reported, not rethrown.
                projection.stop();
            } catch (RuntimeException e) {
                Log.e(tag, "Error stopping projection");
                Analytics.sendExceptionEvent(context, "stopping MediaProjection", e);
            }
        }
    }

    @Override
    public void setListener(CaptureStateListener captureStateListener) {
        this.listener = captureStateListener;
    }

    public static void onPermissionGranted(Intent data) {
        Log.i("gsh_ProjectionVC", "Permission granted");
        // A result with no pending request is logged and dropped.
        if (pendingRequest == null) {
            Log.e("gsh_ProjectionVC", "Received projection permission when no active request is present");
        } else {
            pendingRequest.handleProjectionResult(data);
        }
    }

    public static void onPermissionDenied() {
        Log.i("gsh_ProjectionVC", "Permission denied");
        if (pendingRequest == null) {
            Log.e("gsh_ProjectionVC", "Denied projection permission when no active request is present");
        } else {
            pendingRequest.handleProjectionResult(null);
        }
    }

}
