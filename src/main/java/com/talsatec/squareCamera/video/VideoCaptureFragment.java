/*
 * Records a square MP4 video from the camera preview plus audio, then shows a review screen where
 * the clip can be saved or retaken. Preview frames arrive in a buffered callback. Only while
 * mRecording is set does it timestamp each frame and copy it into mRecordedFrameQueue, reusing
 * frames from mRecycledFrameQueue when one is available. A video thread and an audio thread are
 * started alongside, and each is given this fragment. Elapsed time is kept as a stack of
 * RecordFragment spans so camera switches and pauses add up, and capture ends past three minutes.
 * initRecorder must run before startRecordingThread, and onStop tears down in pause, threads,
 * camera, recorder order.
 */
package com.talsatec.squareCamera.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.media.ScreenResolution;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.squareCamera.CameraHelper;
import com.talsatec.squareCamera.video.models.RecordFragment;
import com.talsatec.squareCamera.video.models.RecordedFrame;
import com.talsatec.squareCamera.video.recorder.AudioRecordThread;
import com.talsatec.squareCamera.video.recorder.VideoRecordThread;
import com.talsatec.squareCamera.video.tasks.FinishRecordingTask;
import com.talsatec.squareCamera.video.tasks.StartCameraTask;
import com.talsatec.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

public class VideoCaptureFragment extends Fragment implements TextureView.SurfaceTextureListener, View.OnClickListener {

    public static final String TAG = "VideoCaptureFragment";

    /**
     * Longest allowed clip in milliseconds: 1000 * 60 * 3 = 180000, i.e. three minutes; the
     * preview callback starts FinishRecordingTask once the summed fragment time passes it.
     */
    private static final long MAX_VIDEO_LENGTH = 1000 * 60 * 3;

    /**
     * Requested preview size; startPreview replaces previewWidth and previewHeight with the
     * supported size CameraHelper.getOptimalSize picks for these values.
     */
    private static final int PREFERRED_PREVIEW_WIDTH = 640;
    private static final int PREFERRED_PREVIEW_HEIGHT = 480;
    /**
     * Side in pixels of the square output, used for both the recorder's width and height and for
     * the preview crop.
     */
    public static final int FINAL_VIDEO_SIZE = 480;

    private File mVideoPath;

    private AudioRecordThread mAudioRecordThread;
    private VideoRecordThread mVideoRecordThread;

    private FixedRatioCroppedTextureView mPreview;

    private Camera mCamera;
    private int mCameraId;

    public FFmpegFrameRecorder mFrameRecorder;

    private int previewWidth = PREFERRED_PREVIEW_WIDTH;
    private int previewHeight = PREFERRED_PREVIEW_HEIGHT;

    /**
     * Format of frames allocated in the preview callback: unsigned bytes with 2 channels at
     * previewWidth by previewHeight.
     */
    private int frameDepth = Frame.DEPTH_UBYTE;
    private int frameChannels = 2;

    /**
     * Volatile because lifecycle and task code write it while each preview callback reads it;
     * frames are enqueued only while it is true.
     */
    public volatile boolean mRecording = false;

    /**
     * Bounded to 10 in initRecorder and filled by the preview callback.
     */
    public LinkedBlockingQueue<RecordedFrame> mRecordedFrameQueue;
    /**
     * Holds up to 2 already-allocated frames that the callback takes before allocating a new
     * Frame.
     */
    public LinkedBlockingQueue<RecordedFrame> mRecycledFrameQueue;
    /**
     * One entry per recording span; the top is the span in progress, and the sum of durations is
     * the total length so far.
     */
    private Stack<RecordFragment> mRecordFragments;
    private Typeface typeface;

    private FrameLayout frameLayout_camera;
    private RelativeLayout relative_Image, relative_bottom_captured;
    private ImageView photo;
    private Chronometer tv_time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass the output path as the "filePath" argument; the file is deleted on
        // retake or back.
        final String filePath = getArguments().getString("filePath");
        assert filePath != null;
        mVideoPath = new File(filePath);
        typeface = MainApplication.getInstance().getAppTypeFace();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmentcamera_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        frameLayout_camera = (FrameLayout) view.findViewById(R.id.relative_camera);
        relative_Image = (RelativeLayout) view.findViewById(R.id.relative_Image);
        relative_bottom_captured = (RelativeLayout) view.findViewById(R.id.relative_bottom_captured);
        mPreview = (FixedRatioCroppedTextureView) view.findViewById(R.id.camera_preview_view);
        photo = (ImageView) view.findViewById(R.id.photo);
        TextView tv_tag = (TextView) view.findViewById(R.id.tv_tag);

