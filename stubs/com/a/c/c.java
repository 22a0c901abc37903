// Stands in for the Flazr RTMP client's publish type (com.flazr.rtmp.RtmpPublishType).
package com.a.c;

public enum c {

    LIVE("live");

    /** Value sent as the publish command's type argument */
    public final String value;

    c(String value) {
        this.value = value;
    }
}
