/*
 * Calls the fragment's resumeRecording on an AsyncTask background thread and always returns true,
 * with no result handling afterwards.
 */
package com.talsatec.squareCamera.video.tasks;

import android.os.AsyncTask;

import com.talsatec.squareCamera.video.VideoCaptureFragment;

public class StartCameraTask extends AsyncTask<Void, Void, Boolean> {

    private VideoCaptureFragment fragment;

    public StartCameraTask(VideoCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        fragment.resumeRecording();
        return true;
    }
}
