/*
 * Takes camera preview frames from the fragment's mRecordedFrameQueue and runs each through an
 * FFmpeg filter chain. The chain rotates the frame by the camera's mounting orientation, crops it
 * to a square and scales it to 480x480. The result goes to the fragment's shared frame recorder.
 * Every frame taken is then offered to mRecycledFrameQueue, whether or not it was recorded. The
 * filter is built and started on this thread before the loop begins. stopRunning clears the flag
 * and interrupts a blocked take(), which stops the filter and returns.
 */
package com.talsatec.squareCamera.video.recorder;

import android.hardware.Camera;
import android.text.TextUtils;

import com.talsatec.squareCamera.video.VideoCaptureFragment;
import com.talsatec.squareCamera.video.models.RecordedFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameRecorder;

public class VideoRecordThread extends Thread {

    public static final int FRAME_RATE = 30;
    private static final String TAG = VideoRecordThread.class.getSimpleName();
    private boolean isRunning;
    private int cameraId;

    private final int previewWidth;
    private final int previewHeight;
    private final VideoCaptureFragment fragment;

    public VideoRecordThread(VideoCaptureFragment fragment, int cameraId, int previewWidth, int previewHeight) {
        this.cameraId = cameraId;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.fragment = fragment;
    }


    @Override
    public void run() {
        List<String> filters = new ArrayList<>();

        String transpose = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Both facing branches map the same way: orientation 90 gives transpose=clock, 270 gives
        // transpose=cclock, and 0 or 180 add no rotation step.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            switch (info.orientation) {
                case 90: {
                    transpose = "transpose=clock";
                    break;
                }
                case 270: {
                    transpose = "transpose=cclock";
                    break;
                }
            }
        } else {
            switch (info.orientation) {
                case 90: {
                    transpose = "transpose=clock";
                    break;
                }
                case 270: {
                    transpose = "transpose=cclock";
                    break;
                }
            }
        }

        if (transpose != null)
            filters.add(transpose);

        // The width and height are both previewHeight, the x offset is always 0, and the y offset
        // centres the crop along the long side. For a 640x480 preview the result is
        // crop=480:480:0:80. After a 90-degree transpose the frame is 480x640, so a y offset of 80
        // leaves 80 rows above and 80 below.
        String crop = String.format(Locale.ENGLISH, "crop=%d:%d:%d:%d", previewHeight, previewHeight, (previewHeight - previewHeight) / 2, (previewWidth - previewHeight) / 2);
        filters.add(crop);

        String scale = String.format(Locale.ENGLISH, "scale=%d:%d", 480, 480);
        filters.add(scale);


        // Joining with commas makes FFmpeg run the steps in list order: transpose, then crop, then
        // scale. The input size given here is the raw preview size, before any rotation.
        FFmpegFrameFilter frameFilter = new FFmpegFrameFilter(TextUtils.join(",", filters), previewWidth, previewHeight);

        // Input frames are treated as NV21.
        frameFilter.setPixelFormat(avutil.AV_PIX_FMT_NV21);
        frameFilter.setFrameRate(FRAME_RATE);
        try {
            // A start failure is only printed; the loop still runs and each push will then fail
            // into the catch below.
            frameFilter.start();
        } catch (FrameFilter.Exception e) {
            e.printStackTrace();
        }

        isRunning = true;

        while (isRunning) {
            RecordedFrame recordedFrame;
            try {
                recordedFrame = fragment.mRecordedFrameQueue.take();
            } catch (InterruptedException ie) {
                try {
                    frameFilter.stop();
                } catch (FrameFilter.Exception e) {
                    return;
                }
                return;
            }

            if (fragment.mFrameRecorder != null) {
                long timestamp = recordedFrame.getTimestamp();
                // The recorder's timestamp is only ever moved forward, so a frame with an older
                // timestamp does not rewind it.
                if (timestamp > fragment.mFrameRecorder.getTimestamp()) {
                    fragment.mFrameRecorder.setTimestamp(timestamp);
                }
                Frame filteredFrame = null;
                try {
                    frameFilter.push(recordedFrame.getFrame());
                    // pull can return null when the filter has no output ready yet; nothing is
                    // recorded for that frame.
                    filteredFrame = frameFilter.pull();
                } catch (FrameFilter.Exception e) {
                    e.printStackTrace();
                }

                if (filteredFrame != null) {
                    try {
                        fragment.mFrameRecorder.record(filteredFrame);
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The frame goes back for reuse even when no recorder exists, so the producer does not
            // run out of frames.
            fragment.mRecycledFrameQueue.offer(recordedFrame);
        }
        try {
            frameFilter.stop();
        } catch (FrameFilter.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The thread is always interrupted, so a pending or upcoming take() returns; otherwise the
     * loop exits after its current frame.
     */
    public void stopRunning() {
        isRunning = false;
        this.interrupt();
    }
}
