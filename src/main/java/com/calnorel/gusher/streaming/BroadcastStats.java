/*
 * Holds one bitrate and frame-rate sample and renders it through the stats_format string, frame
 * rate first, then bitrate.
 */
package com.calnorel.gusher.streaming;

import android.content.res.Resources;

import com.calnorel.gusher.R;

public class BroadcastStats {
    private float bitRate;
    private int frameRate;

    public BroadcastStats(float bitRate, int frameRate) {
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }

    public String format(Resources res) {
        return res.getString(R.string.stats_format, frameRate, bitRate);
    }
}
