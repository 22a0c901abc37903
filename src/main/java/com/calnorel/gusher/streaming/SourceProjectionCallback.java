package com.calnorel.gusher.streaming;

import android.media.projection.MediaProjection;

class SourceProjectionCallback extends MediaProjection.Callback {

    final H264Source source;

    SourceProjectionCallback(H264Source source) {
        this.source = source;
    }

    @Override
    public void onStop() {
        // Runs on the main looper; the error is handed to asyncErrorCache, which the encoder's
        // calls check with throwIfError.
        source.asyncErrorCache.scheduleError("Projection stopped");
    }
}
