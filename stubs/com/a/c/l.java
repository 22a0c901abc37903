// Stands in for the Flazr RTMP client's message type (com.flazr.rtmp.RtmpMessage).
package com.a.c;

import org.jboss.netty.buffer.ChannelBuffer;

public interface l {

    /** Header: message type, timestamp and body size. */
    i c();

    /** Body bytes as sent on the wire (before chunking). */
    ChannelBuffer d();

    /** Reads the body from received bytes. */
    void b(ChannelBuffer buffer);
}
