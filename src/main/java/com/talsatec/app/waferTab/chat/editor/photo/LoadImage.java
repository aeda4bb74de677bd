/*
 * Decodes the given image file on a background thread, asking BitmapUtils for 720 by 720 bounds
 * and then correcting its rotation. On the main thread it adds the result to the PhotoTabView. The
 * varargs of execute are ignored; the path comes from the constructor.
 */
package com.talsatec.app.waferTab.chat.editor.photo;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.talsatec.utils.BitmapUtils;

class LoadImage extends AsyncTask<String, Integer, Bitmap> {
    
    private static final int IMAGE_MAX_SIZE = 720;
    
    private PhotoTabView photoTabView;
    private String filePath;
    
    LoadImage(PhotoTabView photoTabView, String filePath) {
        this.photoTabView = photoTabView;
        this.filePath = filePath;
    }
    
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bm = BitmapUtils.decodeSampledBitmapFromPath(filePath, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE);
        if (bm == null) {
            return null;
        }
        return BitmapUtils.rotateImage(bm, filePath);
    }
    
    @Override
    protected void onPostExecute(Bitmap bm) {
        super.onPostExecute(bm);
        if (bm != null) {
            photoTabView.setImageBitmap(bm, filePath);
        } else {
            // A file that cannot be decoded resets the tab with its picker shown instead of adding
            // an empty photo.
            photoTabView.resetState(true);
        }
    }
    
}
