// Stands in for the Flazr RTMP client's metadata message (com.flazr.rtmp.message.Metadata): a
// data message at time 0 whose body (e.g. onMetaData and its properties) a subclass encodes.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class p extends b {

    protected p(ChannelBuffer body) {
        super(com.a.c.i.TYPE_METADATA_AMF0, 0, body);
    }
}
