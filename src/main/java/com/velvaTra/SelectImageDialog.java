/*
 * Shows a two-option dialog: the first option asks PermissionManager for camera permission and the
 * second for gallery permission, each passing the stored callback and the owner activity. Any
 * click dismisses it, so the callback has to be set before the dialog is shown, or null is passed
 * on.
 */
package com.velvaTra;

import android.app.Activity;
import android.view.View;

import com.talsatec.R;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppOptionsDialog;

/**
 * Dialog for choosing between camera and gallery as the image source.
 */

class SelectImageDialog extends AppOptionsDialog {

    private PermissionCallBack permissionCallBack;

    SelectImageDialog(Activity activity) {
        super(activity);

        setOptionOne(R.string.xml_camera, R.color.purple_color);
        setOptionTwo(R.string.xml_gallery, R.color.purple_color);
        setOptionBack(R.string.xml_back);
    }

    void setPermissionCallBack(PermissionCallBack permissionCallBack) {
        this.permissionCallBack = permissionCallBack;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_one:
                // getOwnerActivity returns whatever activity the caller set before showing the
                // dialog.
                PermissionManager.cameraPermission(getOwnerActivity(), permissionCallBack);
                break;
            case R.id.tv_two:
                PermissionManager.galleryPermission(getOwnerActivity(), permissionCallBack);
                break;
            default:
                break;
        }
        // Runs after every click, including the back option and unmatched ids.
        dismiss();
    }
}
