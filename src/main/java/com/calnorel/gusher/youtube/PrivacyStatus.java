/*
 * Privacy choices for a YouTube broadcast, each pairing a label resource with the value sent to
 * the API; declaration order sets spinner positions and stored ordinals.
 */
package com.calnorel.gusher.youtube;

import com.calnorel.gusher.R;

public enum PrivacyStatus {
    UNLISTED(R.string.youtube_status_unlisted, "unlisted"),
    LISTED(R.string.youtube_status_public, "public");

    private int labelResId;
    private String apiValue;

    PrivacyStatus(int labelResId, String apiValue) {
        this.labelResId = labelResId;
        this.apiValue = apiValue;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public String getApiValue() {
        return apiValue;
    }
}
