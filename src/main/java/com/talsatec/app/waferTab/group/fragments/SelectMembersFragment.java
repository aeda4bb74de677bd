/*
 * Full-screen dialog for choosing contacts to add to a group, showing saved contacts minus those
 * already members. onActivityCreated fills the existing-member set, either from the Realm group
 * when a "group" argument is given or from the "members" list. onStart then runs the first search,
 * which creates the adapter that onResume and onPause register the observer on. The search box
 * re-queries on every edit, and the observer keeps the footer count and the Done button in step.
 * On Done, a new group's selection is merged and handed to CreateGroupFragment, while an existing
 * group gets a server request.
 */
package com.talsatec.app.waferTab.group.fragments;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.chat.recent.RecentChatFragment;
import com.talsatec.app.waferTab.group.adapters.AddGroupMemberAdapter;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelectMembersFragment extends DialogFragment implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    private static final String TAG = SelectMembersFragment.class.getSimpleName();
    private ListView listView;
    private QuickScroll quickscroll;
    private TextView tv_footer;
    private EditText searchBox;
    private Typeface mTypeface;
    private String groupId;
    private TextView tv_contact_done;
    /**
     * IDs already in the group; they are filtered out of every search and reduce how many contacts
     * may still be selected.
     */
    private Set<String> addedGroupMembers = new LinkedHashSet<>();
    private AddGroupMemberAdapter mAdapter;

    public final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setFooterView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tab_contact, container, false);

        // Requesting no title here works because the dialog's content view is attached only after
        // onCreateView returns.
        Window window = getActivity().getWindow();
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window = getDialog().getWindow();
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);

        mTypeface = MainApplication.getInstance().getAppTypeFace();
        initialiseLayoutVariable(view);
        // Any touch on the root or the list hides the keyboard; returning false lets scrolling and
        // item clicks proceed.
        view.setOnTouchListener(this);
        listView.setOnTouchListener(this);
        return view;
    }

    private void initialiseLayoutVariable(View view) {
        TextView tv_header_common;
        ImageView iv_add_contact, iv_go_back;

        ViewGroup footer;

        tv_header_common = view.findViewById(R.id.tv_contact_frag_header);
        listView = view.findViewById(R.id.contacts_list);
        iv_add_contact = view.findViewById(R.id.iv_add_contact);
        tv_contact_done = view.findViewById(R.id.tv_contact_done);
        quickscroll = view.findViewById(R.id.quickscroll);
        iv_go_back = view.findViewById(R.id.iv_go_back);

        iv_add_contact.setVisibility(View.GONE);
        iv_go_back.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        footer = (ViewGroup) inflater.inflate(R.layout.xml_contact_list_bottom_footer_count, listView, false);
        tv_footer = footer.findViewById(R.id.tv_contact_count_footer);
        searchBox = view.findViewById(R.id.input_search_query);

        tv_header_common.setText(R.string.select_contacts);
        tv_header_common.setTypeface(mTypeface, Typeface.BOLD);
        tv_footer.setTypeface(mTypeface);
        searchBox.setTypeface(mTypeface);
        tv_contact_done.setTypeface(mTypeface, Typeface.BOLD);
        // The footer is added before any adapter is set and is not selectable.
        listView.addFooterView(footer, null, false);
        tv_contact_done.setOnClickListener(this);
        iv_go_back.setOnClickListener(this);
        tv_contact_done.setVisibility(View.VISIBLE);
        // Done stays disabled until setFooterView sees a selection in the adapter.
        tv_contact_done.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            groupId = bundle.getString("group");

        // An existing group takes its members from Realm; otherwise the caller's "members" list is
        // used, and an empty set results if neither is present.
        if (AppUtils.isNonEmpty(groupId)) {
            final RealmResults<Contact> realmMembers = RealmGroupChatHelper.getGroupMembers(getRealm(), groupId);
            assert realmMembers != null;
            for (Contact member : realmMembers)
                addedGroupMembers.add(member.chatWithId());
        } else if (bundle != null) {
            ArrayList<String> members = bundle.getStringArrayList("members");
            if (members != null)
                addedGroupMembers.addAll(members);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates the adapter on the first start and refills it after onStop has cleared it, so
        // onResume can rely on mAdapter being set.
        onSearched(searchBox.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        searchBox.addTextChangedListener(this);
        mAdapter.registerDataSetObserver(dataSetObserver);
        dataSetObserver.onChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        searchBox.removeTextChangedListener(this);
        mAdapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the data is cleared; the adapter and its list binding stay for the next onStart.
        mAdapter.updateData(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onSearched(s.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_go_back:
                dismiss();
                break;
            case R.id.tv_contact_done:
                // With no selection Done just closes the dialog.
                final List<String> selectedUsers = mAdapter.getSelectedContact();
                if (selectedUsers.isEmpty())
                    dismiss();
                else
                    addMembers(selectedUsers);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        AppUtils.hideKeyboard(view);
        return false;
    }

    private void addMembers(final List<String> newMemberIds) {
        // No groupId means a group still being built. The selection is merged into the existing
        // set, so the parent receives the full set; for example, {a, b} plus a pick of c gives {a,
        // b, c}.
        if (AppUtils.isEmpty(groupId)) {
            addedGroupMembers.addAll(newMemberIds);
            // When opened from the recent chats screen, a new CreateGroupFragment is opened with
            // the merged set.
            if (getParentFragment() instanceof RecentChatFragment) {
                createGroup();
            }
            if (getParentFragment() instanceof CreateGroupFragment) {
                ((CreateGroupFragment) getParentFragment()).addNewMembers(addedGroupMembers);
            }
            dismiss();
        } else {
            WSManager connection = MainApplication.getAuthenticatedConnection();
            if (connection != null) {
                // An existing group is updated on the server and the dialog closes only on
                // success; a failure or a missing connection leaves it open.
                connection.addNewGroupMembers(groupId, newMemberIds, new OnWSResponseListener() {
                    @Override
                    public void onWSResponse(WSPacket packet) {
                        if (packet.isSuccess())
                            dismiss();
                    }
                });
            }
        }
    }

    private void onSearched(String filterQuery) {
        // Runs on every keystroke; contacts whose chatWithId is already a member are dropped
        // before the list is shown.
        RealmResults<Contact> contacts = RealmContactDBHelper.getSavedContacts(getRealm(), filterQuery, true);
        final ArrayList<Contact> contactList = new ArrayList<>();
        for (Contact contact : contacts) {
            if (!addedGroupMembers.contains(contact.chatWithId()))
                contactList.add(contact);
        }

        if (mAdapter == null) {
            mAdapter = new AddGroupMemberAdapter(this, contactList, mTypeface);
            // The cap is set once when the adapter is created. For example, 3 existing members
            // allow 253 picks, and later searches do not change it.
            mAdapter.setMaxSelection(256 - addedGroupMembers.size());
            initQuickScroll();
            quickscroll.setFixedSize(1);
            quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48); // TextSize 48 DIP
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(mAdapter);
        } else {
            mAdapter.updateData(contactList);
        }
    }

    private void initQuickScroll() {
        quickscroll.init(3, listView, mAdapter, 1);
        quickscroll.setFixedSize(1);
        quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48); // TextSize 48 DIP
        int colorId = ContextCompat.getColor(getContext(), R.color.purple_color);
        quickscroll.setPopupColor(colorId, colorId, 1, Color.WHITE, 1.0F);
        quickscroll.setHandlebarColor(colorId, colorId, colorId);
    }

    private void setFooterView() {
        tv_contact_done.setEnabled(mAdapter.isSelected());
        String footerText;

        int count = mAdapter.getCount();

        // A count of 0 shows the loading text, including when a search matches nothing or every
        // match is already a member; otherwise 12 gives "12" followed by the contact label.
        if (count == 0)
            footerText = getString(R.string.loading_contact);
        else
            footerText = String.format(Locale.getDefault(), "%s %s", count, getString(R.string.contact));

        tv_footer.setText(footerText);
    }

    private void createGroup() {
        final CreateGroupFragment fragment = new CreateGroupFragment();
        fragment.setArguments(getCreateGroupArguments());
        ((TabActivity) getActivity()).showFragment(fragment, true);
    }

    private Bundle getCreateGroupArguments() {
        final Bundle bundle = new Bundle();
        // Adds the current user's own ID to the field before copying, so the creator is among the
        // new group's members.
        addedGroupMembers.add(MainApplication.getAppPreferences().getUserId());
        bundle.putStringArrayList("members", new ArrayList<>(addedGroupMembers));
        return bundle;
    }

    private Realm getRealm() {
        // The Realm instance is borrowed from the host activity, which must be a BaseActivity.
        return ((BaseActivity) getActivity()).getRealm();
    }

}
