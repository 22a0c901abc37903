/*
 * Shows the system screen-capture consent screen, passes the answer to ProjectionController's
 * static handlers and then finishes. On Android release 5.1 it may show a crash error or warning
 * dialog instead, tracked in the MediaProjectionActivity preferences so the error appears at most
 * three times and the warning once. resultGranted lets onDestroy report a denial when the activity
 * finishes without a granted result.
 */
package com.calnorel.gusher.streaming;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.calnorel.gusher.Analytics;
import com.calnorel.gusher.AppUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaProjectionActivity extends Activity {

    private boolean resultGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; a recreated activity doesn't ask again.
        if (savedInstanceState == null) {
            if (!showCrashDialogIfNeeded()) {
                requestProjection();
            }
        }
    }

    public boolean showCrashDialogIfNeeded() {
        boolean result = false;
        boolean isPermanent = AppUtils.isMediaProjectionPermanent(this);
        boolean isBuggyDevice = Build.VERSION.RELEASE.equals("5.1") || Build.VERSION.RELEASE.equals("5.1.0");
        SharedPreferences sp = getSharedPreferences("MediaProjectionActivity", MODE_PRIVATE);
        int errorCount = sp.getInt("system_ui_crash_error_count", 0);
        // Error path for a permanent projection: shown while the stored count is below 3, with the
        // count raised before showing, so at most three times.
        if (isBuggyDevice && isPermanent && errorCount < 3) {
            sp.edit().putInt("system_ui_crash_error_count", errorCount + 1).apply();
            DialogFragment dialog = new SystemUICrashErrorFragment();
            dialog.show(getFragmentManager(), "SystemUICrashErrorFragment");
            result = true;
        }
        else if (isBuggyDevice && !isPermanent && !sp.getBoolean("system_ui_crash_warning", false)) {
            sp.edit().putBoolean("system_ui_crash_warning", true).apply();
            DialogFragment dialog = new SystemUICrashWarningFragment();
            dialog.show(getFragmentManager(), "SystemUICrashWarningFragment");
            result = true;
        }
        // True when a dialog was shown, in which case onCreate doesn't call requestProjection.
        return result;
    }

    public void requestProjection() {
        MediaProjectionManager pm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent screenCaptureIntent = pm.createScreenCaptureIntent();
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(screenCaptureIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Set before forwarding, so onDestroy, which runs after finish(), doesn't report a
                // denial.
                resultGranted = true;
                ProjectionController.onPermissionGranted(data);
                Analytics.sendStatEvent(this, "projection", 1L, "RESULT_OK");
            } else {
                ProjectionController.onPermissionDenied();
                Analytics.sendStatEvent(this, "projection", 0L, "result code: " + resultCode);
            }
        } else {
            Analytics.sendNonFatalException(this, "Unexpected MediaProjection activity request code: " + requestCode);
        }
        // Finishes whatever the outcome, including an unknown request code.
        finish();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the system destroys the activity only to recreate it, so that
        // case reports nothing.
        if (isFinishing() && !resultGranted) {
            ProjectionController.onPermissionDenied();
        }
        super.onDestroy();
    }

}
