// Stand-in for the analytics library's uncaught-exception reporter (obfuscated name
// com.google.android.gms.b.b): sends a fatal exception hit described by its exception parser,
// then hands the exception to the previous default handler.
package com.google.android.gms.b;

import android.content.Context;

public class b implements Thread.UncaughtExceptionHandler {
    private final l tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private k parser;

    public b(l tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
    }

    /**
     * Sets the parser that describes the exception.
     */
    public void a(k parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = parser != null
                ? parser.a(thread != null ? thread.getName() : null, throwable)
                : throwable.getClass().getSimpleName();
        tracker.a(new h().a(description).a(true).a());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