        ImageView swapCameraBtn = (ImageView) view.findViewById(R.id.change_camera);
        ImageView takePhotoBtn = (ImageView) view.findViewById(R.id.iv_press_capture);
        ImageView changeCameraFlashModeBtn = (ImageView) view.findViewById(R.id.flash);
        Button btn_save = (Button) view.findViewById(R.id.btn_save);
        TextView tv_retake = (TextView) view.findViewById(R.id.tv_retake);

        ImageView iv_camera_back = (ImageView) view.findViewById(R.id.iv_camera_back);
        tv_time = (Chronometer) view.findViewById(R.id.tv_time);


        tv_retake.setTypeface(typeface, Typeface.BOLD);
        tv_tag.setTypeface(typeface);
        btn_save.setTypeface(typeface, Typeface.BOLD);
        tv_time.setTypeface(typeface, Typeface.BOLD);

        setCameraVisibility(true);
        tv_tag.setText(getString(R.string.xml_video));
        changeCameraFlashModeBtn.setVisibility(View.GONE);
        swapCameraBtn.setOnClickListener(this);
        changeCameraFlashModeBtn.setOnClickListener(this);

        takePhotoBtn.setOnClickListener(this);

        tv_retake.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        iv_camera_back.setOnClickListener(this);


        // Starts on the front camera; the swap button toggles it.
        mCameraId = CameraHelper.getFrontCameraID(getContext());

