/*
 * Shows a title-less dialog that explains why a permission is needed, with one button that closes
 * it and opens this app's system settings page. The static helpers build the dialog from a pair of
 * string resources, show it at once and return it. requestPermission picks the helper from a
 * numeric code. The text is resolved in the constructor and is only bound to the layout's views in
 * onCreate, which runs when the dialog is first shown.
 */
package com.talsatec.permisson;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talsatec.R;

public class PermissionDialog extends Dialog {

    private String first_title,Second_title;

    public static void requestPermission(final Context context, int permissonCode){
        // There is no default branch, so any other code, such as 105, returns without showing a
        // dialog.
        switch (permissonCode){
            // camera
            case 101:
                requestCameraPermission(context);
                break;
            // gallery
            case 102:
                requestGalleryPermission(context);
                break;
            // microphone
            case 103:
                requestMicrophonePermission(context);
                break;
            // video recorder
            case 104:
                requestVideoPermission(context);
                break;
            // contacts
            case 106:
            // Both 106 and 107 fall through to the same contacts dialog.
            case 107:
                requestContactPermission(context);
                break;
        }
    }

    /**
     * The dialog is returned already showing, so the caller can keep it and dismiss it later.
     */
    public static PermissionDialog requestMicrophonePermission(final Context context){
        PermissionDialog dialog = new PermissionDialog(context, R.string.permission_title_about_audio,R.string.need_permission_setting_description_audio);
        dialog .show();
        return dialog;
    }

    public static PermissionDialog requestVideoPermission(final Context context){
        PermissionDialog dialog = new PermissionDialog(context, R.string.permission_title_about_video,R.string.need_permission_setting_description_video);
        dialog .show();
        return dialog;
    }
    public static PermissionDialog requestGalleryPermission(final Context context){
        PermissionDialog dialog = new PermissionDialog(context, R.string.permission_title_about_storage,R.string.need_permission_setting_description_storage);
        dialog .show();
        return dialog ;
    }
    public static PermissionDialog requestCameraPermission(final Context context){
        PermissionDialog dialog = new PermissionDialog(context, R.string.permission_title_about_camera,R.string.need_permission_setting_description_camera);
        dialog .show();
        return dialog ;
    }
    public static PermissionDialog requestContactPermission(final Context context){
        PermissionDialog dialog = new PermissionDialog(context, R.string.permission_title_about_contacts,R.string.need_permission_setting_description_contacts);
        // Back presses and outside touches cannot close this one, so the OK button is the only way
        // out.
        dialog .setCancelable(false);
        dialog .show();
        return dialog ;
    }

    /**
     * Takes string resource ids and resolves them right away, so an invalid id fails here with a
     * Resources.NotFoundException rather than in onCreate.
     */
    public PermissionDialog(Context context,int title, int description) {
        super(context);
        first_title = context.getString(title);
        Second_title = context.getString(description);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the framework throws once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window=getWindow();
        if(null!=window){
            // Replaces the default window background with a fully transparent color.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        setContentView(R.layout.dialog_need_permission);
        TextView txt_ok =(TextView) findViewById(R.id.txt_ok);
        TextView txt_main_title = (TextView) findViewById(R.id.txt_main_title);
        TextView text_second_title = (TextView) findViewById(R.id.text_second_title);
        txt_main_title.setText(first_title);
        text_second_title.setText(Second_title);
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, so it is gone when the user comes back from the
                // settings screen.
                dismiss();
                // open this app's system settings page so the user can grant the permission
                Intent intent =new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The context may not be an Activity, and starting an activity from a non-Activity
                // context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });

    }
}
