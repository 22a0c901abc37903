/*
 * Contract for overlays, whose one method releases what they hold.
 */
package com.calnorel.gusher.a;

public interface Overlay {
    void release();
}
