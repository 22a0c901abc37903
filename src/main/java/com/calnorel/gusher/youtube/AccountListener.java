/*
 * YouTubePrefs calls these when an account is set or signed out.
 */
package com.calnorel.gusher.youtube;

interface AccountListener {

    void onAccountSelected();

    void onAccountCleared();
}
