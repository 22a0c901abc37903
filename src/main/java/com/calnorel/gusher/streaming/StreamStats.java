package com.calnorel.gusher.streaming;

import android.content.res.Resources;

import com.calnorel.gusher.R;

/**
 * Current stats-at-a-glance
 */
public class StreamStats {
    /** Current bitrate in Mbps */
    private float bitrate;
    /** Frames per second */
    private int frameRate;

    public StreamStats(float bitrate, int frameRate) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    public String format(Resources resources) {
        // Argument order, frame rate then bitrate, must match the placeholders in
        // R.string.stats_format.
        return resources.getString(R.string.stats_format, frameRate, bitrate);
    }
}
