// Stands in for the Flazr RTMP client's metadata message (com.flazr.rtmp.message.Metadata): a
// named data message (e.g. onMetaData) with properties.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffer;

import java.util.Map;

public abstract class p extends b {

    public final String name;
    public final Map<String, Object> data;

    protected p(String name, Map<String, Object> data, ChannelBuffer body) {
        super(com.a.c.i.TYPE_METADATA_AMF0, 0, body);
        this.name = name;
        this.data = data;
    }
}
