/*
 * Keeps CustomStreamFragment's streamUrl and its control fragment in step with the URL field as
 * the user types, and flags text that lacks the RTMP scheme.
 */
package com.calnorel.gusher.custom;

import android.text.Editable;
import android.text.TextWatcher;

import com.calnorel.gusher.R;

/**
 * Takes each edit of the URL field as the stream URL and hands it to the stream control. Text
 * ending with the mask character is the masked URL shown while streaming, so it is not taken.
 */
class StreamUrlTextWatcher implements TextWatcher {
    final CustomStreamFragment fragment;

    StreamUrlTextWatcher(CustomStreamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String url = s.toString();
        // Masked text is rejected before any field is touched, so the real URL stored by an
        // earlier edit is kept while the mask is shown.
        if (url.endsWith("●")) {
            return;
        }
        // Stored before the scheme check, so a URL without the rtmp prefix still replaces the
        // previous value.
        fragment.streamUrl = url;
        // The error is only shown; an empty URL leaves the start button disabled in the control.
        if (!url.startsWith("rtmp://")) {
            fragment.urlInput.setError(fragment.getString(R.string.custom_no_rtmp_error));
        } else {
            fragment.urlInput.setError(null);
        }
        // Passed on whether or not it passed the scheme check; the error set above does not stop
        // it reaching the control.
        fragment.controlFragment.setStreamUrl(url);
    }
}
