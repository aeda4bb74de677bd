/*
 * Keeps one shared instance that owns a five-thread pool, an in-memory bitmap cache and a local
 * media folder tree, and hands image display, message download and upload, and profile upload work
 * to that pool as Runnable tasks. Local files are found at mediaDir/<directory
 * name>/<fileKey><extension>, and storage keys are built by getS3Path, so callers reach a file on
 * disk and remotely with the same Directory and key. deleteFile drops both the cached bitmap and
 * the file for a key, while clear and deleteAllMedia empty the whole root tree. Static helpers
 * copy, move and recursively delete files.
 */
package com.velvaTra;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.velvaTra.amazonS3.download.ImageDisplayTask;
import com.velvaTra.amazonS3.download.MessageDownloadTask;
import com.velvaTra.amazonS3.download.MessageReDownloadTask;
import com.velvaTra.amazonS3.download.MessageVideoDownloadTask;
import com.velvaTra.amazonS3.download.ProfileDisplayTask;
import com.velvaTra.amazonS3.download.StickerDisplayTask;
import com.velvaTra.amazonS3.upload.MessageUploadTask;
import com.velvaTra.amazonS3.upload.ProfileImageUploadTask;
import com.velvaTra.cache.MemoryCache;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Sticker;
import com.talsatec.enums.Directory;
import com.talsatec.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileHandler {

    private static final String TAG = "FileHandler";
    private static final String WAFER_DIR = "Wafer";
    private static final String MEDIA_DIR = "Media";
    private static final String SUFFIX = "wafer_";

    /**
     * Created on the first getInstance call and then reused by every later call.
     */
    private static FileHandler fileHandler;
    private ExecutorService executorService;
    private File waferDir;
    private File mediaDir;

    private MemoryCache memoryCache;

    private FileHandler() {
        // Five worker threads, so at most five submitted tasks run at once and the rest wait in
        // the pool's queue.
        executorService = Executors.newFixedThreadPool(5);
        memoryCache = new MemoryCache();

        // The root goes under the external storage root when it is mounted, and into the app cache
        // folder otherwise; the Media folder is then made inside whichever root was chosen.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            waferDir = new File(Environment.getExternalStorageDirectory(), WAFER_DIR);
        } else {
            final Context context = MainApplication.getInstance().getApplicationContext();
            waferDir = context.getCacheDir();
        }
        if (!waferDir.exists()) {
            waferDir.mkdirs();
        }

        mediaDir = new File(waferDir, MEDIA_DIR);
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
    }

    public static FileHandler getInstance() {
        if (fileHandler == null) {
            fileHandler = new FileHandler();
        }
        return fileHandler;
    }

    public static Uri getPathRawFolder(int resourceId) {
        return Uri.parse("android.resource://com.talsatec/" + resourceId);
    }

    /**
     * Returns a sibling in the same folder, with the name prefixed by "wafer_" and the extension
     * appended: /x/a.jpg with ".tmp" gives /x/wafer_a.jpg.tmp.
     */
    public static File getDuplicateFile(File file, String extension) {
        return new File(file.getParent(), SUFFIX + file.getName() + extension);
    }

    /**
     * Profile paths ignore fileKey and sticker paths ignore waferId; a null argument that is used
     * prints as "null". If the profile extension were ".jpg", waferId "u1" would give
     * "u1/profile.jpg"; other directories give "<waferId>/<directory>/<fileKey><extension>".
     */
    public static String getS3Path(@Nullable String waferId, Directory directory, @Nullable String fileKey) {
        String remotePath;
        switch (directory) {
            case profile:
                remotePath = String.format(Locale.ENGLISH, "%s/%s%s", waferId, directory, directory.getExtension());
                break;
            case stickers:
                remotePath = String.format(Locale.ENGLISH, "%s/%s%s", directory, fileKey, directory.getExtension());
                break;
            default:
                remotePath = String.format(Locale.ENGLISH, "%s/%s/%s%s", waferId, directory, fileKey, directory.getExtension());
                break;
        }
        return remotePath;
    }

    /**
     * Deletes every file beneath a folder but never the folders themselves, so the tree stays as
     * empty directories; null or missing input does nothing and delete results are ignored.
     */
    public static void clearFile(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        clearFile(f);
                    }
                }
            } else {
                file.delete();
            }
        }
    }

    public void displayProfilePic(Contact contact, ImageView imageView) {
        displayProfilePic(contact, imageView, false);
    }

    /**
     * With reload set, the cached bitmap and local file are removed first, so the task has to
     * fetch the picture again. A task runs only for a contact with a positive avatar timestamp
     * that is not non-wafer; otherwise the group or user default drawable is set directly, and a
     * null view is skipped.
     */
    public void displayProfilePic(Contact contact, ImageView imageView, boolean reload) {
        String fileKey = contact.chatWithId();
        if (reload) {
            deleteFile(Directory.profile, fileKey);
        }
        int defaultImage = contact.isGroup() ? R.drawable.ic_group_default_pic : R.drawable.ic_user_default_profile_pic;
        if (contact.realmGet$avatarTs() > 0 && !contact.isNonWafer()) {
            ProfileDisplayTask displayTask = new ProfileDisplayTask(contact, imageView);
            submitTask(displayTask);
        } else if (imageView != null) {
            imageView.setImageResource(defaultImage);
        }
    }

    public void displaySelfProfilePic(ImageView imageView) {
        String userId = MainApplication.getMyUserId();
        ProfileDisplayTask displayTask = new ProfileDisplayTask(userId, imageView);
        submitTask(displayTask);
    }

    public void displaySticker(Sticker sticker, ImageView imageView, boolean rawImage) {
        StickerDisplayTask displayTask = new StickerDisplayTask(sticker, imageView, rawImage);
        submitTask(displayTask);
    }

    public void displaySticker(String stickerPath, ImageView imageView, boolean rawImage) {
        StickerDisplayTask displayTask = new StickerDisplayTask(stickerPath, imageView, rawImage);
        submitTask(displayTask);
    }

    public void displayImage(String messageId, Directory directory, ImageView imageView) {
        ImageDisplayTask displayTask = new ImageDisplayTask(messageId, imageView, directory);
        submitTask(displayTask);
    }

    public void downloadMessage(String messageId) {
        MessageDownloadTask downloadTask = new MessageDownloadTask(messageId);
        submitTask(downloadTask);
    }

    public void reDownloadMessage(String messageId) {
        MessageReDownloadTask downloadTask = new MessageReDownloadTask(messageId);
        submitTask(downloadTask);
    }

    public void downloadVideo(String messageId) {
        MessageVideoDownloadTask downloadTask = new MessageVideoDownloadTask(messageId);
        submitTask(downloadTask);
    }

    public void uploadMessage(String messageId) {
        MessageUploadTask uploadTask = new MessageUploadTask(messageId);
        submitTask(uploadTask);
    }

    public void uploadProfilePic(String path, String waferId, boolean isGroup) {
        ProfileImageUploadTask imageUploadTask = new ProfileImageUploadTask(path, waferId, isGroup);
        submitTask(imageUploadTask);
    }

    /**
     * Every display and transfer method ends here; the Future from submit is discarded, so an
     * exception thrown inside a task stays in that Future and is not reported to the caller.
     */
    public void submitTask(Runnable task) {
        executorService.submit(task);
    }

    public Bitmap getCachedImage(String key) {
        return memoryCache.get(key);
    }

    /**
     * Passing a null bitmap evicts the key instead of storing null.
     */
    public void setCachedImage(String key, Bitmap bitmap) {
        if (bitmap == null)
            memoryCache.removeItem(key);
        else
            memoryCache.put(key, bitmap);
    }

    /**
     * The name comes from the current millisecond, so two calls in the same millisecond return the
     * same file.
     */
    public File getTemporaryFile() {
        final String fileName = "IMG_" + System.currentTimeMillis();
        return getLocalFile(Directory.temp, fileName);
    }

    /**
     * Creates the subfolder as a side effect even when only a path is wanted. Example: temp with
     * key IMG_5 resolves to mediaDir/temp/IMG_5 plus the temp extension.
     */
    public File getLocalFile(Directory directory, String fileKey) {
        File dir = new File(mediaDir, directory.name());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileKey + directory.getExtension());
    }

    public String getLocalPath(Directory directory, String fileKey) {
        return getLocalFile(directory, fileKey).getPath();
    }

    /**
     * The cache entry is keyed by fileKey alone, so the directory plays no part in which bitmap is
     * evicted.
     */
    public void deleteFile(Directory directory, String fileKey) {
        File file = getLocalFile(directory, fileKey);
        memoryCache.removeItem(fileKey);
        clearFile(file);
    }

    /**
     * clearFile already ignores a missing root; this check only skips the call.
     */
    public void deleteAllMedia() {
        if (waferDir != null && waferDir.exists()) {
            clear();
        }
    }

    public void clear() {
        clearFile(waferDir);
    }

    /**
     * The bundled asset is copied only when the local file is absent; an existing file is returned
     * as is. A failed copy is printed and its partial file removed, and the path is still returned.
     */
    public File copySticker(Sticker sticker) {
        File tempFile = getLocalFile(Directory.stickers, sticker.getS3Path());
        if (!tempFile.exists()) {
            AssetManager assetManager = MainApplication.getInstance().getAssets();
            AssetFileDescriptor assetFileDescriptor = null;
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                assetFileDescriptor = assetManager.openFd(sticker.getAssetPath());
                fis = assetFileDescriptor.createInputStream();
                fos = new FileOutputStream(tempFile);
                copyStream(fis, fos);
            } catch (Exception e) {
                e.printStackTrace();
                // Output is closed before the partial file is deleted; the second close in finally
                // does no harm because closeQuietly swallows its error.
                closeQuietly(fos);
                tempFile.delete();
            } finally {
                closeQuietly(fis);
                closeQuietly(fos);
                closeQuietly(assetFileDescriptor);
            }
        }
        return tempFile;
    }

    /**
     * Resolves the destination from directory and key, then delegates to the static copy.
     */
    public void copyFile(String filePath, Directory directory, String key, boolean keepOriginal) {
        File fileToCopy = new File(filePath);
        final File destinationFile = getLocalFile(directory, key);
        copyFile(fileToCopy, destinationFile, keepOriginal);
    }

    /**
     * Does nothing if the source is missing. Any old destination is cleared first, and a failed
     * copy deletes the destination. With keepOriginal false, the source file is deleted after a
     * successful copy, which makes this a move.
     */
    public static void copyFile(File fileToCopy, File destinationFile, boolean keepOriginal) {
        if (fileToCopy.exists()) {
            // An existing destination file is deleted here; if the destination is a folder, only
            // the files inside it are removed.
            clearFile(destinationFile);
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(fileToCopy);
                fos = new FileOutputStream(destinationFile);
                copyStream(fis, fos);
            } catch (Exception e) {
                Logger.debug(TAG, "cleanDuplicate: ", e);
                closeQuietly(fos);
                if (destinationFile.exists() && destinationFile.isFile()) {
                    destinationFile.delete();
                }
                // Returning here skips the source deletion below, so a failed move leaves the
                // original in place.
                return;
            } finally {
                closeQuietly(fis);
                closeQuietly(fos);
            }
            if (!keepOriginal && fileToCopy.isFile()) {
                fileToCopy.delete();
            }
        }
    }

    /**
     * Copies in 2048-byte chunks and flushes after each one. Both streams are closed only when the
     * loop finishes; if read or write throws, the caller's finally block closes them.
     */
    private static void copyStream(InputStream fis, OutputStream fos) throws IOException {
        byte[] buf = new byte[2048];
        int j;
        while ((j = fis.read(buf)) != -1) {
            fos.write(buf, 0, j);
            fos.flush();
        }
        fis.close();
        fos.close();
    }

    /**
     * Null is skipped and close errors are dropped, so this can be called again on an already
     * closed stream.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
