package com.calnorel.gusher.streaming;

/**
 * Plain mutable settings holder with no validation. outputUrl is parsed by the RTMP client when
 * output starts.
 */
public class BroadcastParams {

    public int videoWidth;
    public int videoHeight;
    public int videoBitRate;    //target average bitrate
    public int videoFrameRate;
    public int videoCodecMaxBitRate; //max bitrate for encoder (when bit rate can suddenly jump)
    public int videoCodecMinBitRate; //min bitrate for encoder, when bit rate can suddenly drop down
    public String outputUrl;
    public int audioSamplingRate;
    public int audioChannels;
    public boolean hasAudio;
}
