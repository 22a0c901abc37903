/*
 * Orders Camera.Size objects by width ascending and, for equal widths, by height descending. For
 * example, 640x480 sorts before 800x600, and 640x480 before 640x360. compare casts blindly, so any
 * non-Size argument throws ClassCastException.
 */
package com.calnorel.gusher.a;

import android.hardware.Camera;

import java.util.Comparator;

class SizeComparator implements Comparator {

    final CameraController owner;

    SizeComparator(CameraController owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareSizes((Camera.Size) lhs, (Camera.Size) rhs);
    }

    public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
        if (lhs.width != rhs.width) {
            return (lhs.width - rhs.width);
        } else if (lhs.height != rhs.height) {
            // The operands are reversed here so that taller sizes come first among sizes of equal
            // width.
            return (rhs.height - lhs.height);
        } else {
            return (0);
        }
    }
}
