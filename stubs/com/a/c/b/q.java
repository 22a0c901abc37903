// Stands in for the Flazr RTMP client's AMF0 metadata message (com.flazr.rtmp.message.MetadataAmf0):
// body is the AMF0 string name followed by an AMF0 ECMA array of the properties.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import java.util.Map;

public class q extends p {

    public q(String name, Map<String, Object> data) {
        super(encode(name, data));
    }

    private static ChannelBuffer encode(String name, Map<String, Object> data) {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer(256);
        com.a.c.Amf0.write(out, name);
        com.a.c.Amf0.writeEcmaArray(out, data);
        return out;
    }
}
