/*
 * Shows a sticker identified either by a bundled asset path or by an S3 path. Keys ending in .png
 * are decoded directly from the app's assets. Other keys are looked up in the sticker database,
 * and a match is loaded from its asset too. An unknown key falls back to DisplayTask.loadFile(),
 * which reads the stickers folder and, if the file is absent, starts an S3 download.
 */
package com.velvaTra.amazonS3.download;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.AmazonS3;
import com.velvaTra.amazonS3.S3Task;
import com.talsatec.database.helper.StickerDBHelper;
import com.talsatec.database.models.Sticker;
import com.talsatec.enums.Directory;
import com.talsatec.utils.BitmapUtils;

public class StickerDisplayTask extends DisplayTask {

    private static final String TAG = "StickerDisplayTask";

    public StickerDisplayTask(Sticker sticker, ImageView imageView, boolean raw) {
        this(sticker.getAssetPath(), imageView, raw);
    }

    public StickerDisplayTask(String path, ImageView imageView, boolean raw) {
        super(path, imageView, raw);
    }

    @Override
    public void decodeAndLoadFile() {

        if (fileKey.endsWith(".png")) {
            loadStickerFromAsset(fileKey);
        } else {
            Sticker sticker = StickerDBHelper.getInstance().getStickerByS3Path(fileKey);
            if (sticker != null) {
                loadStickerFromAsset(sticker.getAssetPath());
            } else {
                // Only S3 stickers that have no bundled asset reach the file and download path.
                super.loadFile();
            }
        }
    }

    @Override
    protected Directory getDirectory() {
        return Directory.stickers;
    }

    @Override
    protected void downloadFile() {
        final S3Task task = new S3Task();
        task.fileKey = fileKey;
        task.s3Dir = Directory.stickers;
        task.delegate = this;
        // Stickers have no user part, so a null user is passed and the key fills the file-key
        // slot.
        task.s3FileKey = FileHandler.getS3Path(null, task.s3Dir, fileKey);
        AmazonS3.downloadFile(task);
    }

    private void loadStickerFromAsset(String assetPath) {
        Bitmap bitmap;
        if (rawImage) {
            bitmap = BitmapUtils.decodeRawFromAssets(assetPath);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        } else {
            bitmap = BitmapUtils.decodeSampledBitmapFromAssets(assetPath, width, height);
            if (bitmap != null && setImageBitmap(bitmap)) {
                // Cached under fileKey rather than assetPath, so the next run with the same S3
                // path is served from the cache.
                fileHandler.setCachedImage(fileKey, bitmap);
            }
        }
    }
}
