/*
 * Contract for a sink of encoded AAC audio and H.264 video frames, started with stream settings
 * and each codec's configuration data; observers hear of sent and ready frames.
 */
package com.calnorel.gusher.streaming;

import java.nio.ByteBuffer;

public interface BroadcastOutput {


    boolean start(StreamConfig broadcastParams, byte[] h264csd, byte[] aacCsd);

    void stop();

    boolean writeAudioFrame(ByteBuffer aacEs, long pts);

    boolean writeVideoFrame(ByteBuffer videoEs, long pts, boolean isKeyFrame);

    void setObserver(OutputObserver observer);

    public interface OutputObserver {
        void onFrameSent(int byteCount);

        void onVideoFrameReady(int byteCount, float queueFill);
    }
}
