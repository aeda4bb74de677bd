/*
 * Runs as a full-screen dialog, and its work depends on the order of lifecycle calls.
 * onActivityCreated loads the group contact named in the "group" argument. onStart then builds or
 * refreshes the adapter through onSearched, using the current query. onResume attaches the search
 * watcher and the footer observer, and onPause detaches them. onStop empties the adapter and drops
 * it, so the next onStart builds a new one with an empty selection. The footer count and the
 * select-all box follow the adapter through dataSetObserver, and ticking the box calls
 * markAllSelected.
 */
package com.talsatec.app.waferTab.group.dialog;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.group.adapters.GroupInviteAdapter;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.LinkType;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Collection;

/**
 * Full-screen picker of the group's non-wafer members, filtered by the search box. Done opens the
 * SMS app with the chosen numbers and a message with the group's https invite link.
 */
public class GroupInviteNonWaferDialog extends DialogFragment implements View.OnClickListener, TextWatcher, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {

    private ListView listView;
    private TextView tv_footer;
    private CheckBox check_all_send;
    private EditText searchBox;
    private GroupInviteAdapter mAdapter;
    /**
     * Loaded in onActivityCreated and read by onSearched and sendSms. onStart's first search
     * depends on it already being set.
     */
    private Contact groupInfo;

    /**
     * The adapter calls this on checkbox changes and on any notification while it is registered.
     * It recomputes the footer count and the select-all state.
     */
    public final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setFooterView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_sending_sms, container, false);
        Window activityWindow = getActivity().getWindow();
        if (activityWindow != null) {
            activityWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            // Title removal is requested here, before the view is attached to the dialog.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }
        initialiseLayoutVariable(view);
        return view;
    }

    private void initialiseLayoutVariable(View view) {
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.contacts_list);
        TextView tv_header_common = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        TextView tv_contact_done = (TextView) view.findViewById(R.id.tv_contact_done);
        ImageView iv_go_back = (ImageView) view.findViewById(R.id.iv_go_back);
        searchBox = (EditText) view.findViewById(R.id.input_search_query);
        searchBox.setVisibility(View.VISIBLE);
        check_all_send = (CheckBox) view.findViewById(R.id.check_all_send);
        tv_contact_done.setVisibility(View.VISIBLE);
        iv_go_back.setVisibility(View.VISIBLE);

        LayoutInflater _inflater = getActivity().getLayoutInflater();
        ViewGroup footer = (ViewGroup) _inflater.inflate(R.layout.xml_contact_list_bottom_footer_count, listView, false);
        tv_footer = (TextView) footer.findViewById(R.id.tv_contact_count_footer);

        tv_header_common.setText(R.string.send_message);
        tv_header_common.setTypeface(typeface, Typeface.BOLD);
        tv_footer.setTypeface(typeface);
        tv_contact_done.setTypeface(typeface);

        // The footer cannot be selected. setFooterView counts through mAdapter.getCount(), which
        // covers only contacts, not this footer.
        listView.addFooterView(footer, null, false);
        // Touching the root or the list hides the keyboard; onTouch returns false so that
        // scrolling and clicks still go through.
        view.setOnTouchListener(this);
        listView.setOnTouchListener(this);
        iv_go_back.setOnClickListener(this);
        tv_contact_done.setOnClickListener(this);
        // Set before the listener is attached, so this initial state does not call
        // markAllSelected.
        check_all_send.setChecked(false);
        check_all_send.setOnCheckedChangeListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must hold "group"; it is looked up as either a number or a wafer id.
        String groupId = getArguments().getString("group");
        groupInfo = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), groupId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates the adapter on the first start, and again after each onStop, since onStop sets
        // mAdapter to null.
        onSearched(searchBox.getText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        searchBox.addTextChangedListener(this);
        mAdapter.registerDataSetObserver(dataSetObserver);
        // Registering does not fire the observer, so the footer is refreshed here by hand.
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
        // The adapter is given null data and dropped; the next onStart builds a fresh one, so the
        // selection does not survive a stop.
        mAdapter.updateData(null);
        mAdapter = null;
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses the dialog. Only Done sends first, while back just closes.
        switch (v.getId()) {
            case R.id.tv_contact_done: sendSms(); break;
        }
        dismiss();
    }

    private void sendSms() {
        Collection<String> selected = mAdapter.getSelectedMemberNumbers();
        // With nothing selected, no intent is started, but the dialog is still dismissed.
        if (!selected.isEmpty()) {
            // The numbers are joined with semicolons, for example "+1;+2".
            String numbers = TextUtils.join(";", selected);
            String body = AppUtils.getMessageFormatNonWafer(
                    MessageBuilder.getHTTPResourceUrl(groupInfo.realmGet$resourceUrl(), LinkType.GROUP));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("address", numbers);
            intent.putExtra("sms_body", body);
            // ACTION_VIEW with the SMS MIME type opens the messaging app, prefilled from the
            // "address" and "sms_body" extras.
            intent.setType("vnd.android-dir/mms-sms");
            startActivity(intent);
        }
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

    private void onSearched(String query) {
        // Each keystroke runs a new query of the group's non-wafer members, filtered by the text.
        RealmResults<Contact> members = RealmGroupChatHelper.getAllNonWaferMembers(groupInfo, query);
        if (mAdapter == null) {
            mAdapter = new GroupInviteAdapter(this, members);
            listView.setAdapter(mAdapter);
            listView.setOnItemClickListener(mAdapter);
        } else {
            // Swapping the data keeps the selection, so numbers hidden by the filter are still
            // sent.
            mAdapter.updateData(members);
        }
    }

    public void setFooterView() {
        int selectedCount = mAdapter.getSelectedCount();
        int totalCount = mAdapter.getCount();
        // This compares counts only. With 3 selected while the filter shows 2 rows, 3 >= 2 ticks
        // the box. With no rows and nothing selected, 0 >= 0 also ticks it.
        boolean allSelected = selectedCount >= totalCount;
        if (check_all_send.isChecked() != allSelected) {
            // Detached so that this programmatic change does not call markAllSelected and rewrite
            // the selection.
            check_all_send.setOnCheckedChangeListener(null);
            check_all_send.setChecked(allSelected);
            check_all_send.setOnCheckedChangeListener(this);
        }
        // For example, with 3 selected the footer reads "3 " followed by the contact string.
        tv_footer.setText(String.format("%s %s", selectedCount, getString(R.string.contact)));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a user tick reaches here, because setFooterView detaches the listener. It selects
        // all or none of the rows currently listed.
        mAdapter.markAllSelected(isChecked);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        AppUtils.hideKeyboard(view);
        return false;
    }

    private Realm getRealm() {
        // The host activity must be a BaseActivity, or this cast throws.
        return ((BaseActivity) getActivity()).getRealm();
    }
}
