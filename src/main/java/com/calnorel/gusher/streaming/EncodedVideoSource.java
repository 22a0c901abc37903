/*
 * Adds a bitrate setter to an encoded data source.
 */
package com.calnorel.gusher.streaming;

public interface EncodedVideoSource extends EncodedDataSource {
    public void setBitrate(int bitrate);
}
