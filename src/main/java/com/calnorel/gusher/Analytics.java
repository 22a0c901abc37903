/*
 * Sends events, screen views and non-fatal exceptions to one lazily created Google Analytics
 * tracker held in static state. The first call that passes a non-null context creates the tracker,
 * installs a crash handler and reads the stored video quality; before that, calls with a null
 * context send nothing. Each hit built here carries the platform name as custom dimension 1 and
 * the video quality name as dimension 2. The category-specific helpers set category, value and
 * label and end in sendEvent.
 */
package com.calnorel.gusher;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import com.calnorel.gusher.streaming.SourceException;

public class Analytics {

    private static Tracker tracker;
    /**
     * Set together with the tracker; formatException returns null while it is still unset.
     */
    private static CrashReporter crashReporter;
    /**
     * Stays "not set" until setPlatformName is called.
     */
    private static String platformName = "not set";
    private static String videoQualityName = null;

    /**
     * Synchronized so that concurrent first callers create one tracker and install the crash
     * handler once. After the tracker exists the context argument is ignored, and null comes back
     * only when no tracker exists yet and the context is null.
     */
    private static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            if (context == null) {
                return null;
            }
            Context appContext = context.getApplicationContext();
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            tracker = analytics.newTracker(R.xml.main_tracker);

            List<String> prefixes = new ArrayList<>();
            prefixes.add("com.calnorel");
            // The reporter is given the previous default handler so that crashes still reach it
            // after the hit is sent. The prefix list lets the parser pick a stack frame from this
            // app's packages.
            ExceptionReporter handler =
                    new ExceptionReporter(tracker, Thread.
                            getDefaultUncaughtExceptionHandler(), appContext);
            crashReporter = new CrashReporter(appContext, prefixes);
            handler.setExceptionParser(crashReporter);
            Thread.setDefaultUncaughtExceptionHandler(handler);

            // Read once here; setVideoQualityName can overwrite it later.
            videoQualityName = VideoQuality.load(appContext).name();
        }
        return tracker;
    }

    public static void sendEvent(Context context, String category, String action, long value, String label) {
        Tracker tracker = getTracker(context);
        if (tracker != null) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category, action)
                    .setValue(value)
                    .setLabel(label)
                    .setCustomDimension(1, platformName)
                    .setCustomDimension(2, videoQualityName);
            tracker.send(eventBuilder.build());
        }
    }

    public static void sendDefaultValueEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, 1, label);
    }

    public static void sendStatEvent(Context context, String action, long value, String label) {
        sendEvent(context, "stats", action, value, label);
    }

    public static void sendExceptionEvent(Context context, String key, Exception exception) {
        String message;
        // A SourceException keeps its message with the cause's class name appended. For example,
        // "connect failed" with an IOException cause gives "connect failed java.io.IOException";
        // any other exception reports only its class name.
        if (exception instanceof SourceException) {
            message = exception.getMessage();
            if (exception.getCause() != null) {
                message += " " + exception.getCause().getClass().getName();
            }
        } else {
            message = exception.getClass().getName();
        }
        sendErrorEvent(context, key, message);
    }

    public static void sendSuccessEvent(Context context, String key) {
        // Value 1 with label "Success" pairs with sendFailureEvent's value 0, so the value
        // separates successes from failures under the same action key.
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

    public static void sendTwitchEvent(String key, long value, String message) {
        // Passes a null context, so Twitch events are sent only after an earlier call has created
        // the tracker; otherwise they are dropped.
        sendEvent(null, "Twitch", key, value, message);
    }

    public static void sendErrorEvent(Context context, String type, String message) {
        sendDefaultValueEvent(context, "error", type, message);
    }

    public static void sendScreenView(Context context, String key) {
        Tracker tracker = getTracker(context);
        if (tracker != null) {
            // The screen name stays set on the shared tracker, so hits sent afterwards also carry
            // it.
            tracker.setScreenName(key);
            HitBuilders.ScreenViewBuilder viewBuilder = new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, platformName)
                    .setCustomDimension(2, videoQualityName);
            tracker.send(viewBuilder.build());
        }
    }

    public static String formatException(Context context, Throwable throwable) {
        Tracker tracker = getTracker(context);
        if (tracker == null || crashReporter == null) {
            return null;
        }
        // The thread name passed in is the current thread's, which CrashReporter then masks.
        return crashReporter.getDescription(Thread.currentThread().getName(), throwable);
    }

    public static void reportException(Throwable throwable) {
        // With a null context this reports nothing until some other call has created the tracker.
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
        Tracker tracker = getTracker(context);
        if (tracker == null) {
            return;
        }
        HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(false)
                .setCustomDimension(1, platformName)
                .setCustomDimension(2, videoQualityName);
        tracker.send(builder.build());
    }

    public static void setPlatformName(Platform platform) {
        // Stored statically and read by each later hit built here; hits already sent keep the old
        // value.
        platformName = platform.name();
    }

    public static void setVideoQualityName(VideoQuality videoQuality) {
        videoQualityName = videoQuality.name();
    }
}
