/*
 * Lets the user name a new group, optionally pick a group photo and review or edit its member IDs,
 * then creates the group over the authenticated connection and opens its chat. The member IDs live
 * in an insertion-ordered set that loadAdapter turns into Realm contacts for the list, and a data
 * set observer refreshes the participant count whenever the adapter changes. A picked photo is
 * saved as the temp file "tempProfilePic", scaled and shown. Tapping Done runs syncProfile, then
 * onProfilePicUpload, then connection.createGroup, then onSyncedProfile. The adapter is rebuilt in
 * onResume and dropped in onStop, so observer registration must follow loadAdapter.
 */
package com.talsatec.app.waferTab.group.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvaTra.FileHandler;
import com.velvaTra.TakeImageClass;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.group.RemoveMemberDelegate;
import com.talsatec.app.waferTab.group.adapters.GroupMemberListAdapter;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.Directory;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapScaleDelegate;
import com.talsatec.utils.BitmapUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class CreateGroupFragment extends BaseFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, BitmapScaleDelegate, PermissionCallBack, RemoveMemberDelegate {
    private static final String TAG = CreateGroupFragment.class.getSimpleName();
    private ListView listview;
    private EditText tv_edit_name;
    private ImageView iv_settings_profile_pic;
    private TakeImageClass mTakeImageClass;
    private InputMethodManager imm;
    private TextView tvParticipants, tv_contact_done;
    private String groupId;
    private CircularProgressView progressBar;
    private GroupMemberListAdapter adapter;
    /**
     * Source of truth for both the list query and the createGroup call; as a LinkedHashSet it
     * keeps the order IDs arrive in and silently drops repeats.
     */
    private Set<String> selectedMembers = new LinkedHashSet<>();

    /**
     * Registered only between onResume and onPause, so count updates stop while the screen is
     * paused.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setMembersCount();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedMembers.clear();
        // The arguments must carry a "members" list. The assert only runs when assertions are
        // enabled, so a missing list otherwise fails with a NullPointerException in addAll.
        final ArrayList<String> members = getArguments().getStringArrayList("members");
        assert members != null;
        selectedMembers.addAll(members);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_group_create, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        initialiseViewVariables(view);

        final FileHandler fileHandler = MainApplication.getFileHandler();
        // Removes any photo left from an earlier visit, so the default picture shows and
        // syncProfile does not upload a stale image.
        fileHandler.deleteFile(Directory.temp, "tempProfilePic");
        mTakeImageClass = new TakeImageClass(this, Directory.temp, "tempProfilePic");
        mTakeImageClass.setUseFrontCamera(true);
        mTakeImageClass.setIsCustomCamera(true);


        // Restores the name saved before opening the member picker; the back button resets it to
        // null.
        final String tempGroupName = preferences.getTempGroupName();
        tv_edit_name.setText(tempGroupName);
        updateProfilePic();
        return view;
    }

    private void initialiseViewVariables(View view) {
        listview = view.findViewById(R.id.listview);
        LinearLayout linearEdit = view.findViewById(R.id.linearEdit);
        ImageView backButtonRL = view.findViewById(R.id.iv_go_back);
        ImageView iv_add_more_contact = view.findViewById(R.id.iv_add_more_contact);
        iv_settings_profile_pic = view.findViewById(R.id.iv_settings_profile_pic);
        TextView header = view.findViewById(R.id.tv_contact_frag_header);
        TextView tv_change_photo = view.findViewById(R.id.tv_change_photo);
        tvParticipants = view.findViewById(R.id.tv_particpants);
        tv_contact_done = view.findViewById(R.id.tv_contact_done);
        tv_edit_name = view.findViewById(R.id.tv_edit_name);
        progressBar = view.findViewById(R.id.loading_progress);

        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        backButtonRL.setVisibility(View.VISIBLE);

        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        header.setTypeface(typeface, Typeface.BOLD);
        tv_contact_done.setTypeface(typeface, Typeface.BOLD);
        tv_change_photo.setTypeface(typeface);
        tv_edit_name.setTypeface(typeface);
        tvParticipants.setTypeface(typeface);

        header.setText(getResources().getString(R.string.group_setting));
        tv_contact_done.setText(getString(R.string.craete));
        tv_edit_name.setOnEditorActionListener(this);
        iv_add_more_contact.setOnClickListener(this);
        // Done starts hidden; afterTextChanged shows it once the name holds non-blank text.
        tv_contact_done.setVisibility(View.INVISIBLE);
        backButtonRL.setOnClickListener(this);
        iv_settings_profile_pic.setOnClickListener(this);
        tv_contact_done.setOnClickListener(this);
        tv_edit_name.setOnClickListener(this);
        linearEdit.setOnClickListener(this);
    }

    /**
     * The picker passes back its whole set, old members included; the set drops the repeats, so
     * only new IDs are appended.
     */
    public void addNewMembers(Collection<String> members) {
        selectedMembers.addAll(members);
        loadAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadAdapter must come first because adapter is null on the first resume and after every
        // onStop. The manual onChanged fills the count at once, since registering fires nothing.
        loadAdapter();
        adapter.registerDataSetObserver(dataSetObserver);
        dataSetObserver.onChanged();
        tv_edit_name.addTextChangedListener(this);
        // The watcher only sees later edits, so the current text is checked by hand; for example,
        // a restored name "Team" makes Done visible right away.
        afterTextChanged(tv_edit_name.getText());
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.unregisterDataSetObserver(dataSetObserver);
        tv_edit_name.removeTextChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter is emptied and discarded so the next onResume builds a fresh one and binds
        // it to the list again.
        adapter.updateData(null);
        adapter = null;
    }

    @Override
    public boolean allowDelete() {
        return true;
    }

    @Override
    public void removeMember(String memberId) {
        // Rebuilds the list from the updated set; an ID that is not present leaves the set
        // unchanged.
        selectedMembers.remove(memberId);
        loadAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_settings_profile_pic:
                AppUtils.hideKeyboard(v);
                mTakeImageClass.openSelectImageDialog(getActivity(), this);
                break;
            case R.id.linearEdit:
            case R.id.tv_edit_name:
                imm.showSoftInput(tv_edit_name, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.iv_add_more_contact:
                //add more contact(s) to group member list
                final String groupName = tv_edit_name.getText().toString().trim();
                preferences.setTempGroupName(groupName);
                FragmentManager fsm = getChildFragmentManager();
                SelectMembersFragment dFragments = new SelectMembersFragment();
                final Bundle bundle = new Bundle();
                // The picker gets a copy of the current IDs and hides those contacts. It is shown
                // on the child manager so that its getParentFragment is this fragment, which its
                // addMembers depends on.
                bundle.putStringArrayList("members", new ArrayList<>(selectedMembers));
                dFragments.setArguments(bundle);
                dFragments.show(fsm, dFragments.getClass().getName());
                break;
            case R.id.iv_go_back:
                // Back clears both the field and the saved name and deletes the temp photo, so the
                // next group starts blank.
                tv_edit_name.getText().clear();
                preferences.setTempGroupName(null);
                AppUtils.hideKeyboard(v);
                getFragmentManager().popBackStack();

                final FileHandler fileHandler = MainApplication.getFileHandler();
                fileHandler.deleteFile(Directory.temp, "tempProfilePic");
                break;
            case R.id.tv_contact_done:
                syncProfile();
                break;
        }
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        if (permissionGranted)
            mTakeImageClass.onAccessPermissionGranted(permission);
        else
            PermissionDialog.requestPermission(getContext(), permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only an Enter key-down event is consumed; editor actions that arrive with a null event
        // return false and keep their default handling.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            // the user is done typing; hide the keyboard
            AppUtils.hideKeyboard(v);
            handled = true; // consume
        }
        return handled;
    }

    /**
     * A blank or whitespace-only name stops here. groupId is created once and kept in the field,
     * so a retry after failure reuses it. Done stays disabled until onSyncedProfile re-enables it,
     * which blocks double submits.
     */
    private void syncProfile() {
        String groupName = tv_edit_name.getText().toString().trim();
        if (AppUtils.isEmpty(groupName))
            return;
        AppUtils.hideKeyboard(tv_edit_name);

        if (AppUtils.isEmpty(groupId))
            groupId = AppUtils.getLongUUID4();

        tv_contact_done.setEnabled(false);

        File tempFile = mTakeImageClass.getImageFile();
        // Without a picked photo the upload is skipped and onProfilePicUpload is called directly
        // as if it had succeeded.
        if (tempFile.exists())
            MainApplication.getFileHandler().uploadProfilePic(tempFile.getPath(), groupId, true);
        else
            onProfilePicUpload(true, false, groupId);
    }

    @Override
    protected void onProfilePicUpload(boolean isUploaded, boolean profileSet, String waferId) {
        super.onProfilePicUpload(isUploaded, profileSet, waferId);

        // A failed upload, or a result for an ID other than this groupId, is reported as a
        // failure.
        if (!isUploaded || !waferId.equals(groupId)) {
            onSyncedProfile(false, groupId);
            return;
        }
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection == null) {
            onSyncedProfile(false, groupId);
            return;
        }
        final String groupName = tv_edit_name.getText().toString().trim();
        OnWSResponseListener onWSResponseListener = new OnWSResponseListener() {
            @Override
            public void onWSResponse(WSPacket packet) {
                onSyncedProfile(packet.isSuccess(), groupId);
            }
        };
        final FileHandler fileHandler = MainApplication.getFileHandler();
        // Tells the server whether the group has a picture, judged by a local file named by
        // groupId in the profile directory.
        boolean avatar = fileHandler.getLocalFile(Directory.profile, groupId).exists();
        // A false return means the request was not sent, so no response will come; failure is
        // reported at once to re-enable Done.
        if (!connection.createGroup(avatar, groupId, groupName, new ArrayList<>(selectedMembers), onWSResponseListener))
            onSyncedProfile(false, groupId);
    }

    /**
     * On failure only Done is re-enabled, and a retry keeps the same groupId. On success the group
     * chat opens and this screen is popped, unless the user has already left it.
     */
    private void onSyncedProfile(boolean success, String groupId) {
        tv_contact_done.setEnabled(true);

        if (success && isAdded()) {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("chatWithId", groupId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results that TakeImageClass accepts are handled. Code 1 scales the image at
        // TakeImageClass.sImagePath into the output file, and the scaling callbacks toggle the
        // progress bar. Code 2 has its file already in place and refreshes it directly.
        if (mTakeImageClass.onActivityResult(requestCode, resultCode, data)) {
            File output = mTakeImageClass.getImageFile();
            switch (requestCode) {
                case 1:
                    String path = TakeImageClass.sImagePath;
                    BitmapUtils.createScaledBitmap(getContext(), new File(path), this, output);
                    break;
                case 2:
                    onScaled(output);
                    break;
            }
        }
    }

    @Override
    public void onScalingWillBegin() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScaled(File file) {
        progressBar.setVisibility(View.GONE);
        updateProfilePic();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable data) {
        // Trimming keeps Done hidden for a name of only spaces; INVISIBLE keeps its layout space.
        final boolean isEmpty = data.toString().trim().isEmpty();
        tv_contact_done.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    }

    private void loadAdapter() {
        // The adapter is reused through updateData once it exists, so the list keeps its adapter
        // and registered observer.
        RealmResults<Contact> members = RealmGroupChatHelper.getGroupMembers(getRealm(), selectedMembers);
        if (adapter == null) {
            adapter = new GroupMemberListAdapter(getActivity(), members, this);
            listview.setAdapter(adapter);
        } else
            adapter.updateData(members);
    }

    private void setMembersCount() {
        // The list height is recomputed from its children on each change. The label pairs the
        // member count with the cap 256, the same cap the picker uses for selection; for example,
        // 3 members give "(3/256)".
        AppUtils.setListViewHeightBasedOnChildren(listview);
        tvParticipants.setText(String.format(Locale.getDefault(), "%s (%s/%s)", getContext().getString(R.string.participants), String.valueOf(adapter.getCount()), String.valueOf(256)));
    }

    private void updateProfilePic() {
        if (mTakeImageClass.getImageFile().exists()) {
            final FileHandler fileHandler = MainApplication.getFileHandler();
            // The cached image for the key is nulled before display, so a newly picked photo saved
            // under the same name replaces the one shown.
            fileHandler.setCachedImage("tempProfilePic", null);
            fileHandler.displayImage("tempProfilePic", Directory.temp, iv_settings_profile_pic);
        } else
            iv_settings_profile_pic.setImageResource(R.drawable.ic_group_default_pic);
    }
}
