/*
 * Carries the video size, frame rate, bitrate limits, audio settings and destination URL for one
 * stream as public fields. Unset fields keep Java's defaults of zero, false and null.
 */
package com.calnorel.gusher.streaming;

/**
 * Plain mutable settings holder with no validation. url is parsed by the RTMP client when
 * output starts.
 */
public class StreamConfig {

    public int width;
    public int height;
    public int bitrate;    //target average bitrate
    public int frameRate;
    public int maxBitrate; //max bitrate for encoder (when bit rate can suddenly jump)
    public int minBitrate; //min bitrate for encoder, when bit rate can suddenly drop down
    public String url;
    public int sampleRate;
    public int channelCount;
    public boolean audioEnabled;
}
