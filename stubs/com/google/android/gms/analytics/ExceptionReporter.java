// Stand-in for the analytics library's uncaught-exception reporter: sends a fatal exception hit
// described by its exception parser, then hands the exception to the previous default handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private StandardExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    public void setExceptionParser(StandardExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = parser != null
                ? parser.getDescription(thread != null ? thread.getName() : null, throwable)
                : throwable.getClass().getSimpleName();
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
