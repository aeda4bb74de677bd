/*
 * Lists forward targets from Realm: recent chats, or groups when the "group" argument is true. The
 * list is filtered by the activity's search text through the ForwardFragment base. The first query
 * creates the RecentForwardAdapter and configures the RecyclerView, and later queries replace the
 * results in that adapter. onStop hides the keyboard and detaches and drops the adapter so the
 * next start rebuilds it. A tapped row passes its Contact to the hosting activity.
 */
package com.talsatec.app.waferTab.chat.forward.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talsatec.R;
import com.talsatec.app.waferTab.chat.forward.ForwardActionListener;
import com.talsatec.app.waferTab.chat.recent.RVItemClickListener;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.RealmResults;

public class RecentForwardFragment extends ForwardFragment implements RVItemClickListener.OnItemClickListener {

    private RecyclerView recyclerView;
    private RecentForwardAdapter adapter;
    private boolean isGroup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Missing arguments or a missing key leave isGroup false, which selects recent chats.
            isGroup = bundle.getBoolean("group", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forward_recent, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.lv_forward_chat);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppUtils.hideKeyboard(view);
                // Returning false hides the keyboard without swallowing the touch, so scrolling
                // and row taps still work.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        AppUtils.hideKeyboard(recyclerView);
        // The adapter is detached from the view before its data is cleared. It is then nulled, so
        // the next onSearchQuery creates a new one.
        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.updateData(null);
        }
        adapter = null;
    }


    @Override
    public void onSearchQuery(String search) {

        RealmResults<Contact> contactList;
        if (isGroup) {
            // Groups also come back as Contact results, so both branches feed the same adapter.
            contactList = RealmGroupChatHelper.getAllGroups(getRealm(), search);
        } else {
            contactList = RealmContactDBHelper.getRecentChatForAdapter(getRealm(), search, true);
        }

        if (adapter == null) {
            adapter = new RecentForwardAdapter(getActivity(), contactList);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            // Clicks are detected by this touch listener on the RecyclerView, not by the rows, and
            // arrive in onItemClick as a position.
            recyclerView.addOnItemTouchListener(new RVItemClickListener(getContext(), this));
        } else {
            adapter.updateData(contactList);
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        // -1 is RecyclerView's value for "no position" and is ignored.
        if (position != -1) {
            Contact contact = adapter.getItem(position);

            // Here the activity is cast directly, so the host is expected to implement
            // ForwardActionListener.
            ForwardActionListener listener = (ForwardActionListener) getActivity();
            listener.onContactSelected(contact);
        }
    }
}
