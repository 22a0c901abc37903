/*
 * Re-evaluates the fragment's update button on each privacy selection, so changing privacy alone
 * can show or hide it; losing the selection does nothing.
 */
package com.calnorel.gusher.youtube;

import android.view.View;
import android.widget.AdapterView;

class PrivacySpinnerListener implements AdapterView.OnItemSelectedListener {
    final LiveEventFragment fragment;

    PrivacySpinnerListener(LiveEventFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.refreshUpdateButton();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
