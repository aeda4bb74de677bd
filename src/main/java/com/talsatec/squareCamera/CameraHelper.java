package com.talsatec.squareCamera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/**
 * Camera choice, preview orientation and size selection shared by the photo and video screens.
 */
public class CameraHelper {

    /**
     * Preview frames are copied on every callback, so sizes wider than this are not used.
     */
    private static final int MAX_PREVIEW_WIDTH = 1280;
    private static final int MAX_PICTURE_WIDTH = 1920;

    /**
     * The front camera's id, or the back camera's when the device has no front one.
     */
    public static int getFrontCameraID(Context context) {
        int id = findCameraID(Camera.CameraInfo.CAMERA_FACING_FRONT);
        return id >= 0 ? id : getBackCameraID();
    }

    /**
     * The back camera's id, or else the first camera's.
     */
    public static int getBackCameraID() {
        int id = findCameraID(Camera.CameraInfo.CAMERA_FACING_BACK);
        return id >= 0 ? id : 0;
    }

    private static int findCameraID(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Degrees the preview must turn so it is upright on the current screen rotation; front
     * camera previews are mirrored, which reverses the turn.
     */
    public static int getDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public static Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return largestSize(parameters.getSupportedPreviewSizes(), MAX_PREVIEW_WIDTH);
    }

    public static Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return largestSize(parameters.getSupportedPictureSizes(), MAX_PICTURE_WIDTH);
    }

    /**
     * The widest size not wider than maxWidth, or the narrowest one when all are wider.
     */
    private static Camera.Size largestSize(List<Camera.Size> sizes, int maxWidth) {
        Camera.Size best = null;
        Camera.Size narrowest = null;
        for (Camera.Size size : sizes) {
            if (size.width <= maxWidth && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
            if (narrowest == null || size.width < narrowest.width) {
                narrowest = size;
            }
        }
        return best != null ? best : narrowest;
    }

    /**
     * The size whose aspect ratio is closest to width/height, and among those the one closest in
     * area. For 640x480 a device offering 1280x720, 800x600 and 640x480 gives 640x480.
     */
    public static Camera.Size getOptimalSize(List<Camera.Size> sizes, int width, int height) {
        double targetRatio = (double) width / height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        long bestAreaDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            long areaDiff = Math.abs((long) size.width * size.height - (long) width * height);
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && areaDiff < bestAreaDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestAreaDiff = areaDiff;
            }
        }
        return best;
    }
}
