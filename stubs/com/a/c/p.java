// Stands in for the Flazr RTMP client's message source for publishing (com.flazr.rtmp.RtmpReader).
package com.a.c;

public interface p {

    /** Stream metadata (onMetaData). */
    com.a.c.b.p a();

    /** Messages sent once before any message from c()/d(): metadata and codec configs. */
    l[] b();

    /** Seeks to a time position in milliseconds. */
    long a(long timePosition);

    /** Called once the publisher stops reading. */
    void e();

    /** Blocks until a message is available; false ends publishing. */
    boolean c();

    /** Next message (after c() returned true). */
    l d();
}
