/*
 * Hook that YouTubePrefs.fireCallback runs, if one is set.
 */
package com.calnorel.gusher.youtube;

interface TriggerCallback {

    void onTrigger();
}
