package com.talsatec.app.waferTab.chat.editor.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler that moves a layer with one or more fingers, and scales and rotates it with two,
 * through the view's translation, scale and rotation. Finger positions are taken in the parent's
 * coordinates, so the gesture follows the fingers whatever the layer's current transform. One
 * instance may be shared by several views; isViewTouched reports whether any of them has been
 * transformed since the last reset.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 10f;

    private boolean isRotateEnabled = true;
    private boolean isTranslateEnabled = true;
    private boolean isScaleEnabled = true;
    private boolean viewTouched;

    // The previous positions of the first two fingers in the parent's coordinates.
    private final float[] previous = new float[4];
    private int previousCount;

    public void setIsRotateEnabled(boolean enabled) {
        isRotateEnabled = enabled;
    }

    public void setIsTranslateEnabled(boolean enabled) {
        isTranslateEnabled = enabled;
    }

    public void setIsScaleEnabled(boolean enabled) {
        isScaleEnabled = enabled;
    }

    public boolean isViewTouched() {
        return viewTouched;
    }

    public void reset() {
        viewTouched = false;
        previousCount = 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // A lifted finger is left out, so the remaining ones become the new reference.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float[] current = new float[4];
        int count = 0;
        for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
            if (i != skip) {
                current[count * 2] = event.getX(i);
                current[count * 2 + 1] = event.getY(i);
                count++;
            }
        }
        view.getMatrix().mapPoints(current, 0, current, 0, count);

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (count == previousCount && count > 0) {
                    transform(view, current, count);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                count = 0;
                break;
        }
        System.arraycopy(current, 0, previous, 0, 4);
        previousCount = count;
        return true;
    }

    private void transform(View view, float[] current, int count) {
        float dx;
        float dy;
        if (count == 2) {
            dx = (current[0] + current[2] - previous[0] - previous[2]) / 2;
            dy = (current[1] + current[3] - previous[1] - previous[3]) / 2;
            float[] now = {current[2] - current[0], current[3] - current[1]};
            float[] before = {previous[2] - previous[0], previous[3] - previous[1]};
            float length = (float) Math.hypot(now[0], now[1]);
            float previousLength = (float) Math.hypot(before[0], before[1]);
            if (isScaleEnabled && previousLength > 0) {
                float scale = view.getScaleX() * length / previousLength;
                scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
                if (scale != view.getScaleX()) {
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    viewTouched = true;
                }
            }
            double angle = Math.atan2(now[1], now[0]) - Math.atan2(before[1], before[0]);
            if (isRotateEnabled && angle != 0) {
                view.setRotation(view.getRotation() + (float) Math.toDegrees(angle));
                viewTouched = true;
            }
        } else {
            dx = current[0] - previous[0];
            dy = current[1] - previous[1];
        }
        if (isTranslateEnabled && (dx != 0 || dy != 0)) {
            view.setTranslationX(view.getTranslationX() + dx);
            view.setTranslationY(view.getTranslationY() + dy);
            viewTouched = true;
        }
    }
}
