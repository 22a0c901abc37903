/*
 * Each constant fixes a frame width and height, a video bitrate and a high-bitrate flag. load
 * reads the chosen constant by name from the shared settings file. setQuality reports the choice
 * to Analytics and then stores it there under the same key.
 */
package com.calnorel.gusher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * Declaration order is the order of rows in the quality dialog, which lists values() as is.
 */
public enum VideoQuality {
    /**
     * 15 * 1000 * 1000 is 15,000,000, well inside the int range.
     */
    QUALITY_1080P_HIGH(1920, 1080, 15 * 1000 * 1000, true),
    QUALITY_1080P(1920, 1080, 5 * 1000 * 1000),
    QUALITY_720P_HIGH(1280, 720, 6 * 1000 * 1000, true),
    /**
     * The cast truncates 3.5 * 1000 * 1000 = 3,500,000.0 to 3500000 with no loss.
     */
    QUALITY_720P(1280, 720, (int) (3.5 * 1000 * 1000)),
    QUALITY_480P(854, 480, 2 * 1000 * 1000),
    QUALITY_360P(640, 360, 1 * 1000 * 1000),
    /**
     * 0.7 * 1000 * 1000 evaluates to 700000.0, so the cast yields 700000.
     */
    QUALITY_240P(426, 240, (int) (0.7 * 1000 * 1000)),
    ;

    private int height;
    /**
     * True only for the two constants built with the four-argument constructor.
     */
    private boolean highBitrate;
    private int videoBitrate;
    private int width;

    VideoQuality(int width, int height, int videoBitrate) {
        // Every constant listed with three values gets false here.
        this(width, height, videoBitrate, false);
    }

    VideoQuality(int width, int height, int videoBitrate, boolean highBitrate) {
        this.width = width;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.highBitrate = highBitrate;
    }

    /**
     * Both 1080p entries yield "1080p", and likewise both 720p entries.
     */
    public String getLabel() {
        return height + "p";
    }

    public int getHeight() {
        return height;
    }

    public int getBitrate() {
        return videoBitrate;
    }

    public int getWidth() {
        return width;
    }

    public boolean isHighBitrate() {
        return highBitrate;
    }

    public static VideoQuality load(Context context) {
        SharedPreferences prefs = AppPreferences.getPreferences(context);
        // valueOf is case-sensitive, so a stored "quality_720p" also takes the fallback path.
        try {
            // A missing key gives QUALITY_720P. Only a stored name that is no constant falls back
            // to the screen-size default.
            return VideoQuality.valueOf(prefs.getString(AppPreferences.QUALITY_KEY, QUALITY_720P.name()));
        } catch (IllegalArgumentException e) {
            return getDefaultQuality(context);
        }
    }

    private static VideoQuality getDefaultQuality(Context context) {
        // The mask keeps only the size bits. Large, xlarge and undefined sizes all get 720p.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return QUALITY_480P;
            default:
                return QUALITY_720P;
        }
    }

    public static void setQuality(Context context, VideoQuality quality) {
        // Reported before the write, with the constant itself.
        Analytics.setVideoQualityName(quality);
        // The constant is stored as name(), the exact form that valueOf in load expects.
        SharedPreferences prefs = AppPreferences.getPreferences(context);
        // apply() writes asynchronously, so the new value is readable at once.
        prefs.edit()
                .putString(AppPreferences.QUALITY_KEY, quality.name())
                .apply();
    }
}
