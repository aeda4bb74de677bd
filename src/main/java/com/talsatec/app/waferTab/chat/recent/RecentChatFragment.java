/*
 * Hosts the recent-chat list with a search box and buttons to start a new chat or a group. onStart
 * builds or refreshes the RecentChatAdapter through onSearched; onResume then registers the typing
 * receiver and the text watcher, and onPause removes both. onStop detaches and discards the
 * adapter, so each visible period gets a new adapter built from a fresh query. A share parcel from
 * the arguments reaches only the adapter built in the onStart that follows onCreateView, since the
 * field is cleared straight after.
 */
package com.talsatec.app.waferTab.chat.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.chat.picker.SelectChatUserFragment;
import com.talsatec.app.waferTab.chat.share.ShareMessageParcel;
import com.talsatec.app.waferTab.group.fragments.SelectMembersFragment;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Composing;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;

import io.realm.RealmResults;

public class RecentChatFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private RecyclerView recyclerView;
    private RecentChatAdapter adapter;
    private EditText ed_search_chat;
    private ShareMessageParcel parcel;
    /**
     * Registered only between onResume and onPause. That span lies inside onStart to onStop, where
     * the adapter field is non-null.
     */
    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter admits only the two typing actions, so the action always names an enum
            // constant. The Composing is stored under that same name as its extra key.
            AppBroadCastEvent event = AppBroadCastEvent.valueOf(intent.getAction());
            Composing composing = intent.getParcelableExtra(event.name());

            switch (event) {
                case CHAT_EVENT_TYPING:
                case CHAT_EVENT_GROUP_TYPING:
                    adapter.setComposing(composing);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_chat, container, false);
        initializationLayoutVariables(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The parcel is only held here; onStart hands it to the adapter and then clears it.
            parcel = bundle.getParcelable(Intent.ACTION_SEND);
        }
        return view;
    }

    private void initializationLayoutVariables(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_chat_list);
        TextView tv_chat_header = (TextView) view.findViewById(R.id.tv_chat_frag_header);
        TextView tv_group = (TextView) view.findViewById(R.id.tv_group);
        TextView tv_new = (TextView) view.findViewById(R.id.tv_new);
        ed_search_chat = (EditText) view.findViewById(R.id.ed_search_chat);

        view.findViewById(R.id.liner_new_chat).setOnClickListener(this);
        view.findViewById(R.id.liner_group).setOnClickListener(this);

        Typeface mtTypeface = MainApplication.getInstance().getAppTypeFace();
        tv_chat_header.setTypeface(mtTypeface);
        ed_search_chat.setTypeface(mtTypeface);
        tv_group.setTypeface(mtTypeface);
        tv_new.setTypeface(mtTypeface);


        tv_group.setVisibility(View.VISIBLE);
        tv_new.setVisibility(View.VISIBLE);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list for scrolling and row clicks.
                AppUtils.hideKeyboard(v);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        DialogFragment fragment = null;
        switch (v.getId()) {
            case R.id.liner_new_chat:
                fragment = new SelectChatUserFragment();
                break;

            case R.id.liner_group:
                // Clears the temporary group picture and name before showing the member picker, so
                // the picker starts without values from an earlier attempt.
                MainApplication.getFileHandler().deleteFile(Directory.profile, "tempProfilePic");
                MainApplication.getAppPreferences().setTempGroupName(null);
                fragment = new SelectMembersFragment();
                break;

        }
        if (fragment != null) {
            showUserSelectionFragment(fragment);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-runs the query with whatever text is still in the search box; this creates the
        // adapter, because onStop set it to null.
        onSearched(ed_search_chat.getText().toString());
        parcel = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.CHAT_EVENT_TYPING.name());
        intentFilter.addAction(AppBroadCastEvent.CHAT_EVENT_GROUP_TYPING.name());
        getContext().registerReceiver(mBroadCastReceiver, intentFilter);
        ed_search_chat.addTextChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(mBroadCastReceiver);
        ed_search_chat.removeTextChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // updateData(null) also empties the adapter's typing map. Nulling the field makes the next
        // onStart build a new adapter.
        AppUtils.hideKeyboard(recyclerView);
        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.updateData(null);
        }
        adapter = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit re-runs the query; an empty box passes an empty string.
        onSearched(s.toString());
    }

    private void onSearched(String query) {
        RealmResults<Contact> contacts = RealmContactDBHelper.getRecentChatForAdapter(getRealm(), query, false);
        if (adapter == null) {
            adapter = new RecentChatAdapter(getContext(), getRealm(), contacts);
            adapter.setShareParcel(parcel);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Clearing first keeps scroll listeners from piling up as the adapter is rebuilt after
            // each onStop. The added listener closes any open swipe as soon as the list scrolls.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    adapter.closeAllItems();
                }
            });
        } else {
            // Later searches keep the same adapter and only swap its results.
            adapter.updateData(contacts);
        }
    }

    private void showUserSelectionFragment(DialogFragment dialogFragment) {
        FragmentManager fsm = getChildFragmentManager();
        // Shown through the child fragment manager and tagged with the dialog's class name.
        dialogFragment.show(fsm, dialogFragment.getClass().getName());

    }

}
