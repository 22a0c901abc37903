/*
 * Contract for an encoder started with stream settings, then polled for encoded buffers with a
 * timeout.
 */
package com.calnorel.gusher.streaming;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface EncodedDataSource {
    void start(StreamConfig broadcastParams);

    ByteBuffer getData(MediaCodec.BufferInfo bufferInfo, long timeout);

    void stop();

    byte[] getCSD();
}
