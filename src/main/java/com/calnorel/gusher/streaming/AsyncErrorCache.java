/*
 * Holds the first error reported from background threads until the caller thread calls checkError,
 * which clears it and throws a wrapped StreamingException. Errors reported while one is pending
 * are only logged.
 */
package com.calnorel.gusher.streaming;

import android.util.Log;

public class AsyncErrorCache {
    private static final String TAG = "gsh_AsyncExceptionCache";
    /**
     * Volatile, and every access also runs in synchronized methods.
     */
    private volatile StreamingException exception;

    public synchronized void setError(String message) {
        setError(message, null);
    }

    public synchronized void setError(String message, Throwable ex) {
        // The first error wins; later errors never replace a pending one.
        if (exception == null) {
            if (ex == null) {
                Log.w(TAG, "Scheduling async error: " + message);
                exception = new StreamingException(message);
            } else {
                Log.w(TAG, "Scheduling async error: " + message, ex);
                exception = new StreamingException(message, ex);
            }
        } else {
            Log.w(TAG, "Can't schedule exception \"" + message + "\". Another exception already scheduled \"" + exception.getMessage() + "\"");
        }
    }

    public synchronized void checkError() {
        if (exception != null) {
            // Clear the scheduled error before rethrowing it
            StreamingException resetException = exception;
            exception = null;
            // The message gets an "Async: " prefix, and the original is kept as the cause.
            throw new StreamingException("Async: " + resetException.getMessage(), resetException);
        }
    }

}
