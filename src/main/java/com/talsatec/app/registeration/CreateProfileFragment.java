/*
 * Registration screen that collects a display name and an optional picture, runs the contact sync,
 * and then saves the profile before opening the tabs screen. Contact-permission results start
 * SyncContactsService, and the contact-sync broadcast handled in BaseFragment moves contactSync to
 * COMPLETED. Pressing the button validates the name and sets syncProfile; the profile is sent only
 * once both the request and a completed sync exist, whichever comes last. Saving first uploads any
 * picked picture, whose outcome returns through the upload broadcasts into onProfilePicUpload,
 * then sets the profile over the authenticated connection, and onSyncedProfile ends the flow.
 */
package com.talsatec.app.registeration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvaTra.FileHandler;
import com.velvaTra.TakeImageClass;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.Directory;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppProgressDialog;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapScaleDelegate;
import com.talsatec.utils.BitmapUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

/**
 * Used to create user profile.Also it starts the contact sync.
 */
public class CreateProfileFragment extends BaseFragment implements TextWatcher, View.OnClickListener, PermissionCallBack, BitmapScaleDelegate, AppProgressDialog.OnProgressFinish, View.OnTouchListener {
    private static final String TAG = "CreateProfileFragment";

    /**
     * To select user image
     */
    private TakeImageClass mTakeImageClass;

    /**
     * Button to create new account(Start Wafer)
     */
    private Button bt_start_wafer;

    /**
     * User name text box
     */
    private EditText ed_user_name;

    /**
     * To show user image.
     */
    private CircleImageView iv_reg_userImage;

    /**
     * Application common font
     */
    private Typeface mTypeface;

    /**
     * TextView to show Image(Optional)
     */
    private TextView tv_image_hint;

    private AppProgressDialog loadingDialog;

    private enum CONTACTS_SYNC_STATE {
        INVALID, SYNCING, COMPLETED
    }

    /**
     * Moves from INVALID to SYNCING when the sync service is started and to COMPLETED on the first
     * completion.
     */
    private CONTACTS_SYNC_STATE contactSync = CONTACTS_SYNC_STATE.INVALID;

    /**
     * True while the user has asked to create the profile; cleared when the name is rejected or a
     * contact permission is refused, so a later sync completion just closes the dialog.
     */
    private boolean syncProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTypeface = MainApplication.getInstance().getAppTypeFace();
        loadingDialog = new AppProgressDialog(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.create_profile_fragment, container, false);

        initialiseLayoutVariables(rootView);
        rootView.setOnTouchListener(this);

        // The temp picture is deleted before the picker is set up, so a file left from an earlier
        // visit is not shown or uploaded; updateProfilePic and the picker reuse the same directory
        // and name.
        MainApplication.getFileHandler().deleteFile(Directory.temp, "tempProfilePic");
        mTakeImageClass = new TakeImageClass(this, Directory.temp, "tempProfilePic");
        mTakeImageClass.setUseFrontCamera(true);
        mTakeImageClass.setIsCustomCamera(true);
        updateProfilePic();

