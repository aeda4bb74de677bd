/*
 * Bitmap helpers for the app: saving bitmaps as PNG with a media scan, rendering views to bitmaps,
 * circular masking, thumbnail bytes, sampled decoding from assets and files, and square
 * crop-and-scale through an FFmpeg filter graph. The sampled decoders read bounds first with
 * inJustDecodeBounds, pick a power-of-two sample size in calculateInSampleSize, then decode again.
 * The crop-and-scale paths turn their input into a Frame and run a "crop" then "scale" filter
 * chain to NV21. They write a JPEG to the ".jpg" sibling that FileHandler.getDuplicateFile names,
 * and onImageProcessingCompleted copies that onto the target and broadcasts a scan. Delegates get
 * onScalingWillBegin before filtering and onScaled afterwards, even when filtering threw and was
 * caught.
 */
package com.talsatec.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.enums.Directory;
import com.talsatec.media.ScanForMediaAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.Frame;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";
    private static final int QUALITY_1080P = 1080;
    private static final int QUALITY_720P = 720;
    private static final int QUALITY_480P = 480;

    /**
     * Writes a lossless PNG (the quality argument has no effect for PNG) and queues a media scan;
     * failures are only printed, and the same File is returned whether or not the write succeeded.
     */
    public static File saveBitmap(Context context, Bitmap bm, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed before file.length() is read so the logged size reflects the
            // finished file; integer division means 1536 bytes logs as "1kb".
            out.close();
            Logger.debug(TAG, "saveBitmap: " + file.getName() + " size: " + file.length() / 1024 + "kb");
            new ScanForMediaAsyncTask(context).execute(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                Logger.debug(TAG, "saveBitmap : " + e);
            }
        }
        return file;
    }

    public static Bitmap saveBitMapFromView(Context context, View view, File filePath) {
        return saveBitMapFromView(context, view, filePath, false);
    }

    /**
     * This will return the bitmap of the view passed, also it will try to save the bitmap
     * in the filePath if context and filePath are provided, or will just return the bitmap.
     *
     * @param context   provide this to save the bitmap.
     * @param view      the view to be converted to bitmap.
     * @param filePath  the location of bitmap
     * @param isMutable it will make the bitmap mutable
     * @return the bitmap
     */
    public static Bitmap saveBitMapFromView(Context context, View view, File filePath, boolean isMutable) {
        // The cache is copied into an ARGB_8888 bitmap so the result survives destroyDrawingCache
        // on the next line.
        view.buildDrawingCache(true);
        Bitmap bitmap = view.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, isMutable);
        view.destroyDrawingCache();

        // Either argument being null skips saving, so the method can be used purely to capture a
        // view.
        if (context != null && filePath != null) {
            saveBitmap(context, bitmap, filePath);
        }

        return bitmap;
    }

    /**
     * Draws an opaque oval filling the bounds, then SRC_IN keeps source pixels only where the oval
     * is, so the yellow never shows; a non-square input yields an ellipse, not a circle.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = Color.YELLOW;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled, so callers must not draw or read the bitmap they passed in after
        // this returns.
        bitmap.recycle();

        return output;
    }

    /**
     * Scales only when both sides exceed 200, setting the longer side to 200 and keeping the
     * aspect: 800x600 gives ratio 4 and 200x150; 400x400 takes neither branch and becomes 200x200;
     * 1000x150 is left unscaled. The result is PNG bytes.
     */
    public static byte[] createScaledThumb(Bitmap bitmap) {

        int ih = bitmap.getHeight();
        int iw = bitmap.getWidth();

        int THUMBNAIL_TARGET_SIZE = 200;

        if (iw > THUMBNAIL_TARGET_SIZE && ih > THUMBNAIL_TARGET_SIZE) {
            int oh = THUMBNAIL_TARGET_SIZE;
            int ow = THUMBNAIL_TARGET_SIZE;

            if (iw > ih) {
                float ratio = (float) iw / THUMBNAIL_TARGET_SIZE;
                oh = (int) ((float) ih / ratio);
            } else if (ih > iw) {
                float ratio = (float) ih / THUMBNAIL_TARGET_SIZE;
                ow = (int) ((float) iw / ratio);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, ow, oh, true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos.toByteArray();
    }

    /**
     * Decodes an asset at full size through the application singleton's AssetManager; an
     * IOException from openFd (which is thrown for compressed assets) or an undecodable stream
     * both yield null.
     */
    public static Bitmap decodeRawFromAssets(String fileName) {
        Bitmap image = null;
        AssetManager am = MainApplication.getInstance().getApplicationContext().getAssets();

        try {
            AssetFileDescriptor afd = am.openFd(fileName);
            try {
                image = BitmapFactory.decodeStream(afd.createInputStream());
            } finally {
                afd.close();
            }
        } catch (IOException e) {
            Logger.debug(TAG, "decodeRawFromAssets: " + fileName, e);
        }

        return image;
    }

    public static Bitmap decodeSampledBitmapFromAssets(String fileName, int reqWidth, int reqHeight) {
        Bitmap image = null;
        AssetManager am = MainApplication.getInstance().getApplicationContext().getAssets();

        AssetFileDescriptor afd = null;
        try {
            afd = am.openFd(fileName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, and
            // consumes this stream.
            BitmapFactory.decodeStream(afd.createInputStream(), null, options);


            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];

            options.inScaled = true;
            options.inSampleSize = 1;
            // With inScaled, the decoder scales by inTargetDensity / inDensity, so the output
            // width lands near reqWidth: a 2000-wide asset with reqWidth 500 is scaled by 500/2000
            // = 0.25; reqHeight plays no part.
            options.inDensity = options.outWidth;
            options.inTargetDensity = reqWidth * options.inSampleSize;

            // The first descriptor's stream was consumed by the bounds pass, so a fresh descriptor
            // is opened for the real decode.
            afd.close();

            afd = am.openFd(fileName);
            image = BitmapFactory.decodeStream(afd.createInputStream(), null, options);

        } catch (IOException e) {
            Logger.debug(TAG, "decodeSampledBitmapFromAssets: " + fileName, e);
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Logger.debug(TAG, "decodeSampledBitmapFromAssets: " + fileName, e);
                }
            }
        }

        return image;
    }

    /**
     * Returns null when the path can't be decoded, because BitmapFactory.decodeFile does so.
     */
    public static Bitmap decodeSampledBitmapFromPath(String imagePath, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inTempStorage = new byte[16 * 1024];
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Full-size decode; any exception, including a missing file, is swallowed and returns null.
     */
    public static Bitmap decodeFile(File f) {
        Bitmap b = null;

        try {
            FileInputStream fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            Logger.debug(TAG, "Exception: ", e);
        }
        return b;
    }

    /**
     * Same two-pass approach as decodeSampledBitmapFromPath but over streams, so the file is
     * opened twice; any failure returns null.
     */
    public static Bitmap decodeFile(File f, int WIDTH, int HIGHT) {
        Bitmap b = null;
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            //Find the correct scale value. It should be the power of 2

            o2.inSampleSize = calculateInSampleSize(o, WIDTH, HIGHT);
            o2.inJustDecodeBounds = false;

            o2.inTempStorage = new byte[16 * 1024];

            // A new stream is needed because the bounds pass read the first one to the end.
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        } catch (Exception e) {
            Logger.debug(TAG, "Exception: ", e);
            b = null;
        }

        return b;
    }

    /**
     * Returns 1 when both sides are below the request. Example with 4000x3000 and a 720x720
     * request: the halving loop stops at 4 (1500/4 = 375 is not greater than 720). Pixels =
     * 12,000,000 / 16 = 750,000 against a cap of 1,036,800, so it stays at 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Entered when either side reaches its request, so the result is always a power of two, at
        // least 1.
        if (height >= reqHeight || width >= reqWidth) {

            // Halving before the loop means the loop tests the dimensions the next sample size
            // would produce rather than the raw ones.
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Double inSampleSize while both halved dimensions stay larger
            // than the requested height and width.
            while (heightRatio / inSampleSize > reqHeight
                    && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }

            // The second loop only ever raises the sample size found above, never lowers it.
            long totalPixels = width * height / (inSampleSize * inSampleSize);

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Each doubling of the sample size quarters the running pixel count here.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

    /**
     * Center-crops a frame to a square of its shorter side, scales it, and replaces file with the
     * JPEG result. The side is 200 when the parent directory is Directory.temp and the name
     * doesn't start with "IMG_", otherwise 480; for example, a 1920x1080 frame going elsewhere
     * builds "crop=1080:1080,scale=480:480".
     */
    public static void createScaledBitmap(Context context, Frame frame, String rotation, File file, BitmapScaleDelegate delegate) {
        if (delegate != null) {
            delegate.onScalingWillBegin();
        }

        int cropSize = Math.min(frame.imageWidth, frame.imageHeight);
        int scale;
        String fileNameWithOutExt = file.getName();
        String type = file.getParentFile().getName();
        if (type.equals(Directory.temp.name()) && !fileNameWithOutExt.startsWith("IMG_")) {
            scale = 200;
        } else {
            scale = QUALITY_480P;
        }
        Logger.debug(TAG, "createScaledBitmap: " + file.getParentFile().getName() + " crop: " + cropSize + " scale: " + scale);

        List<String> filters = new ArrayList<>();

        // A non-null rotation string is placed first in the chain, so it runs before the crop and
        // scale.
        if (rotation != null) {
            filters.add(rotation);
        }
        String crop = String.format(Locale.ENGLISH, "crop=%d:%d", cropSize, cropSize);
        filters.add(crop);

        String scaleFilter = String.format(Locale.ENGLISH, "scale=%d:%d", scale, scale);
        filters.add(scaleFilter);

        // The filter is built with the incoming frame's size; the chain's output size is scale x
        // scale.
        FFmpegFrameFilter frameFilter = new FFmpegFrameFilter(TextUtils.join(",", filters), frame.imageWidth, frame.imageHeight);
        // NV21 output, matching the YuvImage format below
        frameFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        FileOutputStream fos = null;
        try {
            frameFilter.start();
            frameFilter.push(frame);
            Frame preProcessedFrame = frameFilter.pull();

            // Rewinds plane 0 and copies all of it; YuvImage below reads it as NV21 of scale x
            // scale, which needs scale*scale*3/2 bytes, 345,600 for 480.
            ByteBuffer buffer = ((ByteBuffer) preProcessedFrame.image[0].position(0));
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            final File bufferedFile = FileHandler.getDuplicateFile(file, ".jpg");
            // Removes any leftover sibling from an earlier run before writing a new one.
            if (bufferedFile.exists()) bufferedFile.delete();

            fos = new FileOutputStream(bufferedFile);

            final YuvImage image = new YuvImage(data, ImageFormat.NV21, scale, scale, null);
            image.compressToJpeg(new Rect(0, 0, scale, scale), 100, fos);

            fos.close();
            frameFilter.stop();

            // Runs only when every step above succeeded, so file keeps its previous content on
            // failure; keepOriginal is false here, while the file-based path passes true.
            onImageProcessingCompleted(context, file, false);
        } catch (Exception e) {
            Logger.debug(TAG, "createScaledBitmap", e);
        } finally {
            releaseQuietly(fos, frameFilter);
        }

        // Called after the try block, so the delegate hears onScaled with the original file even
        // when filtering failed.
        if (delegate != null) {
            delegate.onScaled(file);
        }
    }

    /**
     * Target side comes from the delegate's getCropSize, or 200 without one. Only width is
     * compared: a 150x1000 image with side 200 is copied to finalFile unchanged. With no delegate
     * and a narrow image, nothing is written.
     */
    public static void createScaledBitmap(Context context, File file, BitmapScaleDelegate delegate, File finalFile) {
        int scale = 200;
        if (delegate != null) {
            scale = delegate.getCropSize();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        if (options.outWidth <= scale) {
            if (delegate != null) {
                FileHandler.copyFile(file, finalFile, true);
                delegate.onScaled(finalFile);
            }
        } else {
            createScaledBitmap(context, scale, file, delegate, finalFile);
        }

    }

    private static void createScaledBitmap(Context context, int scale, File file, BitmapScaleDelegate delegate, File finalFile) {
        // The intermediate decode is bounded near 720 by power-of-two sampling before the FFmpeg
        // crop, keeping the frame pushed into the filter small.
        Bitmap bitmap = decodeSampledBitmapFromPath(file.getAbsolutePath(), QUALITY_720P, QUALITY_720P); // always make temp image 720P
        AndroidFrameConverter frameConverter = new AndroidFrameConverter();
        Frame frame = frameConverter.convert(bitmap);

        // Returning here happens before onScalingWillBegin, so the delegate receives no callback
        // at all for this failure.
        if (frame == null) {
            Logger.debug(TAG, "Decoding failed for: " + file.getAbsolutePath(), new NullPointerException("AndroidFrameConverter.convert returned null"));
            return;
        }

        if (delegate != null) {
            delegate.onScalingWillBegin();
        }

        List<String> filters = new ArrayList<>();

        // The bitmap's sides equal the converted frame's, so this is the same square the FFmpeg
        // crop centers.
        int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        String crop = String.format(Locale.ENGLISH, "crop=%d:%d", cropSize, cropSize);
        filters.add(crop);

        String scaleFilter = String.format(Locale.ENGLISH, "scale=%d:%d", scale, scale);
        filters.add(scaleFilter);

        FFmpegFrameFilter frameFilter = new FFmpegFrameFilter(TextUtils.join(",", filters), frame.imageWidth, frame.imageHeight);
        // NV21 output, matching the YuvImage format below
        frameFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);

        // A null finalFile means the scaled JPEG overwrites the input file in place.
        if (finalFile == null) {
            finalFile = file;
        }

        FileOutputStream fos = null;
        try {
            frameFilter.start();
            frameFilter.push(frame);
            frame = frameFilter.pull();

            ByteBuffer buffer = ((ByteBuffer) frame.image[0].position(0));
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            final File bufferedFile = FileHandler.getDuplicateFile(finalFile, ".jpg");

            fos = new FileOutputStream(bufferedFile);

            final YuvImage image = new YuvImage(data, ImageFormat.NV21, scale, scale, null);
            image.compressToJpeg(new Rect(0, 0, scale, scale), 100, fos);

            fos.close();
            frameFilter.stop();

            // Only a successful filter step copies the ".jpg" sibling onto finalFile.
            onImageProcessingCompleted(context, finalFile, true);
        } catch (Exception e) {
            Logger.debug(TAG, "createScaledBitmap", e);
        } finally {
            releaseQuietly(fos, frameFilter);
        }

        // Reached after both success and a caught failure; in the failure case finalFile may not
        // hold scaled content.
        if (delegate != null) {
            delegate.onScaled(finalFile);
        }

    }

    /**
     * Derives the same ".jpg" sibling path the writer used, copies it onto file, and only then
     * broadcasts a media scan, so the scanner sees the finished content.
     */
    private static void onImageProcessingCompleted(Context context, File file, boolean keepOriginal) {
        final File bufferedFile = FileHandler.getDuplicateFile(file, ".jpg");

        FileHandler.copyFile(bufferedFile, file, keepOriginal);

        Intent scanMedia = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileContentUri = Uri.fromFile(file);
        scanMedia.setData(fileContentUri);
        context.sendBroadcast(scanMedia);
    }

    /**
     * Each release step has its own try, so a failed close still lets the native filter be
     * released; it runs in finally, covering error paths where stop was never reached.
     */
    private static void releaseQuietly(FileOutputStream fos, FFmpegFrameFilter frameFilter) {
        try {
            if (fos != null) fos.close();
        } catch (IOException e) {
            Logger.debug(TAG, "releaseQuietly", e);
        }
        try {
            frameFilter.release();
        } catch (Exception e) {
            Logger.debug(TAG, "releaseQuietly", e);
        }
    }

    /**
     * Rotates by the file's EXIF orientation; only the 90, 180 and 270 tags rotate, while flip,
     * transpose, undefined and normal return the input unchanged. Returns null, dropping the
     * input, when the EXIF reader can't be created.
     */
    public static Bitmap rotateImage(Bitmap output, String filePath) {
        ExifInterface ei;
        try {
            ei = new ExifInterface(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                output = rotateImage(output, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                output = rotateImage(output, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                output = rotateImage(output, 270);
                break;
        }

        return output;
    }

    /**
     * Builds a new filtered bitmap through the rotation matrix; the source bitmap is left as it is
     * and not recycled.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return retVal;
    }


}
