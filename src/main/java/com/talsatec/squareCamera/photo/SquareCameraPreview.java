package com.talsatec.squareCamera.photo;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.Collections;

/**
 * Camera preview surface, as wide as its parent and 4:3 high, so a square in its middle shows an
 * undistorted part of the picture. Once focus is ready, a tap focuses the camera on that point.
 */
public class SquareCameraPreview extends SurfaceView {

    private static final int FOCUS_AREA_SIZE = 100;

    private Camera camera;
    private boolean isFocusReady;

    public SquareCameraPreview(Context context) {
        super(context);
    }

    public SquareCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * 4 / 3);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setIsFocusReady(boolean isFocusReady) {
        this.isFocusReady = isFocusReady;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isFocusReady && camera != null) {
            focusAt(event.getX(), event.getY());
        }
        return true;
    }

    /**
     * Camera focus areas run from -1000 to 1000 across the sensor; the tap point is mapped into
     * that range, ignoring the preview's rotation.
     */
    private void focusAt(float x, float y) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getMaxNumFocusAreas() > 0) {
                int centerX = (int) (x / getWidth() * 2000 - 1000);
                int centerY = (int) (y / getHeight() * 2000 - 1000);
                int left = Math.max(-1000, Math.min(1000 - FOCUS_AREA_SIZE, centerX - FOCUS_AREA_SIZE / 2));
                int top = Math.max(-1000, Math.min(1000 - FOCUS_AREA_SIZE, centerY - FOCUS_AREA_SIZE / 2));
                Rect area = new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
            }
            camera.autoFocus(null);
        } catch (RuntimeException ignored) {
            // The camera may be released or busy focusing; the tap is then ignored.
        }
    }
}
