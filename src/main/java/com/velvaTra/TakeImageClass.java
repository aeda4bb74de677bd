/*
 * Drives picking an image from the gallery or the camera for an activity or fragment host. The
 * constructor resolves the target file through FileHandler, and openSelectImageDialog shows the
 * source choice. Once permission is granted, the host calls onAccessPermissionGranted, which
 * starts the camera or the picker, and then forwards onActivityResult, which stores the chosen
 * path in sImagePath. mFileTemp and sImagePath are static, so the most recently built instance
 * sets the values that every instance reads.
 */
package com.velvaTra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.talsatec.MainApplication;
import com.talsatec.contentprovider.InternalStorageContentProvider;
import com.talsatec.enums.Directory;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import java.io.File;
import java.util.List;

/**
 * This class is implemented to take image from gallery or from camera.
 */

public class TakeImageClass {

    private final static String TAG = "TakeImageClass";


    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int RC_TAKE_PICTURE_SINGLE_GALLERY = 0x1;
    public static final int RC_TAKE_PICTURE_CAMERA = 0x2;

    /**
     * Reset to null by setup and openSelectImageDialog so an earlier pick is not read as the new
     * one.
     */
    public static String sImagePath = null;

    private Fragment mFragment;
    private Activity mActivity;

    private static File mFileTemp;
    private SelectImageDialog mSelectImageDialog;

    private boolean useFrontCamera;

    private boolean isCustomCamera;

    /**
     * Only one host is set per instance; the launch methods check the activity first, then the
     * fragment.
     */
    public TakeImageClass(Fragment fragment, Directory directory, String fileKey) {
        mFragment = fragment;
        setup(directory, fileKey);
    }

    public TakeImageClass(Activity activity, Directory directory, String fileKey) {
        mActivity = activity;
        setup(directory, fileKey);
    }

    private void setup(Directory directory, String fileKey) {
        sImagePath = null;
        final FileHandler fileHandler = MainApplication.getFileHandler();
        mFileTemp = fileHandler.getLocalFile(directory, fileKey);
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public File getImageFile() {
        return mFileTemp;
    }

    public void openSelectImageDialog(Activity activity, PermissionCallBack permissionCallBack) {
        sImagePath = null;
        // The dialog is reused, but its owner activity and callback are refreshed each time
        // because onClick reads both.
        if (mSelectImageDialog == null) {
            mSelectImageDialog = new SelectImageDialog(activity);
        }
        mSelectImageDialog.setOwnerActivity(activity);
        mSelectImageDialog.setPermissionCallBack(permissionCallBack);

        // Back key and outside touches cannot close it, so only an option click dismisses it.
        mSelectImageDialog.setCancelable(false);
        if (!mSelectImageDialog.isShowing()) {
            mSelectImageDialog.show();
        }
    }

    public void onAccessPermissionGranted(int mRequestCode) {
        switch (mRequestCode) {
            // camera permission granted
            case 101:
                // isCustomCamera chooses the in-app CameraActivity over the system capture intent.
                if (isCustomCamera) {
                    callCustomCamera();
                } else {
                    takePicture();
                }
                break;

            // storage permission granted
            case 102:
                openGallery();
                break;

            default:
                break;
        }
    }

    /**
     * Returns true for any OK result except a gallery pick with no data or no resolvable path. The
     * camera case takes the prepared target path without checking that the file was written.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_TAKE_PICTURE_SINGLE_GALLERY:

                    if (data == null) {
                        return false;
                    }
                    ContentResolver contentResolver = MainApplication.getInstance().getContentResolver();
                    Uri selectedImage = data.getData();
                    // Reads the DATA column for the picked URI; if the provider gives no row or no
                    // value, the isEmpty check below rejects it.
                    Cursor cursor = contentResolver.query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        sImagePath = cursor.getString(columnIndex);
                    }
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (AppUtils.isEmpty(sImagePath)) {
                        return false;
                    }
                    break;

                case RC_TAKE_PICTURE_CAMERA:
                    // The camera was told to write to mFileTemp, so its path is the result.
                    sImagePath = mFileTemp.getPath();
                    break;

                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public void setIsCustomCamera(boolean isCustomCamera) {
        this.isCustomCamera = isCustomCamera;
    }

    private void takePicture() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri mImageCaptureUri;
            String state = Environment.getExternalStorageState();
            // Uses a file URI when external storage is mounted, and otherwise a content URI from
            // InternalStorageContentProvider built from the file path.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mImageCaptureUri = Uri.fromFile(mFileTemp);
            } else {
                mImageCaptureUri = InternalStorageContentProvider.CONTENT_URI.buildUpon().path(mFileTemp.getPath()).build();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            // These extras are requests that camera apps may read; apps that do not read them
            // ignore them.
            intent.putExtra("return-data", true);
            if (useFrontCamera) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            }
            if (mActivity != null) {
                mActivity.startActivityForResult(intent, RC_TAKE_PICTURE_CAMERA);
            } else if (mFragment != null) {
                mFragment.startActivityForResult(intent, RC_TAKE_PICTURE_CAMERA);
            }
        } catch (ActivityNotFoundException e) {
            // With no camera app installed, the error is only logged and no result ever arrives.
            Logger.debug(getClass().getSimpleName(), "cannot take picture", e);
        }
    }

    private void callCustomCamera() {
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, CameraActivity.class);
            // The custom camera gets the target path as "filePath" and reuses the camera request
            // code, so onActivityResult handles both cameras the same way.
            intent.putExtra("filePath", mFileTemp.getPath());
            mActivity.startActivityForResult(intent, RC_TAKE_PICTURE_CAMERA);
        } else if (mFragment != null) {
            Intent intent = new Intent(mFragment.getContext(), CameraActivity.class);
            intent.putExtra("filePath", mFileTemp.getPath());
            mFragment.startActivityForResult(intent, RC_TAKE_PICTURE_CAMERA);
        }
    }

    private void openGallery() {
        Context activity;
        if (mActivity != null) {
            activity = mActivity;
        } else if (mFragment != null) {
            activity = mFragment.getContext();
        } else { //nothing to do here the object is not properly instantiated
            return;
        }

        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            // Checks that some app answers the pick intent before launching, because starting an
            // unresolvable intent throws; with no match, nothing happens.
            List<ResolveInfo> appList = pm.queryIntentActivities(photoPickerIntent, 0);
            if (!appList.isEmpty()) {
                if (mActivity != null) {
                    mActivity.startActivityForResult(photoPickerIntent, RC_TAKE_PICTURE_SINGLE_GALLERY);
                } else {
                    mFragment.startActivityForResult(photoPickerIntent, RC_TAKE_PICTURE_SINGLE_GALLERY);
                }
            }
        }
    }
}
