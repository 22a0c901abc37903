/*
 * View whose onDraw schedules another invalidate 10 ms later. While attached, it keeps redrawing
 * about every 10 ms and never stops by itself.
 */
package com.calnorel.gusher.a;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

class OverlayView extends View {

    final StreamOverlay owner;

    OverlayView(StreamOverlay owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        postInvalidateDelayed(10);
    }
}
