/*
 * Maps each request code constant to the permission set it stands for, checks that set with
 * ContextCompat, and either answers the callback at once or starts the system request.
 * onRequestPermissionResult later turns the grant array into one yes or no for the same code.
 */
package com.talsatec.permisson;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the runtime permissions by request code. The answer reaches the callback at once when
 * already granted, else through onRequestPermissionResult from the screen's
 * onRequestPermissionsResult. A Fragment callback asks through the Fragment, so its own
 * onRequestPermissionsResult gets the answer.
 */
public class PermissionManager {

    /**
     * Request codes, each also the key into getPermissions; they are the codes the system hands
     * back, so they must not clash with other codes the same screen uses.
     */
    public static final int CAMERA = 101;
    public static final int GALLERY = 102;
    public static final int MICROPHONE = 103;
    public static final int VIDEO = 104;
    public static final int CALL = 105;
    public static final int READ_CONTACTS = 106;
    public static final int EDIT_CONTACTS = 107;

    /**
     * Returns a new array for each known code and null for any other, which
     * onRequestPermissionResult uses to tell its own codes apart; a new code needs a case here.
     */
    private static String[] getPermissions(int requestCode) {
        switch (requestCode) {
            case CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case GALLERY:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case MICROPHONE:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case VIDEO:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            case CALL:
                return new String[]{Manifest.permission.CALL_PHONE};
            case READ_CONTACTS:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case EDIT_CONTACTS:
                return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            default:
                return null;
        }
    }

    /**
     * True only when every permission of the code is granted, so GALLERY needs both storage
     * permissions. The code must be one of the constants, since an unknown one has no array to
     * loop over.
     */
    public static boolean checkIfPermissionGranted(Context context, int requestCode) {
        for (String permission : getPermissions(requestCode)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void cameraPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, CAMERA);
    }

    public static void galleryPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, GALLERY);
    }

    public static void audioPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, MICROPHONE);
    }

    public static void videoPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, VIDEO);
    }

    public static void callPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, CALL);
    }

    public static void readContactPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, READ_CONTACTS);
    }

    public static void editContactPermission(Activity activity, PermissionCallBack callBack) {
        requestPermission(activity, callBack, EDIT_CONTACTS);
    }

    private static void requestPermission(Activity activity, PermissionCallBack callBack, int requestCode) {
        // When all are already granted, the callback gets true straight away with no dialog;
        // otherwise it hears back only after the screen forwards its result.
        if (checkIfPermissionGranted(activity, requestCode))
            callBack.onAccessPermission(true, requestCode);
        else if (callBack instanceof Fragment)
            ((Fragment) callBack).requestPermissions(getPermissions(requestCode), requestCode);
        else
            ActivityCompat.requestPermissions(activity, getPermissions(requestCode), requestCode);
    }

    /**
     * Granted only when every permission asked for was. Codes this class did not ask for are left
     * to their owner.
     */
    public static void onRequestPermissionResult(int requestCode, int[] grantResults, PermissionCallBack callBack) {
        if (getPermissions(requestCode) == null)
            return;

        // An empty result array, as when the request is interrupted, counts as denied; otherwise
        // each entry must be granted. For VIDEO with camera granted and audio denied, the two
        // results give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        callBack.onAccessPermission(granted, requestCode);
    }
}
