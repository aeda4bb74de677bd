/*
 * Shows an image that is already stored locally in a directory the caller chooses, through
 * DisplayTask.loadFile(); since downloadFile() is empty and the default image is not overridden, a
 * missing file leaves the view unchanged.
 */
package com.velvaTra.amazonS3.download;

import android.widget.ImageView;

import com.talsatec.enums.Directory;

public class ImageDisplayTask extends DisplayTask {

    public ImageDisplayTask(String fileKey, ImageView imageView, Directory directory) {
        super(fileKey, imageView);
        this.directory = directory;
    }

    @Override
    protected void downloadFile() {
        // we only load, no download
    }

    private final Directory directory;

    @Override
    protected Directory getDirectory() {
        return directory;
    }

    @Override
    protected void decodeAndLoadFile() {
        super.loadFile();
    }
}
