package com.calnorel.gusher.streaming;

/**
 * VideoCapture provides capture services for devices
 *
 */
public interface VideoCapture {

    // TODO: request access bundles "request access" and "create source" functions.
    // Consider resource sharing by multiple sources
    void requestAccess();

    EncodedVideoSource createSource();

    void setPermissionListener(PermissionListener permissionListener);

    void onDestroy();

    /**
     * Receives the outcome of requestAccess. Implementations may also report denial later, when
     * access is lost.
     */
    interface PermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
    }

}
