package com.talsatec.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

/**
 * Asks the media scanner to index the given files, so saved images show up in the gallery.
 */
public class ScanForMediaAsyncTask extends AsyncTask<String, Void, Void> {

    private final Context context;

    public ScanForMediaAsyncTask(Context context) {
        // The application context, so a finished screen is not kept alive by the scan.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
        return null;
    }
}
