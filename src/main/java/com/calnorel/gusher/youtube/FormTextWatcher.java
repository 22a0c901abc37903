/*
 * Refreshes LiveEventFragment's update button and stores the title-present flag after any edit to
 * the title or description. It reads the title field directly rather than the edited text, so
 * edits to the description also store the flag again.
 */
package com.calnorel.gusher.youtube;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the title and description inputs. After each edit the form re-checks its update button,
 * and whether a title is present is stored, which the control fragment's create button follows.
 */
class FormTextWatcher implements TextWatcher {
    final LiveEventFragment fragment;

    FormTextWatcher(LiveEventFragment fragment) {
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
        // Runs first and always, even while prefs is still null.
        fragment.refreshUpdateButton();
        // setText in onCreateView fires this before onStart has set the prefs, so they may still
        // be null. A title of only whitespace counts as absent.
        if (fragment.prefs != null && fragment.titleInput != null) {
            fragment.prefs.setLiveEventTitlePresent(
                    fragment.titleInput.getText().toString().trim().length() != 0);
        }
    }
}
