/*
 * Reads the default display's width in pixels once, at construction; later rotations do not change
 * the stored value.
 */
package com.talsatec.media;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The size of the default display in pixels.
 */
public class ScreenResolution {

    private final int width;

    public ScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // widthPixels follows the current orientation, so portrait and landscape give different
        // widths.
        width = metrics.widthPixels;
    }

    public int getWidth() {
        return width;
    }
}
