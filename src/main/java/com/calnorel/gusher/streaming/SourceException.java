/*
 * Unchecked exception the streaming code throws for encoder, display and codec-data failures.
 */
package com.calnorel.gusher.streaming;

public class SourceException extends RuntimeException {

    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
