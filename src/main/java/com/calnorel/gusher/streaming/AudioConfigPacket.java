/*
 * Builds audio packets on com.a.c.b.e: the config constructor passes the AAC config with
 * aacHeader, and the timestamped constructor passes the data with the shared aacRawTag buffer.
 */
package com.calnorel.gusher.streaming;

import com.calnorel.gusher.AppUtils;

import java.nio.ByteBuffer;

public class AudioConfigPacket extends com.a.c.b.e {

    private static final byte[] aacHeader = com.a.d.b.a("af00");
    private static final ByteBuffer aacRawTag = AppUtils.toByteBuffer("af01");

    public AudioConfigPacket(byte[] config) {
        super(aacHeader, config);
    }

    public AudioConfigPacket(int timestamp, ByteBuffer data) {
        super(timestamp, aacRawTag, data);
    }

}
