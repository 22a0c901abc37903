/*
 * Unchecked exception for streaming setup and data errors, with an optional cause.
 */
package com.calnorel.gusher.streaming;

public class StreamingException extends RuntimeException {
    public StreamingException(String message) {
        super(message);
    }

    public StreamingException(String message, Throwable cause) {
        super(message, cause);
    }
}
