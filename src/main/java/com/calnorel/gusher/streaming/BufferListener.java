/*
 * Receives the output queue's fill level and the sizes of sent messages.
 */
package com.calnorel.gusher.streaming;

public interface BufferListener {
    void onBufferFill(int size, float fill);

    void onMessageSent(int size);
}
