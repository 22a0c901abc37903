package com.calnorel.gusher;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.calnorel.gusher.streaming.SourceException;

/**
 * Static helpers for analytics hits. Every send is silently dropped while no tracker can be
 * created.
 */
public class Analytics {

    private static com.google.android.gms.b.l tracker;
    private static CrashReporter crashReporter;
    /**
     * Stays "not set" until setVariantName is called.
     */
    private static String variantName = "not set";
    // Video quality
    private static String installSourceName = null;

    /**
     * Synchronized so the tracker and crash handler are set up once. With no tracker yet and a
     * null context it returns null, so null-context calls only send after an earlier call has
     * supplied a context.
     */
    private static synchronized com.google.android.gms.b.l getTracker(Context context) {
        if (tracker == null) {
            if (context == null) {
                return null;
            }
            Context appContext = context.getApplicationContext();
            com.google.android.gms.b.c analytics = com.google.android.gms.b.c.a(appContext);
            tracker = analytics.a(R.xml.main_tracker);

            // Package prefixes handed to CrashReporter.
            List<String> prefixes = new ArrayList<>();
            prefixes.add("com.calnorel");
            com.google.android.gms.b.b handler =
                    new com.google.android.gms.b.b(tracker, Thread.
                            getDefaultUncaughtExceptionHandler(), appContext);
            crashReporter = new CrashReporter(appContext, prefixes);
            handler.a(crashReporter);
            // Replaces the process-wide default handler, and the previous default is passed into
            // the new one.
            Thread.setDefaultUncaughtExceptionHandler(handler);

            // Read once here; setInstallSourceName can overwrite it later.
            installSourceName = VideoQuality.load(appContext).name();
        }
        return tracker;
    }

    public static void sendEvent(Context context, String category, String action, long value, String label) {
        com.google.android.gms.b.l tracker = getTracker(context);
        if (tracker != null) {
            com.google.android.gms.b.g eventBuilder = new com.google.android.gms.b.g(category, action)
                    .a(value)
                    .c(label)
                    .a(1, variantName)
                    .a(2, installSourceName);
            tracker.a(eventBuilder.a());
        }
    }

    public static void sendDefaultValueEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, 1, label);
    }

    public static void sendStatEvent(Context context, String action, long value, String label) {
        sendEvent(context, "stats", action, value, label);
    }

    /**
     * A SourceException reports its message plus the cause's class name. Any other exception
     * reports only its class name, never its message.
     */
    public static void sendExceptionEvent(Context context, String key, Exception networkError) {
        String message;
        if (networkError instanceof SourceException) {
            message = networkError.getMessage();
            if (networkError.getCause() != null) {
                message += " " + networkError.getCause().getClass().getName();
            }
        } else {
            message = networkError.getClass().getName();
        }
        sendErrorEvent(context, key, message);
    }

    /**
     * YouTube and Twitch outcomes use value 1 for success and 0 for failure, with the failure
     * reason as the label.
     */
    public static void sendSuccessEvent(Context context, String key) {
        sendYouTubeEvent(context, key, 1, "Success");
    }

    public static void sendThrowableEvent(Context context, String key, Throwable throwable) {
        String message = throwable.getClass().getName();
        sendFailureEvent(context, key, message);
    }

    public static void sendFailureEvent(Context context, String key, String message) {
        sendYouTubeEvent(context, key, 0, message);
    }

    public static void sendYouTubeEvent(Context context, String key, long value, String label) {
        sendEvent(context, "YouTube", key, value, label);
    }

    public static void sendTwitchSuccess(String key) {
        sendTwitchEvent(key, 1, "Success");
    }

    public static void sendTwitchThrowable(String key, Throwable throwable) {
        String message = throwable.getClass().getName();
        sendTwitchFailure(key, message);
    }

    public static void sendTwitchFailure(String key, String message) {
        sendTwitchEvent(key, 0, message);
    }

    /**
     * Always passes a null context, so the event is sent only after another call has created the
     * tracker.
     */
    public static void sendTwitchEvent(String key, long value, String message) {
        sendEvent(null, "Twitch", key, value, message);
    }

    public static void sendErrorEvent(Context context, String type, String message) {
        sendDefaultValueEvent(context, "error", type, message);
    }

    public static void sendScreenView(Context context, String key) {
        com.google.android.gms.b.l tracker = getTracker(context);
        if (tracker != null) {
            tracker.a(key);
            com.google.android.gms.b.f viewBuilder = new com.google.android.gms.b.f()
                    .a(1, variantName)
                    .a(2, installSourceName);
            tracker.a(viewBuilder.a());
        }
    }

    public static String formatException(Context context, Throwable throwable) {
        com.google.android.gms.b.l tracker = getTracker(context);
        // Returns null when no tracker exists, before any formatting happens.
        if (tracker == null || crashReporter == null) {
            return null;
        }
        return crashReporter.a(Thread.currentThread().getName(), throwable);
    }

    public static void reportException(Throwable throwable) {
        reportException(null, throwable);
    }

    public static void reportException(Context context, Throwable throwable) {
        String message = formatException(context, throwable);
        sendNonFatalException(context, message);
    }

    public static void reportExceptionWithMessage(Context context, String message, Throwable throwable) {
        String fullMessage = message + " " + formatException(context, throwable);
        sendNonFatalException(context, fullMessage);
    }

    public static void sendNonFatalException(Context context, String description) {
        com.google.android.gms.b.l tracker = getTracker(context);
        if (tracker == null) {
            return;
        }
        com.google.android.gms.b.h builder = new com.google.android.gms.b.h()
                .a(description)
                .a(false)
                .a(1, variantName)
                .a(2, installSourceName);
        tracker.a(builder.a());
    }

    public static void setVariantName(Platform platform) {
        variantName = platform.name();
    }

    public static void setInstallSourceName(VideoQuality videoQuality) {
        installSourceName = videoQuality.name();
    }
}
