/*
 * Base for views shown as windows through the system WindowManager. Subclasses supply the view and
 * its layout params. The view is built lazily on first use and cached. show adds it and hide
 * removes it, and the shown flag makes repeated calls to either do nothing. updateLayout reapplies
 * freshly built params, but only while the view is shown.
 */
package com.calnorel.gusher.a;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Behaviour common to all system overlay types.
 */
public abstract class AbstractScreenOverlay implements Overlay {

    private boolean shown = false;
    private Context context;
    private View overlayView;

    public AbstractScreenOverlay(Context context) {
        this.context = context;
    }

    protected void updateLayout() {
        if (shown) {
            try {
                // The window manager throws IllegalArgumentException for a view it does not hold.
                // Here that is logged instead of propagated.
                getWindowManager().updateViewLayout(overlayView, createLayoutParams());
            } catch (IllegalArgumentException e) {
                Log.e("gsh_AbstrScreenOverlay", "Error updating layout", e);
            }
        }
    }

    protected LayoutInflater getLayoutInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected Context getContext() {
        return context;
    }

    protected View getView() {
        if (overlayView == null) {
            overlayView = createView();
        }
        return overlayView;
    }

    public void show() {
        if (!shown) {
            // shown is set only after addView returns, so if addView throws, the overlay stays
            // marked hidden.
            getWindowManager().addView(getView(), createLayoutParams());
            shown = true;
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected Display getDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    public void hide() {
        if (shown) {
            // The field is used directly because show has already created the view, so it is
            // non-null whenever shown is true.
            getWindowManager().removeView(overlayView);
            shown = false;
        }
    }

    @Override
    public void release() {
        // no resources to deallocate
    }

    public boolean isShown() {
        return shown;
    }

    protected abstract View createView();

    protected abstract WindowManager.LayoutParams createLayoutParams();
}