        return rootView;
    }

    private void initialiseLayoutVariables(final View rootView) {
        iv_reg_userImage = (CircleImageView) rootView.findViewById(R.id.iv_reg_userImage);
        ed_user_name = (EditText) rootView.findViewById(R.id.ed_user_name);
        TextView tv_wafer_name = (TextView) rootView.findViewById(R.id.tv_wafer_name);
        tv_image_hint = (TextView) rootView.findViewById(R.id.tv_reg_userimage_hint);
        TextView tv_optional = (TextView) rootView.findViewById(R.id.tv_optional);
        TextView tv_reg_logo_desc = (TextView) rootView.findViewById(R.id.tv_reg_logo_desc);
        TextView tv_reg_welcome_wafer = (TextView) rootView.findViewById(R.id.tv_reg_welcome_wafer);
        TextView tv_res_bottom_copyright = (TextView) rootView.findViewById(R.id.tv_res_bottom_copyright);
        bt_start_wafer = (Button) rootView.findViewById(R.id.bt_registration_next);


        bt_start_wafer.setTypeface(mTypeface);
        ed_user_name.setTypeface(mTypeface);
        tv_image_hint.setTypeface(mTypeface);
        tv_wafer_name.setTypeface(mTypeface);
        tv_reg_logo_desc.setTypeface(mTypeface);
        tv_reg_welcome_wafer.setTypeface(mTypeface);
        tv_res_bottom_copyright.setTypeface(mTypeface);
        tv_optional.setTypeface(mTypeface);

        bt_start_wafer.setOnClickListener(this);
        iv_reg_userImage.setOnClickListener(this);
        ed_user_name.addTextChangedListener(this);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PermissionManager.editContactPermission(getActivity(), this);
    }

    @Override
    public void onDestroy() {
        loadingDialog.closeDialog();
        // Closes the dialog before BaseFragment closes its own Realm.
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that TakeImageClass accepts are handled. For request code 1 the picture at
        // TakeImageClass.sImagePath is scaled into the output file with this fragment as the
        // BitmapScaleDelegate; for code 2 the output file is displayed as it is.
        if (mTakeImageClass.onActivityResult(requestCode, resultCode, data)) {
            File output = mTakeImageClass.getImageFile();
            switch (requestCode) {
                case 1: {
                    String path = TakeImageClass.sImagePath;
                    BitmapUtils.createScaledBitmap(getContext(), new File(path), this, output);
                }
                break;

                case 2:
                    onScaled(output);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_reg_userImage:
                mTakeImageClass.openSelectImageDialog(getActivity(), this);
                break;

            case R.id.bt_registration_next:


                String fullName = ed_user_name.getText().toString().trim();
                AppUtils.hideKeyboard(ed_user_name);

                // The name is trimmed first, so a name of only spaces counts as empty.
                if (AppUtils.isEmpty(fullName)) {
                    syncProfile = false;
                    Toast.makeText(getActivity(), R.string.val_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reject names starting with a digit or containing consecutive whitespace
                if (fullName.matches("^[0-9].*|.*\\s{2,}.*")) {
                    // For example "7 Ann" and "Ann  Lee" fail while "Ann Lee" passes, since
                    // matches tests the whole trimmed string.
                    syncProfile = false;
                    Toast.makeText(getActivity(), R.string.val_name_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Without a connection nothing more happens and the button stays clickable. With
                // one, the button is disabled until onSyncedProfile or a refused contact
                // permission re-enables it.
                if (AppUtils.isConnectingToInternet()) {
                    bt_start_wafer.setClickable(false);
                    callSetProfileService();
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the background changes with the text length; the click stays enabled and the real
        // checks run in onClick.
        bt_start_wafer.setBackgroundResource(editable != null && editable.length() >= 1 ? R.drawable.ic_green_bt_bg : R.drawable.ic_gray_bt_bg);

    }

    /**
     * Syncs the profile once the contact sync is done, otherwise waits for it.
     */
    private void callSetProfileService() {
        syncProfile = true;

        // INVALID means no sync was started yet, so the contact permission is asked again and a
        // grant starts the sync. SYNCING shows the waiting dialog and lets its timer call
        // onProgressTimerElapsed. COMPLETED saves at once.
        switch (contactSync) {
            case INVALID:
                PermissionManager.editContactPermission(getActivity(), this);
                break;
            case SYNCING:
                loadingDialog.setDialogMsg(AppProgressDialog.Type.CONTACT_SYNCING);
                loadingDialog.setOnProgressFinish(this);
                break;
            case COMPLETED:
                syncProfile();
                break;
        }
    }

    public void startContactSyncService() {
        contactSync = CONTACTS_SYNC_STATE.SYNCING;
        getActivity().startService(new Intent(getActivity(), SyncContactsService.class));
    }


    @Override
    public void onContactSyncCompleted() {
        // The guard lets the first completion win, whether it comes from the broadcast or the
        // dialog timer, and ignores repeats, so the profile is not sent twice.
        if (contactSync != CONTACTS_SYNC_STATE.COMPLETED) {
            contactSync = CONTACTS_SYNC_STATE.COMPLETED;
            if (syncProfile)
                syncProfile();
            else
                loadingDialog.closeDialog();
        }
    }

    @Override
    public void onProgressTimerElapsed() {
        // A timer expiry counts as a finished sync, so the profile still gets saved if the
        // completion broadcast never arrives.
        onContactSyncCompleted();
    }

    private void syncProfile() {
        File tempFile = mTakeImageClass.getImageFile();
        // Without a picked picture the upload step is skipped by calling onProfilePicUpload
        // directly as a successful upload with the user id, which goes on to set the profile. With
        // one, the result comes back later through the upload broadcasts.
        if (tempFile.exists()) {
            loadingDialog.setDialogMsg(AppProgressDialog.Type.UPLOADING_PIC);
            MainApplication.getFileHandler().uploadProfilePic(tempFile.getPath(), preferences.getUserId(), false);
        } else
            onProfilePicUpload(true, false, preferences.getUserId());
    }

    @Override
    protected void onProfilePicUpload(boolean isUploaded, boolean profileSet, String fileKey) {
        // Three outcomes: a failed upload ends as failure, an already set profile ends as success,
        // and otherwise the profile is set over the connection; for example, an uploaded picture
        // with the profile not yet set leads to setProfile with the trimmed name.
        if (!isUploaded)
            onSyncedProfile(false);
        else if (profileSet)
            onSyncedProfile(true);
        else {
            WSManager connection = MainApplication.getAuthenticatedConnection();
            if (connection == null)
                onSyncedProfile(false);
            else {
                loadingDialog.setDialogMsg(AppProgressDialog.Type.UPLOADING_PROFILE);
                OnWSResponseListener onWSResponseListener = new OnWSResponseListener() {
                    @Override
                    public void onWSResponse(WSPacket wsPacket) {
                        onSyncedProfile(wsPacket.isSuccess());
                    }
                };
                String displayName = ed_user_name.getText().toString().trim();
                // The avatar flag is true only if a file named by the user id exists in the
                // profile directory, not the temp picture.
                boolean avatar = MainApplication.getFileHandler().getLocalFile(Directory.profile, preferences.getUserId()).exists();
                // On a false return the flow ends as failed here; otherwise the listener reports
                // the packet's success.
                if (!connection.setProfile(displayName, avatar, onWSResponseListener))
                    onSyncedProfile(false);
            }
        }
    }


    /**
     * Ends both outcomes by re-enabling the button and closing the dialog. On success it starts
     * the app's contact change listener and opens TabActivity on the contact tab, clearing
     * activities above it and finishing this one so back does not return to registration.
     */
    private void onSyncedProfile(boolean success) {
        bt_start_wafer.setClickable(true);
        loadingDialog.closeDialog();
        if (success) {
            MainApplication.getInstance().startContactChangeListener();
            Activity activity = getActivity();
            Intent intent = new Intent(activity, TabActivity.class);
            intent.putExtra("whichtab", TabActivity.TAB.CONTACT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        Logger.debug(TAG, "onAccessPermission granted: " + permissionGranted + " for: " + permission);
        if (!permissionGranted) {
            // Codes 106 and 107 lead to the contact sync: a refusal clears the pending request and
            // re-enables the button, and any refusal shows the permission dialog. Grants of 101 or
            // 102 go to the picture picker.
            if (permission == 106 || permission == 107) {
                syncProfile = false;
                bt_start_wafer.setClickable(true);
            }
            PermissionDialog.requestPermission(getContext(), permission);
        } else {
            switch (permission) {
                case 101:
                case 102:
                    mTakeImageClass.onAccessPermissionGranted(permission);
                    break;

                case 106:
                case 107:
                    startContactSyncService();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result to PermissionManager, passing this fragment as the callback.
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onScalingWillBegin() {

    }

    @Override
    public void onScaled(File output) {
        Logger.debug(TAG, "onScaled: " + output);
        updateProfilePic();
    }

    private void updateProfilePic() {
        if (mTakeImageClass.getImageFile().exists()) {
            FileHandler fileHandler = MainApplication.getFileHandler();
            // The cached entry for the key is set to null before display, so a newly picked
            // picture saved under the same name is shown instead of an earlier one; the hint is
            // hidden once a picture exists.
            fileHandler.setCachedImage("tempProfilePic", null);
            fileHandler.displayImage("tempProfilePic", Directory.temp, iv_reg_userImage);
            tv_image_hint.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        AppUtils.hideKeyboard(view);
        // Returning false leaves the touch unconsumed; the listener only hides the keyboard on
        // taps that reach the background.
        return false;
    }
}
