/*
 * Runs a square photo capture screen: it opens a camera, streams NV21 preview frames into a cached
 * frame, and on capture hands that frame to a background task. That task writes the image to the
 * temp file and returns a bitmap for review. The lifecycle and surface callbacks drive
 * restartPreview and startCameraPreview. A preview only starts once both the camera and the
 * surface holder exist. A delayed runnable enables capture after each start, and stopCameraPreview
 * disables it. The temp file is deleted on retake, on back, and on destroy, unless the user chose
 * to keep it.
 */
package com.talsatec.squareCamera.photo;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.animation.ResizeAnimation;
import com.talsatec.app.views.SquareImageView;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.squareCamera.CameraHelper;
import com.talsatec.utils.AppProgressDialog;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.bytedeco.javacv.Frame;

public class CameraFragment extends Fragment implements MediaRecorder.OnInfoListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SurfaceHolder.Callback, Camera.PreviewCallback
{
    public static final String TAG=CameraFragment.class.getSimpleName();

    private ImageView changeCameraFlashModeBtn;
    private RelativeLayout relative_Image,relative_bottom_captured,relative_camera;
    private View topCoverView,btnCoverView;
    private Chronometer tv_time;
    protected Frame cachedFrame;
    private SquareImageView photo;
    private SquareCameraPreview mPreviewView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private String mFlashMode;
    /**
     * Integer.MIN_VALUE marks "no camera chosen yet", and restartPreview replaces it with the
     * front camera id.
     */
    private int mCameraId = Integer.MIN_VALUE;
    private File tempFile;
    /**
     * Capture needs both mIsSafeToTakePhoto and mIsFrameCaptured: the first is set 500 ms after a
     * preview starts, the second once a frame has arrived after that. useThisImage keeps onDestroy
     * from deleting tempFile.
     */
    private boolean mIsSafeToTakePhoto,mIsFrameCaptured,useThisImage;
    private Handler uiHandler;
    private Typeface typeface;
    private AppProgressDialog progressDialog;
    public static final String CAMERA_ID_KEY = "camera_id";
    public static final String CAMERA_FLASH_KEY = "flash_mode";
    /**
     * Posted 500 ms after each preview start and removed in stopCameraPreview, so a stopped
     * preview never re-enables capture.
     */
    private Runnable previewStart = new Runnable() {
        @Override
        public void run() {
            setSafeToTakePhoto(true);
            setCameraFocusReady(true);
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass "filePath" in the arguments; it becomes the file the captured image
        // is written to and returned from.
        String filePath = getArguments().getString("filePath");
        assert filePath != null;
        uiHandler = new Handler();
        typeface = MainApplication.getInstance().getAppTypeFace();
        tempFile = new File(filePath);
        mCameraId = CameraHelper.getFrontCameraID(getContext());
        mFlashMode =Camera.Parameters.FLASH_MODE_OFF;

        // Saved camera id and flash mode override the defaults, so a recreated fragment keeps the
        // user's choices.
        if (savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt(CAMERA_ID_KEY, mCameraId);
            mFlashMode = savedInstanceState.getString(CAMERA_FLASH_KEY, mFlashMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragmentcamera, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         relative_camera =(RelativeLayout) view.findViewById(R.id.relative_camera);
        relative_Image =(RelativeLayout) view.findViewById(R.id.relative_Image);
        relative_bottom_captured =(RelativeLayout) view.findViewById(R.id.relative_bottom_captured);
        mPreviewView = (SquareCameraPreview) view.findViewById(R.id.camera_preview_view);
        photo =(SquareImageView) view.findViewById(R.id.photo);

        TextView tv_tag = (TextView) view.findViewById(R.id.tv_tag);
        topCoverView = view.findViewById(R.id.cover_top_view);
        btnCoverView = view.findViewById(R.id.cover_bottom_view);

        ImageView swapCameraBtn = (ImageView) view.findViewById(R.id.change_camera);
        ImageView takePhotoBtn  = (ImageView) view.findViewById(R.id.iv_press_capture);
        changeCameraFlashModeBtn  = (ImageView) view.findViewById(R.id.flash);

        Button btn_save  = (Button) view.findViewById(R.id.btn_save);
        TextView tv_retake  = (TextView) view.findViewById(R.id.tv_retake);
        ImageView iv_camera_back = (ImageView) view.findViewById(R.id.iv_camera_back);
         tv_time = (Chronometer) view.findViewById(R.id.tv_time);

        tv_retake.setTypeface(typeface, Typeface.BOLD);
        tv_tag.setTypeface(typeface);
        btn_save.setTypeface(typeface, Typeface.BOLD);
        tv_time.setTypeface(typeface, Typeface.BOLD);

        setCameraVisibility(true);
        // The fragment itself receives the surface callbacks; the preview can only start once
        // surfaceCreated has supplied the holder.
        mPreviewView.getHolder().addCallback(this);
        tv_tag.setText(getString(R.string.xml_photo));
        changeCameraFlashModeBtn.setVisibility(View.VISIBLE);
        mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
         setupFlashMode();

        swapCameraBtn.setOnClickListener(this);
        changeCameraFlashModeBtn.setOnClickListener(this);
        takePhotoBtn.setOnClickListener(this);
        tv_retake.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        iv_camera_back.setOnClickListener(this);

    }
    @Override
    public void onGlobalLayout()
    {
        // Example: a camera area 1600 px tall gives 800, and a cover 1080 px wide gives 800 - 540
        // = 260 for each cover; two 260 px covers plus a 1080 px middle band make 1600.
        int initialHeight =relative_camera.getHeight() /2;
        // The listener is removed first so the animation runs on the first layout pass only.
        mPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int finalHeight = initialHeight - (topCoverView.getWidth() / 2);

        ResizeAnimation resizeTopAnimation = new ResizeAnimation(topCoverView, finalHeight);
        resizeTopAnimation.setDuration(800);
        resizeTopAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        topCoverView.startAnimation(resizeTopAnimation);


        ResizeAnimation resizeBtmAnimation = new ResizeAnimation(btnCoverView, finalHeight);
        resizeBtmAnimation.setDuration(800);
        resizeBtmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        btnCoverView.startAnimation(resizeBtmAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the surface does not exist yet, this only opens the camera; surfaceCreated starts the
        // preview later.
        restartPreview();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CAMERA_ID_KEY, mCameraId);
        outState.putString(CAMERA_FLASH_KEY, mFlashMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // The camera is released in onStop so other apps can open it; onResume reopens it.
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!useThisImage && tempFile.exists())
            tempFile.delete();
    }

    /**
     * 获取照相机实例
     *
     * @param cameraID
     */
    private void getCamera(int cameraID)
    {
        // Open failures are logged. mCamera then stays null and startCameraPreview does
        // nothing.
        try
        {
            if (mCamera == null) {
                mCamera = Camera.open(cameraID);
            }
        }
        catch (Exception ex) {
            Logger.debug(TAG, "Camera could not be opened", ex);
        }

        if (mCamera != null) {
            mPreviewView.setCamera(mCamera);
        }
    }

    /**
     * 重新启动预览
     */
    private void restartPreview()
    {
        // The camera is released and reopened rather than only restarted, because mCameraId may
        // have changed. The cached frame is dropped because the new preview size may differ.
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
            cachedFrame = null;
        }

        tv_time.setText("");

        if(mCameraId== Integer.MIN_VALUE)
            mCameraId = CameraHelper.getFrontCameraID(getContext());
        getCamera(mCameraId);
        startCameraPreview();
    }

    /**
     * 开始预览
     */
    private void startCameraPreview() {
        // Orientation and parameters are applied before the display is attached. The buffer is
        // then sized from the parameters setupCamera just wrote, so it matches the chosen preview
        // size and the NV21 format.
        if (mCamera != null && mSurfaceHolder != null) {
            determineDisplayOrientation();
            setupCamera();

            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            } catch (Exception ex) {
                Logger.debug(TAG, "Could happen if the camera is being closed", ex);
            }

            int previewFormat=mCamera.getParameters().getPreviewFormat();;
            Camera.Size cameraPreviewSize = mCamera.getParameters().getPreviewSize();

            // The frame holds width × height × 2 bytes, which is more than one NV21 frame of 1.5
            // bytes per pixel, so the copy in onPreviewFrame fits.
            cachedFrame = new Frame(cameraPreviewSize.width, cameraPreviewSize.height, Frame.DEPTH_UBYTE, 2);
            // A single buffer is queued; no further frames are delivered until onPreviewFrame
            // hands it back.
            mCamera.addCallbackBuffer(createPreviewBuffer(cameraPreviewSize, previewFormat));
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();

            uiHandler.postDelayed(previewStart, 500);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Frames arriving before the delayed runnable or after a capture are not copied, but the
        // buffer is still returned so the preview keeps running.
        if (mIsSafeToTakePhoto) {
            ((ByteBuffer) cachedFrame.image[0].position(0)).put(bytes);
            mIsFrameCaptured = true;
        }
        camera.addCallbackBuffer(bytes);
    }

    private byte[] createPreviewBuffer(Camera.Size size, int previewFormat)
    {
        final int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
        // Example: 640 × 480 in NV21 (12 bits per pixel) gives 640 * 480 * 12 / 8 = 460800 bytes.
        final int bufferSize = size.width * size.height * bitsPerPixel / 8;
        return new byte[bufferSize];
    }

    private void stopCameraPreview() {
        // Removing the pending runnable stops a preview that starts and then quickly stops from
        // turning capture back on.
        uiHandler.removeCallbacks(previewStart);
        setSafeToTakePhoto(false);
        setCameraFocusReady(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
        }
        mPreviewView.setCamera(null);
    }

    private void setSafeToTakePhoto(boolean isSafeToTakePhoto) {
        mIsSafeToTakePhoto = isSafeToTakePhoto;
        // Clearing the captured flag means a fresh frame must arrive after capture is enabled
        // before takePicture proceeds.
        mIsFrameCaptured = false;
    }

    private void setCameraFocusReady(boolean isFocusReady) {
        // Focus readiness is only forwarded while the preview view is attached to a window.
        if (this.mPreviewView != null  && mPreviewView.getWindowToken() != null) {
            this.mPreviewView.setIsFocusReady(isFocusReady);
        }
    }

    /**
     * 设置相机可见
     * **/
    private void setCameraVisibility(boolean isShow)
    {
            // true shows the live camera and the bottom bar and hides the captured image; false
            // does the reverse.
            relative_Image.setVisibility(isShow?View.GONE:View.VISIBLE);
            relative_camera.setVisibility(isShow?View.VISIBLE:View.GONE);
        relative_bottom_captured.setVisibility(isShow?View.VISIBLE:View.GONE);
    }

    /**
     * 设置闪光灯模式
     * **/
    private void setupFlashMode()
    {
        // Only the icon changes here; flash modes other than on and off leave the icon as it was.
        switch (mFlashMode)
        {
            case Camera.Parameters.FLASH_MODE_ON:
                changeCameraFlashModeBtn.setImageResource(R.drawable.ic_camera_flashlight_on);
                break;

            case Camera.Parameters.FLASH_MODE_OFF:
                changeCameraFlashModeBtn.setImageResource(R.drawable.ic_camera_flash_off);
                break;
        }
    }

    /**
     * 确定显示方向
     * **/
    private void determineDisplayOrientation() {
        int displayOrientation = CameraHelper.getDisplayOrientation(getActivity(), mCameraId);
        if (mCamera != null) {
            mCamera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * 配置相机
     * **/
    private void setupCamera()
    {
        Camera.Parameters parameters = mCamera.getParameters();
        Camera.Size bestPreviewSize = CameraHelper.determineBestPreviewSize(parameters);
        Camera.Size bestPictureSize = CameraHelper.determineBestPictureSize(parameters);

        // 设置预览和图像大小
        parameters.setPreviewSize(bestPreviewSize.width,bestPreviewSize.height);
        parameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // 开启持续聚焦
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        // 如果闪光模式可用设置闪光模式
        List<String> supportedFlashModes  = parameters.getSupportedFlashModes();
        // The flash button is hidden when the camera lists no flash modes, lists only off, or does
        // not support the current mode.
        if (supportedFlashModes  != null && !supportedFlashModes .isEmpty()) {
            if (supportedFlashModes .size() == 1 && supportedFlashModes .contains(Camera.Parameters.FLASH_MODE_OFF)) {
                changeCameraFlashModeBtn.setVisibility(View.INVISIBLE);
            } else {
                if (supportedFlashModes .contains(mFlashMode)) {
                    parameters.setFlashMode(mFlashMode);
                    changeCameraFlashModeBtn.setVisibility(View.VISIBLE);
                } else {
                    changeCameraFlashModeBtn.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            changeCameraFlashModeBtn.setVisibility(View.INVISIBLE);
        }

        // This runs again on each flash toggle so the new mode takes effect on the open camera.
        mCamera.setParameters(parameters);
    }

    /**
     * 检测拍照和构建流水线处理图像
     * **/
    private void takePicture() {
        // Taps before a frame has been cached, or during a capture already in progress, are
        // ignored.
        if (mIsSafeToTakePhoto && mIsFrameCaptured) {
            if(progressDialog==null)
                progressDialog = AppUtils.initializeProgressDialog(getContext());
            else
                progressDialog.showOnlyProgress();

            // Capture stays disabled until the preview is restarted through retake, resume, or a
            // surface change.
            setSafeToTakePhoto(false);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);

            // The task reads this fragment's cachedFrame, writes tempFile, and calls loadBitmap
            // when done.
            LoadCameraPictureAsyncTask loadCameraPictureAsyncTask = new LoadCameraPictureAsyncTask(info,this);
            loadCameraPictureAsyncTask.execute(tempFile);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.mSurfaceHolder = holder;
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.mSurfaceHolder = holder;
        // Any size or format change reopens the camera through restartPreview, so the preview is
        // rebuilt for the new surface.
        restartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCameraPreview();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_retake:
            {
                // Retake discards the file and the shown image, then goes back to the live
                // preview.
                if (tempFile.exists())
                    tempFile.delete();
                photo.setImageBitmap(null);
                setCameraVisibility(true);
                restartPreview();
            }
            break;

            case R.id.btn_save:
            useThisImage();
            break;

            case R.id.iv_camera_back:
            {
                if (tempFile.exists())
                    tempFile.delete();
                getActivity().finish();
            }
            break;
            case R.id.flash:
                // Any mode other than on, including a restored unsupported one, toggles to on.
                switch (mFlashMode)
                {
                    case Camera.Parameters.FLASH_MODE_ON:
                        mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                        break;
                    default:
                        mFlashMode = Camera.Parameters.FLASH_MODE_ON;
                        break;
                }
                setupFlashMode();
                if (mCamera != null)
                    setupCamera();
            break;
            case R.id.iv_press_capture:
                takePicture();
                break;
            case R.id.change_camera:
                {
                    int oldCameraId = mCameraId;
                    // The id is compared with the facing constants: an id equal to
                    // CAMERA_FACING_FRONT (1) switches to the back camera id, and any other id
                    // switches to the front camera id.
                    switch (mCameraId) {
                        case Camera.CameraInfo.CAMERA_FACING_FRONT:
                            mCameraId = CameraHelper.getBackCameraID();
                            break;
                        case Camera.CameraInfo.CAMERA_FACING_BACK:
                        default:
                            mCameraId = CameraHelper.getFrontCameraID(getContext());
                            break;
                    }
                    // If the lookup returns the same id, as on a device with a single camera, the
                    // switch button is hidden instead of restarting the preview.
                    if (oldCameraId == mCameraId) {
                        v.setVisibility(View.INVISIBLE);
                    } else {
                        restartPreview();
                    }
                }
            break;
        }
    }

    public void loadBitmap(Bitmap bitmap)
    {
        setCameraVisibility(false);
        // progressDialog is set by takePicture before the task starts, so it exists when this
        // callback runs.
        progressDialog.dismiss();
        photo.setImageBitmap(bitmap);
    }

    private void useThisImage()
    {
        // Setting the flag first makes onDestroy keep the file whose URI is handed to the
        // activity.
        useThisImage = true;
        ((CameraActivity)getActivity()).returnPhotoUri(Uri.fromFile(tempFile));
    }
}
