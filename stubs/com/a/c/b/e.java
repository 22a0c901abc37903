// Stands in for the Flazr RTMP client's audio message (com.flazr.rtmp.message.Audio): an FLV
// audio tag body, a tag header (e.g. AAC "af00" config / "af01" raw) followed by the data.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffers;

import java.nio.ByteBuffer;

public class e extends b {

    /** Codec config at time 0. */
    public e(byte[] prefix, byte[] data) {
        super(com.a.c.i.TYPE_AUDIO, 0, ChannelBuffers.wrappedBuffer(prefix, data));
    }

    /** Audio frame; the buffers' positions are left untouched. */
    public e(int time, ByteBuffer prefix, ByteBuffer data) {
        super(com.a.c.i.TYPE_AUDIO, time, ChannelBuffers.wrappedBuffer(prefix.duplicate(), data.duplicate()));
    }
}