        // Height is passed first here and in startPreview, so both places must keep this order;
        // the view crops the preview to the square FINAL_VIDEO_SIZE.
        mPreview.setPreviewSize(previewHeight, previewWidth);
        mPreview.setCroppedSizeWeight(FINAL_VIDEO_SIZE, FINAL_VIDEO_SIZE);
        mPreview.setSurfaceTextureListener(this);
    }



    @Override
    public void onStart() {
        super.onStart();

        // Covers the case where the texture already exists; on first display
        // onSurfaceTextureAvailable starts the preview instead.
        initializeCamera();
    }

    @Override
    public void onStop() {
        super.onStop();

        // pauseRecording only acts while mRecording is true, so it must run before
        // stopRecordingThread clears the flag; the recorder is stopped only after both threads are
        // joined and the camera is released.
        pauseRecording();
        stopRecordingThread();
        stopPreview();
        releaseRecorder();
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // acquireCamera returns false if Camera.open failed, and then no preview is started.
        if (acquireCamera()) {
            startPreview(surface);
        }
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }


    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * true shows the live camera and its controls and hides the captured image panel; false does
     * the reverse.
     */
    public void setCameraVisibility(boolean isShow) {
        relative_Image.setVisibility(isShow ? View.GONE : View.VISIBLE);
        frameLayout_camera.setVisibility(isShow ? View.VISIBLE : View.GONE);
        relative_bottom_captured.setVisibility(isShow ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_camera:
                // mCameraId is compared against the facing constants; if the other camera resolves
                // to the same id, the swap button is hidden instead of restarting the preview.
                final int oldCameraId = mCameraId;
                switch (mCameraId) {
                    case Camera.CameraInfo.CAMERA_FACING_FRONT:
                        mCameraId = CameraHelper.getBackCameraID();
                        break;
                    case Camera.CameraInfo.CAMERA_FACING_BACK:
                    default:
                        mCameraId = CameraHelper.getFrontCameraID(getContext());
                        break;
                }

                if (oldCameraId == mCameraId) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    onChangeCamera();
                }

                break;
            case R.id.iv_press_capture:
                // The capture button toggles: it finishes when recording, otherwise it starts
                // through StartCameraTask.
                if (mRecording) {

                    new FinishRecordingTask(this).execute();

                } else {

                    new StartCameraTask(this).execute();
                }

                break;


            case R.id.tv_retake:
                // Retake discards the recorded file and reopens the camera preview.
                if (mVideoPath.exists()) {
                    mVideoPath.delete();
                }
                photo.setImageBitmap(null);
                setCameraVisibility(true);
                initializeCamera();

                break;

            case R.id.btn_save:
                userThisImage();

                break;
            case R.id.iv_camera_back:
                if (mVideoPath.exists()) {
                    mVideoPath.delete();
                }

                getActivity().finish();

                break;
        }
    }

    private boolean acquireCamera() {
        try {
            // Reuses an already open camera; Camera.open throws if it cannot open the id, and the
            // exception is only logged, leaving mCamera null.
            if (mCamera == null) {
                mCamera = Camera.open(mCameraId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCamera != null;
    }

    private void initializeCamera() {
        acquireCamera();

        tv_time.setText("");

        // Null until the TextureView's surface is available.
        final SurfaceTexture surfaceTexture = mPreview.getSurfaceTexture();
        if (mCamera != null && surfaceTexture != null) {
            startPreview(surfaceTexture);
        }
    }

    private void startPreview(SurfaceTexture surfaceTexture) {
        final Camera.Parameters parameters = mCamera.getParameters();

        final Camera.Size previewSize = CameraHelper.getOptimalSize(parameters.getSupportedPreviewSizes(), PREFERRED_PREVIEW_WIDTH, PREFERRED_PREVIEW_HEIGHT);
        // When the supported size differs from the current one, the view is resized and laid out
        // again so the crop matches the real frame size.
        if (previewWidth != previewSize.width || previewHeight != previewSize.height) {
            previewWidth = previewSize.width;
            previewHeight = previewSize.height;
            mPreview.setPreviewSize(previewHeight, previewWidth);
            mPreview.requestLayout();
        }
        parameters.setPreviewSize(previewWidth, previewHeight);
        // Tells the camera driver the preview is used for video recording.
        parameters.setRecordingHint(true);
        mCamera.setParameters(parameters);

        final int orientation = CameraHelper.getDisplayOrientation(getActivity(), mCameraId);
        Logger.debug(TAG, "orientation: " + orientation);
        mCamera.setDisplayOrientation(orientation);

        // Sized for the default NV21 preview format at 12 bits per pixel: 640 * 480 * 3 / 2 =
        // 460800 bytes. A single buffer is registered, so the camera delivers another frame only
        // after a path hands it back with addCallbackBuffer.
        byte[] bufferByte = new byte[previewWidth * previewHeight * 3 / 2];
        mCamera.addCallbackBuffer(bufferByte);
        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (!mRecording) {
                    mCamera.addCallbackBuffer(data); // important!!!
                    return;
                }

                // While the audio thread is not yet recording, the top fragment's start keeps
                // moving forward, so video time begins when audio does.
                if (!mAudioRecordThread.isRecording()) {
                    mRecordFragments.peek().setStartTimestamp(System.currentTimeMillis());
                    mCamera.addCallbackBuffer(data); // important!!!
                    return;
                }

                // The current span is popped so calculateTotalRecordedTime sums only earlier
                // spans, then it is pushed back. Example: earlier spans of 4000 ms and a current
                // start 1500 ms ago give 5500 ms.
                RecordFragment curFragment = mRecordFragments.pop();
                final long recordedTime = calculateTotalRecordedTime();
                mRecordFragments.push(curFragment);
                final long curRecordedTime = System.currentTimeMillis() - curFragment.getStartTimestamp() + recordedTime;
                if (curRecordedTime > MAX_VIDEO_LENGTH) {
                    new FinishRecordingTask(VideoCaptureFragment.this).execute();
                    return;
                }


                // Milliseconds times 1000, i.e. microseconds: 5500 ms becomes 5500000.
                final long timestamp = 1000 * curRecordedTime;
                Frame frame;

                RecordedFrame recordedFrame = mRecycledFrameQueue.poll();
                if (recordedFrame != null) {
                    frame = recordedFrame.getFrame();
                    recordedFrame.setTimestamp(timestamp);
                } else {
                    frame = new Frame(previewWidth, previewHeight, frameDepth, frameChannels);
                    recordedFrame = new RecordedFrame(timestamp, frame);
                }

                ((ByteBuffer) frame.image[0].position(0)).put(data);
                // offer returns false when 10 frames are already queued, so this frame is dropped
                // instead of blocking the camera thread.
                mRecordedFrameQueue.offer(recordedFrame);

                mCamera.addCallbackBuffer(data); // important!!!
            }
        });

        try {
            mCamera.setPreviewTexture(surfaceTexture);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        mCamera.startPreview();
    }

    /**
     * Synchronized, so two calls cannot both pass the null check and release the same camera; the
     * callback is cleared before release.
     */
    public synchronized void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void onChangeCamera() {
        // Recording state is captured first because stopRecordingThread clears mRecording. Only
        // the threads are restarted, so the existing recorder, queues and fragment stack carry
        // over to the new camera.
        boolean isRecording = this.mRecording;
        mRecording = false;
        stopRecordingThread();

        stopPreview();
        if (!acquireCamera()) {
            stopRecordingThread();
            Logger.debug(TAG, "onChangeCamera: recording stopped");
        } else {
            startPreview(mPreview.getSurfaceTexture());
            if (isRecording) {
                startRecordingThread();
            }
        }
    }

    /**
     * Does nothing if already recording. If mFrameRecorder.start fails, the error is logged and
     * mRecording stays false.
     */
    public void resumeRecording() {
        if (!mRecording) {
            initRecorder();

            try {
                mFrameRecorder.start();
            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
                return;
            }

            // post runs the chronometer update on the UI thread, whatever thread calls this
            // method.
            tv_time.post(new Runnable() {
                @Override
                public void run() {
                    tv_time.setVisibility(View.VISIBLE);
                    tv_time.setBase(SystemClock.elapsedRealtime());
                    tv_time.start();
                }
            });

            // Pushed before the threads start, so the preview callback finds a fragment to peek
            // once mRecording is set.
            final RecordFragment recordFragment = new RecordFragment();
            recordFragment.setStartTimestamp(System.currentTimeMillis());
            mRecordFragments.push(recordFragment);

            startRecordingThread();
        }
    }

    private void initRecorder() {
        // Each call replaces the queues, the fragment stack and the recorder, so the durations of
        // earlier fragments are no longer counted.
        mRecordedFrameQueue = new LinkedBlockingQueue<>(10);

        mRecycledFrameQueue = new LinkedBlockingQueue<>(2);
        mRecordFragments = new Stack<>();

        // 480 by 480 output with one audio channel, written as MP4 to mVideoPath, with 44100 Hz
        // audio and 30 fps H.264 set for fast, low-latency encoding.
        mFrameRecorder = new FFmpegFrameRecorder(mVideoPath,
                FINAL_VIDEO_SIZE,
                FINAL_VIDEO_SIZE, 1);
        mFrameRecorder.setFormat("mp4");
        mFrameRecorder.setSampleRate(44100);
        mFrameRecorder.setFrameRate(30);
        mFrameRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        mFrameRecorder.setVideoOption("preset", "superfast");
        mFrameRecorder.setVideoOption("tune", "zerolatency");
    }

    private void startRecordingThread() {
        startVideoRecordingThread();
        startAudioRecordingThread();

        // Set only after both threads exist, so the preview callback does not read a null
        // mAudioRecordThread while recording.
        mRecording = true;
    }

    private void startVideoRecordingThread() {
        mVideoRecordThread = new VideoRecordThread(this, mCameraId, previewWidth, previewHeight);
        mVideoRecordThread.start();
    }

    private void startAudioRecordingThread() {
        mAudioRecordThread = new AudioRecordThread(this);
        mAudioRecordThread.start();
    }

    public void pauseRecording() {
        if (mRecording) {
            // Closes the current span so its duration counts, then shows the review panel.
            // mRecording is left set, and stopRecordingThread clears it.
            mRecordFragments.peek().setEndTimestamp(System.currentTimeMillis());

            tv_time.stop();

            setCameraVisibility(false);


        }
    }

    public void stopRecordingThread() {
        // The flag is cleared first so the preview callback stops enqueueing before the threads
        // are asked to stop; each join waits for its thread to end before the reference is
        // dropped.
        mRecording = false;
        stopAudioRecordingThread();
        stopVideoRecordingThread();
    }

    private void stopAudioRecordingThread() {
        if (mAudioRecordThread != null) {
            mAudioRecordThread.stopRunning();
            try {
                mAudioRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mAudioRecordThread = null;
        }

    }

    private void stopVideoRecordingThread() {
        if (mVideoRecordThread != null) {
            mVideoRecordThread.stopRunning();
            try {
                mVideoRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mVideoRecordThread = null;
        }
    }

    /**
     * Queues and the stack are dropped before the recorder is stopped; a stop failure is only
     * logged, and the field is nulled either way.
     */
    public void releaseRecorder() {
        mRecordedFrameQueue = null;
        mRecycledFrameQueue = null;
        mRecordFragments = null;

        try {
            if (mFrameRecorder != null) {
                mFrameRecorder.stop();
            }
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }

        mFrameRecorder = null;
    }

    /**
     * Needs the stack created by initRecorder; an empty stack gives 0.
     */
    public long calculateTotalRecordedTime() {
        long recordedTime = 0;
        for (RecordFragment recordFragment : mRecordFragments) {
            recordedTime += recordFragment.getDuration();
        }

        return recordedTime;
    }

    /**
     * Hands the recorded file's Uri back to the hosting activity, which must be a CameraActivity.
     */
    private void userThisImage() {
        ((CameraActivity) getActivity()).returnPhotoUri(Uri.fromFile(mVideoPath));
    }

    public String getAbsolutePath() {
        return mVideoPath.getAbsolutePath();
    }


    /**
     * Shows the thumbnail and sizes it to a square as wide as the screen.
     */
    public void setImageBitmap(Bitmap bitmap) {
        photo.setImageBitmap(bitmap);

        ScreenResolution screenResolution=new ScreenResolution(getActivity());
        int W =screenResolution.getWidth();
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(W,W);
        photo.setLayoutParams(lp1);

    }
}
