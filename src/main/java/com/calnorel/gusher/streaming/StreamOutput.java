package com.calnorel.gusher.streaming;

import java.nio.ByteBuffer;

/**
 * Abstraction over rtmp client.
 */
public interface StreamOutput {

    /**
     * Starts rtmp stream.
     * @param config stream config
     * @param spsPpsHeader H.264 SPS/PPS header
     * @param audioHeader audio config packet
     * @return true if connected successfully
     */
    boolean start(StreamConfig config, byte[] spsPpsHeader, byte[] audioHeader);

    /** Stops the stream and releases connection resources. */
    void stop();

    /**
     * Put new frame to send queue.
     * @param buffer actual data side: buffer.remaining()
     * @param pts presentation time stamp in microseconds.
     * @return false if frame was not written (queue full or disconnected).
     */
    boolean write(ByteBuffer buffer, long pts);

    /**
     * Writes video buffer to the queue.
     * @param keyFrame true if contains IDR frame
     */
    boolean writeFrame(ByteBuffer buffer, long ptsUs, boolean keyFrame);
    /**
     * FlazrOutput calls this listener for every video frame queued without trimming, with no null
     * check. Set it before writeFrame.
     */
    void setListener(BufferListener listener);
}
