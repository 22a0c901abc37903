/*
 * Obtains screen-capture permission and hands the resulting MediaProjection to encoder sources.
 * requestAccess launches MediaProjectionActivity and records this object as the static
 * currentInstance. The static permissionGranted and permissionDenied route the result to that
 * instance, where setProjectionData turns the Intent into a projection. setMediaProjection is the
 * single point that swaps projection callbacks and tells the PermissionListener granted or denied.
 * As a result, a stopped projection or a source's failed display also reports denial.
 */
package com.calnorel.gusher.streaming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.calnorel.gusher.Analytics;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ProjectionVideoCapture uses MediaProjection as video source
 *
 */
public class ProjectionVideoCapture implements VideoCapture {

    private static final String STATIC_TAG = "gsh_ProjectionVC";

    /**
     * Shared across instances so that each instance gets a distinct log tag.
     */
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    private final String TAG = "gsh_ProjectionVC-" + instanceCount.incrementAndGet();

    private final Context context;

    private MediaProjection mediaProjection;

    private PermissionListener listener;

    /**
     * Fires when the held projection ends. Clearing it makes the next requestAccess prompt again,
     * and the listener hears onPermissionDenied.
     */
    private MediaProjection.Callback mediaProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            Log.i(TAG, "Projection stopped");
            setMediaProjection(null);
        }
    };

    /**
     * Only the most recent prompting requester receives the permission result; the field is
     * overwritten on each prompt and never cleared.
     */
    private static ProjectionVideoCapture currentInstance; // Usage of single instance is not expected to change

    public ProjectionVideoCapture(Context context) {
        this.context = context;
    }

    public void requestAccess() {
        Log.i(TAG, "Requesting access");
        // When a projection is already held, grant is reported at once without prompting. This
        // branch dereferences listener, so setPermissionListener must have been called first.
        if (mediaProjection == null) {
            collapseStatusBar();
            currentInstance = this;
            Intent i = new Intent(context, MediaProjectionActivity.class);
            // Needed so an activity can be started from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            listener.onPermissionGranted();
        }
    }

    // Collapses status bar panels through the hidden StatusBarManager API
    private void collapseStatusBar() {
        // Goes through reflection; any failure is only logged and the permission request
        // continues.
        Object statusBarManager = context.getSystemService("statusbar");
        try {
            Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManagerClass.getMethod("collapsePanels");
            collapse.setAccessible(true);
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            Log.e(TAG, "Error collapsing status bar");
        }
    }

    private void setProjectionData(Intent data) {
        Log.i(TAG, "Projection data: " + data);
        if(data == null) {
            setMediaProjection(null);
        } else {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Log.e("FOREGROUND", "MediaProjectionManager");
            // RESULT_OK is passed because denials arrive through permissionDenied with null data,
            // which takes the branch above.
            setMediaProjection(mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data));
        }
    }

    private void setMediaProjection(MediaProjection mediaProjection) {
        if(this.mediaProjection != null) {
            // Unregisters from the old projection so that its later onStop cannot clear the new
            // one.
            this.mediaProjection.unregisterCallback(mediaProjectionCallback);
        }
        this.mediaProjection = mediaProjection;
        if(this.mediaProjection != null) {
            // A null handler runs the callback on the calling thread's looper.
            this.mediaProjection.registerCallback(mediaProjectionCallback, null);
        }
        // Setting null, including on projection stop, reports denial; any non-null projection
        // reports grant.
        if(this.listener != null) {
            if(mediaProjection == null) {
                listener.onPermissionDenied();
            } else {
                listener.onPermissionGranted();
            }
        }
    }

    @Override
    public EncodedVideoSource createSource() {
        // The source receives whatever projection is held now, which is null if access was never
        // granted. Its invalid callback clears the projection here.
        return new H264MediaCodecSource(mediaProjection, new ProjectionInvalidListener() {
            @Override
            public void onProjectionInvalid() {
                setMediaProjection(null);
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying");
        if(mediaProjection != null) {
            try {
                // Stopping ends capture for any source still using this projection. A
                // RuntimeException is logged and reported rather than propagated.
                mediaProjection.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Error stopping projection");
                Analytics.logErrorEvent(context, "stopping MediaProjection", e);
            }
        }
    }

    /**
     * These static entry points forward the permission result to the instance that last prompted.
     * When no instance has prompted, they only log.
     */
    public static void permissionGranted(Intent data) {
        Log.i(STATIC_TAG, "Permission granted");
        if(currentInstance == null) {
            Log.e(STATIC_TAG, "Received projection permission when no active request is present");
        } else {
            currentInstance.setProjectionData(data);
        }
    }

    public static void permissionDenied() {
        Log.i(STATIC_TAG, "Permission denied");
        if(currentInstance == null) {
            Log.e(STATIC_TAG, "Denied projection permission when no active request is present");
        } else {
            currentInstance.setProjectionData(null);
        }
    }

    @Override
    public void setPermissionListener(PermissionListener listener) {
        this.listener = listener;
    }

    /**
     * Lets a source tell its owner that the projection can no longer be used.
     */
    public interface ProjectionInvalidListener {
        void onProjectionInvalid();
    }

}
