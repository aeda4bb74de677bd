package com.talsatec.utils;

import java.io.File;

/**
 * Told by BitmapUtils when scaling starts and ends; gives the size to scale to.
 */
public interface BitmapScaleDelegate {
    void onScalingWillBegin();

    void onScaled(File file);

    int getCropSize();
}
