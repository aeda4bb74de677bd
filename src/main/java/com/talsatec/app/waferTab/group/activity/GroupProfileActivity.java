/*
 * Shows and edits a group's settings: its picture, name, member list with a participant count, and
 * leave and mute actions. The group Contact is loaded from Realm in onCreate using the "group"
 * extra. The UI is refreshed from it along two paths: the adapter's DataSetObserver, registered
 * between onResume and onPause, and a Realm change listener on groupInfo, added in onStart and
 * removed in onStop. onStart must run before onResume, because onResume uses the adapter that
 * onStart creates. Name changes and member removal go through the WSManager connection, and
 * picture uploads go through the FileHandler, which reports back via onProfilePicUpload.
 */
package com.talsatec.app.waferTab.group.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvaTra.FileHandler;
import com.velvaTra.TakeImageClass;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.group.RemoveMemberDelegate;
import com.talsatec.app.waferTab.group.adapters.GroupMemberListAdapter;
import com.talsatec.app.waferTab.group.dialog.LeaveMuteGroupDialog;
import com.talsatec.app.waferTab.group.fragments.SelectMembersFragment;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.Directory;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapScaleDelegate;
import com.talsatec.utils.BitmapUtils;
import com.norlelor.WSManager;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.ObjectChangeSet;
import io.realm.RealmObjectChangeListener;

import java.io.File;
import java.util.Locale;

/**
 * The activity itself serves as the listener for its clicks, editor actions, permission results,
 * bitmap scaling, member removal from the adapter and Realm changes to groupInfo.
 */
public class GroupProfileActivity extends BaseActivity implements View.OnClickListener, PermissionCallBack, BitmapScaleDelegate, RemoveMemberDelegate, RealmObjectChangeListener<Contact>, TextView.OnEditorActionListener {

    private ListView listview;
    private GroupMemberListAdapter adapter;
    private String groupId;
    private InputMethodManager imm;
    /**
     * Live Realm record for the group, loaded once in onCreate; every refresh method reads its
     * current fields.
     */
    private Contact groupInfo;
    private TextView tvParticipants;

    private CircleImageView iv_settings_profile_pic;
    private CircleImageView iv_circle_mute;
    private ImageView backButtonRL;
    private TakeImageClass mTakeImageClass;
    private RelativeLayout rel_leave_group;
    private RelativeLayout rel_mute_group;
    private RelativeLayout rel_notification_text;
    private EditText tv_edit_name;
    private TextView tv_mute_group;
    private ProgressBar loading_progress;

    /**
     * Re-renders the header and action rows whenever the adapter reports a data change; onResume
     * also calls it once directly.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setListHeader();
            setGroupAction();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);
        initialiseViewVariables();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        groupId = getIntent().getStringExtra("group");
        groupInfo = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), groupId);
        // Any temp picture left under this group id is removed before TakeImageClass is set up to
        // write to the same temp name.
        MainApplication.getFileHandler().deleteFile(Directory.temp, groupId);
        mTakeImageClass = new TakeImageClass(this, Directory.temp, groupId);
        mTakeImageClass.setUseFrontCamera(true);
        mTakeImageClass.setIsCustomCamera(true);
        displayProfilePic();
    }

    private void initialiseViewVariables() {
        listview = (ListView) findViewById(R.id.listview);
        LinearLayout linearEdit = (LinearLayout) findViewById(R.id.linearEdit);
        ImageView iv_add_more_contact = (ImageView) findViewById(R.id.iv_add_more_contact);
        backButtonRL = (ImageView) findViewById(R.id.iv_go_back);
        iv_settings_profile_pic = (CircleImageView) findViewById(R.id.iv_settings_profile_pic);
        iv_circle_mute = (CircleImageView) findViewById(R.id.iv_circle_mute);
        TextView tv_change_photo = (TextView) findViewById(R.id.tv_change_photo);
        TextView tv_message_group = (TextView) findViewById(R.id.tv_message_group);
        TextView tv_leave_group = (TextView) findViewById(R.id.tv_leave_group);
        TextView header = (TextView) findViewById(R.id.tv_contact_frag_header);
        tvParticipants = (TextView) findViewById(R.id.tv_particpants);
        TextView tv_contact_done = (TextView) findViewById(R.id.tv_contact_done);
        tv_mute_group = (TextView) findViewById(R.id.tv_mute_group);
        tv_edit_name = (EditText) findViewById(R.id.tv_edit_name);
        loading_progress = (ProgressBar) findViewById(R.id.loading_progress);
        rel_leave_group = (RelativeLayout) findViewById(R.id.rel_leave_group);
        rel_mute_group = (RelativeLayout) findViewById(R.id.rel_mute_group);
        rel_notification_text = (RelativeLayout) findViewById(R.id.rel_notification_text);
        findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        backButtonRL.setVisibility(View.VISIBLE);
        tv_contact_done.setVisibility(View.GONE);
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        header.setTypeface(typeface, Typeface.BOLD);
        tv_change_photo.setTypeface(typeface);
        tv_edit_name.setTypeface(typeface);
        tvParticipants.setTypeface(typeface);
        tv_mute_group.setTypeface(typeface);
        tv_message_group.setTypeface(typeface);
        tv_leave_group.setTypeface(typeface);
        header.setText(getResources().getString(R.string.group_setting));
        iv_add_more_contact.setOnClickListener(this);
        tv_edit_name.setOnEditorActionListener(this);
        backButtonRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(view);
                GroupProfileActivity.this.onBackPressed();
            }
        });
        iv_settings_profile_pic.setOnClickListener(this);
        tv_contact_done.setOnClickListener(this);
        tv_edit_name.setOnClickListener(this);
        linearEdit.setOnClickListener(this);
        rel_leave_group.setOnClickListener(this);
        rel_mute_group.setOnClickListener(this);
    }

    /**
     * Example: with 3 members the count part reads (3/256), where 256 is fixed text and not read
     * from the group. Editing of the name is enabled only for members.
     */
    private void setListHeader() {
        // shown as "participants (count/limit)"
        tvParticipants.setText(String.format(Locale.getDefault(), "%s (%s/%s)",
                getString(R.string.participants),
                String.valueOf(adapter.getCount()),
                String.valueOf(256)));
        // Each refresh overwrites whatever is being typed in the name box with the stored name.
        tv_edit_name.setText(groupInfo.realmGet$waferName());
        AppUtils.setListViewHeightBasedOnChildren(listview);
        tv_edit_name.setCursorVisible(true);
        tv_edit_name.setEnabled(isGroupMember());
    }

