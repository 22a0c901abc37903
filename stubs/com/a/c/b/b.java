// Stands in for the Flazr RTMP client's message base (com.flazr.rtmp.message.AbstractMessage):
// holds the header and body, and builds the name/value maps used by metadata.
package com.a.c.b;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class b implements com.a.c.l {

    private final int type;
    private final int time;
    protected ChannelBuffer body;

    protected b(int type, int time, ChannelBuffer body) {
        this.type = type;
        this.time = time;
        this.body = body;
    }

    @Override
    public com.a.c.i c() {
        return new com.a.c.i(type, time, body.readableBytes());
    }

    /** Body without moving its indexes, so a message can be encoded more than once. */
    @Override
    public ChannelBuffer d() {
        return body.duplicate();
    }

    @Override
    public void b(ChannelBuffer buffer) {
        body = ChannelBuffers.copiedBuffer(buffer);
    }

    /** One metadata property. */
    public static Map.Entry<String, Object> a(String name, Object value) {
        return new AbstractMap.SimpleEntry<String, Object>(name, value);
    }

    /** Properties in the given order. */
    @SafeVarargs
    public static Map<String, Object> b(Map.Entry<String, Object>... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> pair : pairs) {
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }
}
