/*
 * Wraps H.264 data as RTMP video messages. One constructor carries codec-specific data behind a
 * fixed header. The other carries a timed frame whose header prefix is picked by whether the frame
 * is a key frame.
 */
package com.calnorel.gusher.streaming;

import com.flazr.rtmp.message.Video;
import com.flazr.util.Utils;

import java.nio.ByteBuffer;

public class H264VideoMessage extends Video {

    // Start codec specific data
    private static final byte[] AVC1_BEGIN_PREFIX = Utils.fromHex("1700000000");

    // Start key frame
    private static final ByteBuffer AVC1_PREFIX_KEYFRAME = com.calnorel.gusher.Utils.bufferFromHex("1701");

    // Start not key frame
    private static final ByteBuffer AVC1_PREFIX = com.calnorel.gusher.Utils.bufferFromHex("2701");

    /**
     * Lets callers tell key frames apart; it is always false for codec-data messages.
     */
    private boolean keyFrame;

    public H264VideoMessage(byte[] csd) {
        super(AVC1_BEGIN_PREFIX, csd);
        keyFrame = false;
    }

    public H264VideoMessage(int time, ByteBuffer buffer, boolean keyFrame) {
        super(time, keyFrame ? AVC1_PREFIX_KEYFRAME : AVC1_PREFIX, 0, buffer);
        this.keyFrame = keyFrame;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

}
