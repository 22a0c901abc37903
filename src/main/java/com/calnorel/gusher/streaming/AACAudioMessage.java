/*
 * Wraps AAC data as RTMP audio messages, putting one fixed two-byte prefix before the stream
 * configuration bytes and another before each timestamped data buffer.
 */
package com.calnorel.gusher.streaming;

import com.flazr.rtmp.message.Audio;
import com.flazr.util.Utils;

import java.nio.ByteBuffer;

public class AACAudioMessage extends Audio {

    private static final byte[] MP4A_BEGIN_PREFIX = Utils.fromHex("af00");
    /**
     * Kept as a ByteBuffer because the data constructor passes its payload as a buffer.
     */
    private static final ByteBuffer MP4A_PREFIX = com.calnorel.gusher.Utils.bufferFromHex("af01");

    // Begin of stream configuration message
    public AACAudioMessage(byte[] inBuffer) {
        super(MP4A_BEGIN_PREFIX, inBuffer);
    }

    // Data message
    public AACAudioMessage(int timestamp, ByteBuffer buffer) {
        super(timestamp, MP4A_PREFIX, buffer);
    }
}
