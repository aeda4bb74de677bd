/*
 * Ends a recording session off the UI thread. First it shows a progress dialog and hides the
 * camera. In the background it then pauses recording, stops the recording thread, stops the
 * preview, measures the total recorded time and releases the recorder, in that order. Back on the
 * UI thread it dismisses the dialog and, when the recording reached at least one second, shows a
 * full-screen thumbnail of the saved video.
 */
package com.talsatec.squareCamera.video.tasks;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.talsatec.squareCamera.video.VideoCaptureFragment;
import com.talsatec.utils.AppUtils;

public class FinishRecordingTask extends AsyncTask<Void, Void, Boolean> {
    private static final long MIN_VIDEO_LENGTH = 1000; // 1 Second
    private VideoCaptureFragment fragment;
    private Dialog progressDialog;

    public FinishRecordingTask(VideoCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = AppUtils.initializeProgressDialog(fragment.getContext());
        fragment.setCameraVisibility(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        fragment.pauseRecording();
        fragment.stopRecordingThread();
        fragment.stopPreview();

        // The length is read before releaseRecorder, while the fragment still holds recording
        // state.
        long recordedTime = fragment.calculateTotalRecordedTime();

        fragment.releaseRecorder();

        // With a threshold of 1000 ms, a recording of 999 ms gives false and no thumbnail is
        // shown, while 1000 ms gives true.
        return recordedTime >= MIN_VIDEO_LENGTH;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressDialog.dismiss();
        if (success) {
            fragment.setCameraVisibility(false);
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fragment.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            fragment.setImageBitmap(bitmap);
        }
    }
}
