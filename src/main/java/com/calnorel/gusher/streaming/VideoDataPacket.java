/*
 * Builds video packets on com.a.c.b.t: the config constructor passes the AVC config with
 * avcHeaderBytes, and the frame constructor picks keyFrameTag or interFrameTag from keyFrame.
 */
package com.calnorel.gusher.streaming;

import com.calnorel.gusher.AppUtils;

import java.nio.ByteBuffer;

public class VideoDataPacket extends com.a.c.b.t {

    private static final byte[] avcHeaderBytes = com.a.d.b.a("1700000000");
    private static final ByteBuffer keyFrameTag = AppUtils.toByteBuffer("1701");
    private static final ByteBuffer interFrameTag = AppUtils.toByteBuffer("2701");
    private boolean keyFrame = false;

    public VideoDataPacket(int timestamp, ByteBuffer data, boolean keyFrame) {
        super(timestamp, keyFrame ? keyFrameTag : interFrameTag, 0, data);
        this.keyFrame = keyFrame;
    }

    public VideoDataPacket(byte[] avcConfig) {
        super(avcHeaderBytes, avcConfig);
    }

    /**
     * Always false for config packets, which leave keyFrame at its default.
     */
    public boolean isKeyFrame() {
        return keyFrame;
    }

}
