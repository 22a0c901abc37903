// Stands in for the Flazr RTMP client's video message (com.flazr.rtmp.message.Video): an FLV
// video tag body, a tag header (e.g. AVC "17 00 000000" config, "1701"/"2701" NAL units with a
// 3-byte composition time) followed by the data.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffers;

import java.nio.ByteBuffer;

public class t extends b {

    /** Codec config at time 0; prefix already holds the composition time. */
    public t(byte[] prefix, byte[] data) {
        super(com.a.c.i.TYPE_VIDEO, 0, ChannelBuffers.wrappedBuffer(prefix, data));
    }

    /** Video frame; compositionTime (ms) is written as 3 bytes after the prefix. */
    public t(int time, ByteBuffer prefix, int compositionTime, ByteBuffer data) {
        super(com.a.c.i.TYPE_VIDEO, time, ChannelBuffers.wrappedBuffer(prefix.duplicate(),
                ByteBuffer.wrap(new byte[] {(byte) (compositionTime >> 16), (byte) (compositionTime >> 8), (byte) compositionTime}),
                data.duplicate()));
    }
}