    private void setGroupAction() {
        if (groupInfo == null || !groupInfo.isValid()) {
            return;
        }
        rel_leave_group.setVisibility(View.VISIBLE);
        rel_mute_group.setVisibility(View.VISIBLE);
        rel_notification_text.setVisibility(View.VISIBLE);
        // All three rows start visible. LEFT hides them, and MUTED with isMuted true dims the mute
        // row to alpha 128 and makes it unclickable. MUTED while not muted, or NON, falls through
        // to restore full opacity, clickability and purple text. Any other action returns with the
        // rows visible and the mute styling unchanged.
        switch (groupInfo.getGroupAction()) {
            case LEFT:
                rel_leave_group.setVisibility(View.INVISIBLE);
                rel_mute_group.setVisibility(View.INVISIBLE);
                rel_notification_text.setVisibility(View.INVISIBLE);
                return;
            case MUTED:
                if (!groupInfo.isMuted()) {
                    break;
                }
                rel_mute_group.setClickable(false);
                iv_circle_mute.setImageAlpha(128);
                tv_mute_group.setTextColor(tv_mute_group.getTextColors().withAlpha(128));
                return;
            case NON:
                break;
            default:
                return;
        }
        rel_mute_group.setClickable(true);
        iv_circle_mute.setImageAlpha(255);
        tv_mute_group.setTextColor(COLOR.PURPLE.get());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adapter == null) {
            // onStop nulls the adapter, so a restart builds a new one; the else branch only
            // updates data when an adapter is still present.
            adapter = new GroupMemberListAdapter(this, groupInfo.realmGet$members(), this);
            listview.setAdapter(adapter);
        } else {
            adapter.updateData(groupInfo.realmGet$members());
        }
        groupInfo.addChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.registerDataSetObserver(dataSetObserver);
        // Called by hand because registering does not fire the observer, so the header and actions
        // are drawn on every resume.
        dataSetObserver.onChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.hideKeyboard(backButtonRL);
        groupInfo.removeChangeListener(this);
        // The list is detached and its data cleared before the adapter is dropped, so the list
        // view stops reading members while stopped.
        listview.setAdapter(null);
        adapter.updateData(null);
        adapter = null;
    }

    @Override
    public void onClick(View v) {
        // Non-members get no response from any view using this listener; the back button has its
        // own listener and still works.
        if (!isGroupMember()) {
            return;
        }
        boolean isMute = false;
        switch (v.getId()) {
            case R.id.iv_settings_profile_pic:
                AppUtils.hideKeyboard(v);
                mTakeImageClass.openSelectImageDialog(this, this);
                return;
            case R.id.tv_edit_name:
            case R.id.linearEdit:
                imm.showSoftInput(tv_edit_name, InputMethodManager.SHOW_FORCED);
                return;
            case R.id.iv_add_more_contact:
                FragmentManager fsm = getSupportFragmentManager();
                SelectMembersFragment dFragments = new SelectMembersFragment();
                Bundle bundle = new Bundle();
                bundle.putString("group", groupId);
                dFragments.setArguments(bundle);
                dFragments.show(fsm, dFragments.getClass().getName());
                return;
            case R.id.rel_mute_group:
                // Mute sets isMute and falls through, so both rows open LeaveMuteGroupDialog,
                // differing only in that flag.
                isMute = true;
            case R.id.rel_leave_group:
                new LeaveMuteGroupDialog(this, groupId, isMute).show();
                return;
            default:
                return;
        }
    }

    private void updateName() {
        String groupName = tv_edit_name.getText().toString().trim();
        // A blank entry restores the display name. A changed name is sent only by members, and
        // nothing is written to Realm here.
        if (AppUtils.isEmpty(groupName)) {
            tv_edit_name.setText(groupInfo.realmGet$displayName());
        } else if (!groupName.equals(groupInfo.realmGet$displayName()) && isGroupMember()) {
            AppUtils.hideKeyboard(tv_edit_name);
            WSManager wsManager = MainApplication.getAuthenticatedConnection();
            // With no authenticated connection, the new name is not sent and the field keeps the
            // typed text.
            if (wsManager != null) {
                wsManager.updateGroupProfile(false, groupId, groupName, null);
            }
        }
    }

    @Override
    public boolean allowDelete() {
        return isGroupMember();
    }

    @Override
    public void removeMember(String number) {
        WSManager wsManager = MainApplication.getAuthenticatedConnection();
        if (wsManager != null) {
            // With no authenticated connection, the removal request is not sent.
            wsManager.removeGroupMember(groupId, number, null);
        }
    }

    /**
     * method called whenever change in any field of contact
     *
     * @param contact changed contact
     * @param changeSet changeSet
     */
    @Override
    public void onChange(Contact contact, ObjectChangeSet changeSet) {
        // Member changes redraw the header and actions, avatar changes reload the picture, and
        // mute changes redraw only the actions.
        if (changeSet.isFieldChanged("members")) {
            setListHeader();
            setGroupAction();
        }
        if (changeSet.isFieldChanged("avatarTs")) {
            displayProfilePic();
        }
        if (changeSet.isFieldChanged("groupMuteTs")) {
            setGroupAction();
        }
    }

    @Override
    public void onScalingWillBegin() {
        loading_progress.setVisibility(View.VISIBLE);
    }

    /**
     * Reached through the BitmapScaleDelegate passed to BitmapUtils, and directly for unscaled
     * results; the upload is keyed by group id.
     */
    @Override
    public void onScaled(File file) {
        FileHandler fileHandler = MainApplication.getFileHandler();
        fileHandler.uploadProfilePic(file.getPath(), groupId, true);
    }

    @Override
    protected void onProfilePicUpload(boolean isUploaded, boolean isProfilePic, String waferId) {
        // Runs for every upload report: it re-enables back and hides the spinner set in
        // onActivityResult. It refreshes the picture only when the upload succeeded for this
        // group, clearing that group's cached image first.
        super.onProfilePicUpload(isUploaded, isProfilePic, waferId);
        backButtonRL.setEnabled(true);
        loading_progress.setVisibility(View.GONE);
        if (isUploaded && groupId.equals(waferId)) {
            MainApplication.getFileHandler().setCachedImage(groupInfo.realmGet$waferId(), null);
            displayProfilePic();
        }
    }

    private void displayProfilePic() {
        MainApplication.getFileHandler().displayProfilePic(groupInfo, iv_settings_profile_pic);
    }

    private boolean isGroupMember() {
        return RealmGroupChatHelper.isSelfGroupMember(groupInfo);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean isHandled = false;
        // Handles the keyboard Done action and a hardware Enter key-down; Enter key-up and other
        // actions return false and fall to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updateName();
            isHandled = true;
        } else if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            updateName();
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that TakeImageClass accepts are processed; files that are missing or under
        // 100 bytes are ignored, leaving the spinner hidden and back enabled.
        if (mTakeImageClass.onActivityResult(requestCode, resultCode, data)) {
            switch (requestCode) {
                case 1:
                case 2:
                    String mImagePath = TakeImageClass.sImagePath;
                    File imageFile = new File(mImagePath);
                    if (imageFile.exists() && imageFile.length() >= 100) {
                        loading_progress.setVisibility(View.VISIBLE);
                        // Back stays disabled until onProfilePicUpload re-enables it.
                        backButtonRL.setEnabled(false);
                        // request 1 is scaled before upload, request 2 is uploaded as is
                        if (requestCode == 1) {
                            File output = mTakeImageClass.getImageFile();
                            BitmapUtils.createScaledBitmap(this, imageFile, this, output);
                        } else {
                            onScaled(imageFile);
                        }
                    }
            }
        }
    }

    @Override
    public void onAccessPermission(boolean isGranted, int requestCode) {
        // On grant, TakeImageClass resumes the pending request; on denial, 101 shows the camera
        // permission dialog, 102 the gallery one, and other codes are ignored.
        if (isGranted) {
            mTakeImageClass.onAccessPermissionGranted(requestCode);
        } else {
            switch (requestCode) {
                case 101:
                    PermissionDialog.requestCameraPermission(this);
                    return;
                case 102:
                    PermissionDialog.requestGalleryPermission(this);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards results to PermissionManager with this activity as the PermissionCallBack.
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }
}
