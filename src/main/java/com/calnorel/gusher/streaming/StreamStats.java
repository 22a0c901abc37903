package com.calnorel.gusher.streaming;

import android.content.res.Resources;

import com.calnorel.gusher.R;

/**
 * Current stats-at-a-glance
 */
public class StreamStats {
    /** Frames per second */
    private float frameRate;
    /** Current bitrate */
    private int bitrate;

    public StreamStats(float frameRate, int bitrate) {
        this.frameRate = frameRate;
        this.bitrate = bitrate;
    }

    public String format(Resources resources) {
        // Argument order, bitrate then frame rate, must match the placeholders in
        // R.string.stats_format.
        return resources.getString(R.string.stats_format, bitrate, frameRate);
    }
}
