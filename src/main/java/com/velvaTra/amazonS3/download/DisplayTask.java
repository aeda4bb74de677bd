/*
 * Loads an image for an ImageView on a background runnable, from the in-memory cache, a local file
 * or a download, and posts the bitmap to the main thread. run() reuses a cached bitmap when both
 * its sides are within a factor of two of the target size. Otherwise it calls the subclass's
 * decodeAndLoadFile(), which here leads to loadFile(). loadFile() decodes the local file, or, if
 * the file is absent, shows the default image and submits downloadFile() to the file handler. A
 * completed download resubmits this same task with calledOnce set, and every write to the view is
 * checked against the key stored in the view's tag.
 */
package com.velvaTra.amazonS3.download;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.S3Task;
import com.velvaTra.amazonS3.S3TaskDelegate;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.enums.Directory;
import com.talsatec.utils.BitmapUtils;
import com.talsatec.utils.Logger;

import java.io.File;

abstract class DisplayTask implements Runnable, S3TaskDelegate {

    final FileHandler fileHandler;

    protected final String fileKey;

    final ImageView imageView;

    final boolean rawImage;

    protected int width = DEF_SIZE;

    protected int height = DEF_SIZE;

    /**
     * Tags the view with fileKey so that later writes can tell whether the view still belongs to
     * this task. The target size is the view's measured size, but never below 200, so a view not
     * yet laid out that reports 0 gets 200x200.
     */
    DisplayTask(String fileKey, ImageView imageView, boolean rawImage) {
        this.fileKey = fileKey;
        this.imageView = imageView;
        fileHandler = MainApplication.getFileHandler();

        this.rawImage = rawImage;

        if (imageView != null) {
            imageView.setTag(KEY_TAG, fileKey);
            width = Math.max(DEF_SIZE, imageView.getWidth());
            height = Math.max(DEF_SIZE, imageView.getHeight());
        }
    }

    DisplayTask(String fileKey, ImageView imageView) {
        this(fileKey, imageView, false);
    }

    private static final String TAG = "DisplayTask";

    private static final int DEF_SIZE = 200;

    private static final int KEY_TAG = R.id.fileKey;

    @Override
    public void run() {
        // Raw images bypass the cache both here and in loadFile(), so they are neither read from
        // nor stored in it.
        if (rawImage) {
            decodeAndLoadFile();
            return;
        }
        Bitmap image = fileHandler.getCachedImage(fileKey);
        if (image == null) {
            decodeAndLoadFile();
            return;
        }

        // if cache image don't match to requested dimensions, load from file
        int w = image.getWidth();
        int h = image.getHeight();

        // Example with a 200x200 target: a cached 500x300 bitmap fails because 500 > 400, so the
        // entry is cleared and the file is decoded again; a 150x150 bitmap is not below 100 on
        // either side, so it is shown as is.
        if (w > (width * 2) || h > (height * 2)) {
            fileHandler.setCachedImage(fileKey, null);
            decodeAndLoadFile();
        } else {
            if (w < (width / 2) || h < (height / 2)) {
                fileHandler.setCachedImage(fileKey, null);
                decodeAndLoadFile();
            } else {
                setImageBitmap(image);
            }
        }
    }

    protected abstract Directory getDirectory();

    abstract protected void decodeAndLoadFile();

    final void loadFile() {

        Directory directory = getDirectory();
        File file = fileHandler.getLocalFile(directory, fileKey);

        // Shows the placeholder at once and fetches in the background; when the download
        // completes, the resubmitted task finds the file on its second pass.
        if (!file.exists()) {
            setDefaultImage();
            downloadFileBg();
        } else {
            Bitmap bitmap;
            if (rawImage) {
                bitmap = BitmapUtils.decodeFile(file);
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
            } else {
                bitmap = BitmapUtils.decodeFile(file, width, height);
                // Only sampled bitmaps that were actually posted to a still-matching view are
                // cached; a full-size raw decode never is.
                if (bitmap != null && setImageBitmap(bitmap)) {
                    fileHandler.setCachedImage(fileKey, bitmap);
                }
            }
        }
    }

    protected void setDefaultImage() {}

    /**
     * Downloaded file from amazon server if needed.
     */
    abstract protected void downloadFile();

    private void downloadFileBg() {
        // Once a download has completed and the task reruns, a file that is still missing does not
        // start a second download.
        if (!calledOnce) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    downloadFile();
                }
            };
            fileHandler.submitTask(task);
        }
    }

    private boolean calledOnce = false;

    @Override
    public void onProgressUpdate(S3Task task) {
    }

    @Override
    public void onTaskCompletion(S3Task task) {
        // Detaches from the S3 task, then queues this display task again so that run() now finds
        // the downloaded file.
        task.delegate = null;
        calledOnce = true;
        fileHandler.submitTask(this);
    }

    @Override
    public void onTaskFailed(S3Task task) {
        // A failure is not retried here; ProfileDisplayTask adds its own placeholder on top.
        task.delegate = null;
    }

    // ==== UI related =====

    protected boolean setImageBitmap(final Bitmap bitmap) {

        // Returns false without posting when the view now carries another key, and loadFile() uses
        // that to skip caching.
        if (!isImageViewValid()) return false;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                setBitmap(bitmap);
            }
        };
        runUITask(task);
        return true;
    }

    private void setBitmap(Bitmap bitmap) {
        // Checked again on the main thread, because the view may have been rebound between posting
        // and running.
        if (isImageViewValid()) {
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Logger.debug(TAG, "setBitmap: ", e);
            }
        }
    }

    void runUITask(Runnable task) {
        Handler handler = getUIHandler();
        if (handler != null) {
            handler.post(task);
        }
    }

    private Handler getUIHandler() {
        Looper looper = Looper.getMainLooper();
        // A new Handler on the main looper is created for each post.
        return looper == null ? null : new Handler(looper);
    }

    boolean isImageViewValid() {
        // equals on fileKey yields false when the view has no tag for KEY_TAG.
        return imageView != null && fileKey.equals(imageView.getTag(KEY_TAG));
    }
}

// ==== UI related end =====
