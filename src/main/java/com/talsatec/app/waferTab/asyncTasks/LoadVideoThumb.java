package com.talsatec.app.waferTab.asyncTasks;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

/**
 * Extracts a frame near the start of the video at params[0] off the main thread, then shows it in
 * the given ImageView.
 */
public class LoadVideoThumb extends AsyncTask<String, Void, Bitmap> {

    private ImageView iv_video_thumb;

    public LoadVideoThumb(ImageView iv_video_thumb) {
        this.iv_video_thumb = iv_video_thumb;

    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            //set background operation at here for extracting first frame from video
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(params[0]);
                //here 100 is nothing but 100th micro seconds of video
                Bitmap bmFrame = mediaMetadataRetriever.getFrameAtTime(100);
                mediaMetadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return bmFrame;
            } finally {
                mediaMetadataRetriever.release();
            }
        } catch (Throwable e) {
            // Any failure, such as an unreadable path, yields no thumbnail and onPostExecute
            // receives null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A null bitmap clears the image, but the view is still made visible.
        iv_video_thumb.setImageBitmap(bitmap);
        iv_video_thumb.setVisibility(View.VISIBLE);
    }
}
