/*
 * Produces the reviewed photo off the main thread from the fragment's cached preview frame.
 * doInBackground picks a transpose string from the sensor orientation and passes it, the frame and
 * the target file to BitmapUtils.createScaledBitmap. This class serves as the delegate:
 * getCropSize supplies the screen width, and onScaled decodes the written file into the bitmap
 * field. For the front camera, onScaled also mirrors the image and saves it back. doInBackground
 * returns that field, and onPostExecute hands it to the fragment.
 */
package com.talsatec.squareCamera.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.talsatec.MainApplication;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.BitmapScaleDelegate;
import com.talsatec.utils.BitmapUtils;

import java.io.File;

class LoadCameraPictureAsyncTask extends AsyncTask<File, Void, Bitmap> implements BitmapScaleDelegate
{
    private Bitmap bitmap;
    private Camera.CameraInfo info;
    private CameraFragment cameraFragment;
    LoadCameraPictureAsyncTask(Camera.CameraInfo info, CameraFragment cameraFragment)
    {
        this.info = info;
        this.cameraFragment = cameraFragment;
    }
    @Override
    protected Bitmap doInBackground(File... params) {
        String transpose = null;
        // Orientations 90 and 270 choose a rotation string; 0, 180 or any other value leave
        // transpose null.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            switch (info.orientation) {
                case 90:
                    transpose = "transpose=clock";
                    break;
                case 270:
                    transpose = "transpose=cclock";
                    break;
            }
        }
        else
        {
            switch (info.orientation) {
                case 90:
                    transpose = "transpose=clock";
                    break;
                case 270:
                    transpose = "transpose=cclock";
                    break;
            }
        }
        Context context = MainApplication.getInstance().getApplicationContext();
        File tempFile = params[0];
        BitmapUtils.createScaledBitmap(context, cameraFragment.cachedFrame, transpose, tempFile, this);
        // Returns whatever onScaled stored by this point, which is null if onScaled was not called
        // or decoding failed.
        return bitmap;
    }
    @Override
    public void onScalingWillBegin() {
    }

    @Override
    public void onScaled(File tempFile)
    {
        bitmap = BitmapFactory.decodeFile(tempFile.getPath());
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && bitmap != null) {
            Matrix m = new Matrix();
            // A horizontal scale of -1 mirrors the front-camera image left to right; the file is
            // overwritten so it matches the bitmap shown.
            m.preScale(-1, 1);
            Bitmap src = bitmap;
            Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
            dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            bitmap = dst;
            Context context = MainApplication.getInstance().getApplicationContext();
            BitmapUtils.saveBitmap(context, bitmap, tempFile);
        }
    }

    @Override
    public int getCropSize() {
        ScreenResolution screenResolution = new ScreenResolution(cameraFragment.getActivity());
        // The crop size is the screen width as reported by ScreenResolution for the fragment's
        // activity.
        return screenResolution.getWidth();
    }
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        cameraFragment.loadBitmap(bitmap);
    }
}
