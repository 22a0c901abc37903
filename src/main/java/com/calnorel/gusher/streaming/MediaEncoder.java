package com.calnorel.gusher.streaming;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Interface over {@link android.media.MediaCodec} to abstract audio, video encoding.
 */
public interface MediaEncoder {
    /**
     * Returns encoded data fetched from the codec output queue.
     * @param bufferInfo receives info about the returned frame
     * @see android.media.MediaCodec#dequeueOutputBuffer(android.media.MediaCodec.BufferInfo, long)
     */
    ByteBuffer dequeueBuffer(MediaCodec.BufferInfo bufferInfo, long timeout);

    /**
     * Codec specific configuration data, for example H.264 SPS/PPS data.
     */
    byte[] getCodecConfig();

    /**
     * Creates, configures and starts the codec.
     * @see com.calnorel.gusher.streaming.StreamConfig
     */
    void start(StreamConfig streamConfig);

    /**
     * Requests to stop this codec and release resources
     */
    void release();
}
