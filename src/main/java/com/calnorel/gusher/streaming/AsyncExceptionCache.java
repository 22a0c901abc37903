/*
 * Passes errors from worker threads to whichever thread calls throwIfError. Only the first error
 * scheduled is kept; later ones are logged and dropped until throwIfError takes it. All methods
 * are synchronized, so scheduling and taking cannot interleave.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

public class AsyncExceptionCache {

    private volatile SourceException pendingError;

    public synchronized void scheduleError(String message) {
        scheduleError(message, null);
    }

    public synchronized void scheduleError(String message, Throwable t) {
        if (pendingError == null) {
            if (t == null) {
                Log.w("gsh_" + "AsyncExceptionCache", "Scheduling async error: " + message);
                pendingError = new SourceException(message);
            } else {
                Log.w("gsh_" + "AsyncExceptionCache", "Scheduling async error: " + message, t);
                pendingError = new SourceException(message, t);
            }
        } else {
            Log.w("gsh_" + "AsyncExceptionCache", "Can't schedule exception \"" + message + "\". Another exception already scheduled \"" + pendingError.getMessage() + "\"");
        }
    }

    public synchronized void throwIfError() {
        if (pendingError != null) {
            SourceException e = pendingError;
            // Cleared before throwing, so each error is thrown once and a new one can then be
            // scheduled; the original stays attached as the cause.
            pendingError = null;
            throw new SourceException("Async: " + e.getMessage(), e);
        }
    }
}
