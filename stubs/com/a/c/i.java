// Stands in for the Flazr RTMP client's message header (com.flazr.rtmp.RtmpHeader).
package com.a.c;

public class i {

    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    public static final int TYPE_METADATA_AMF0 = 18;

    /** RTMP message type id (8 audio, 9 video, 18 AMF0 data) */
    public final int type;
    /** Timestamp in milliseconds */
    private final int time;
    /** Body size in bytes */
    private final int size;

    public i(int type, int time, int size) {
        this.type = type;
        this.time = time;
        this.size = size;
    }

    /** Timestamp in milliseconds. */
    public int i() {
        return time;
    }

    /** Body size in bytes. */
    public int k() {
        return size;
    }
}
