package com.calnorel.gusher.streaming;

/**
 * Encoder with adjustable bitrate.
 */
public interface ControllableEncoder extends MediaEncoder {

    /**
     * Sets new bitrate to the encoder.
     * @param bitrate new bitrate
     */
    void setBitrate(int bitrate);

}
