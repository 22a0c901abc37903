/*
 * Stateless helpers for unit conversion, hex parsing, two package queries and intent building. The
 * three PendingIntent builders all use request code 0 with FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE.
 * The two service builders both target StreamingService and differ only in the extras they attach.
 */
package com.calnorel.gusher;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.util.TypedValue;

import java.nio.ByteBuffer;

/**
 * Static helpers shared by the screens, the notification and the stream packets.
 */
public class AppUtils {

    /**
     * applyDimension scales by the display density, so on a density of 2.0, 8 dp gives 16.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Bytes written as hex digit pairs, e.g. "1701" gives 0x17 0x01.
     */
    public static ByteBuffer toByteBuffer(String hex) {
        // The length is halved and floored, so an odd trailing digit is dropped: "abc" yields one
        // byte, 0xab, and a one-digit string yields an empty buffer.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair parses to 0 to 255 and the cast wraps values above 127, so "ff" becomes
            // -1. A pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The buffer starts at position 0 with its limit at the byte count.
        return ByteBuffer.wrap(bytes);
    }

    /**
     * True when the user ticked "don't show again" in the capture consent prompt: the system then
     * keeps the project_media app op allowed for this package.
     */
    public static boolean isMediaProjectionPermanent(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a mode instead of throwing, so any mode other than MODE_ALLOWED,
        // such as the default or ignored mode, gives false.
        return appOps.checkOpNoThrow("android:project_media", Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public static String getAppVersion(Context context) {
        try {
            // Reads versionName of this installed package; flags 0 ask for no extra package data.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the version name compiled into the build.
            return BuildConfig.VERSION_NAME;
        }
    }

    public static Intent createBrowserIntent(Context context, String url) {
        // With no flags and no package set, the system picks any app that handles the URI's
        // scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Opens a chooser that shares the public URL as text, with the platform name as subject.
     */
    public static PendingIntent createSharePendingIntent(String publicUrl, Context context, Platform platform) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, publicUrl);
        if (platform != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(platform.getLabelResId()));
        }
        // The chooser's title comes from the menu_share string.
        Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.menu_share));
        // The context may be the service, so the chooser needs its own task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call for the same chooser replaces
        // the extras of the existing PendingIntent. FLAG_IMMUTABLE keeps whoever sends it from
        // filling in the intent.
        return PendingIntent.getActivity(context, 0, chooser,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A StreamingService action with the url, public_url and platform extras its onStartCommand
     * reads.
     */
    public static PendingIntent createStreamPendingIntent(String action, String url, String publicUrl,
                                                          Platform platform, Context context) {
        Intent intent = new Intent(action, null, context, StreamingService.class);
        intent.putExtra("url", url);
        intent.putExtra("public_url", publicUrl);
        if (platform != null) {
            // The platform travels as its enum name; a null platform leaves the extra absent
            // rather than empty.
            intent.putExtra("platform", platform.name());
        }
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createActionPendingIntent(String action, Context context) {
        Intent intent = new Intent(action, null, context, StreamingService.class);
        // Intents are matched by action and component, not by extras. With request code 0 this
        // resolves to the same PendingIntent as createStreamPendingIntent for an equal action, and
        // FLAG_UPDATE_CURRENT makes the latest call's extras apply.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
