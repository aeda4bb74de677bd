/*
 * Lists saved contacts so the user can pick a forward target. It reuses the contact tab layout
 * with its header, shadow and search bar hidden, so the search box of the hosting activity drives
 * the filtering instead. Each query from the ForwardFragment base reloads saved contacts from
 * Realm. The first result set creates the ContactListAdapter and the QuickScroll index, and later
 * ones swap their data into that same adapter. Tapping a contact row passes the contact to the
 * activity, and onStop empties and drops the adapter so the next start builds a new one.
 */
package com.talsatec.app.waferTab.chat.forward.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.andraskindler.quickscroll.QuickScroll;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.forward.ForwardActionListener;
import com.talsatec.app.waferTab.contact.ContactListAdapter;
import com.talsatec.app.waferTab.contact.SectionedListItem;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.RealmResults;

public class ContactForwardFragment extends ForwardFragment implements AdapterView.OnItemClickListener {

    private ContactListAdapter mAdapter;
    private Typeface mTypeface;
    private QuickScroll quickscroll;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_contact, container, false);

        mTypeface = MainApplication.getInstance().getAppTypeFace();
        initialiseLayoutVariable(view);
        // Touching the root view hides the keyboard and consumes the touch by returning true.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppUtils.hideKeyboard(view);
                return true;
            }
        });

        // On the list the keyboard is hidden too, but returning false lets the ListView still
        // scroll and deliver item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppUtils.hideKeyboard(view);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // After its data is emptied the adapter is set to null, so the onSearchQuery call from
        // ForwardFragment.onStart builds a fresh adapter and runs initQuickScroll again.
        mAdapter.updateData(null);
        mAdapter = null;
    }

    private void initialiseLayoutVariable(View view) {
        listView = (ListView) view.findViewById(R.id.contacts_list);
        quickscroll = (QuickScroll) view.findViewById(R.id.quickscroll);

        view.findViewById(R.id.top_common_contact).setVisibility(View.GONE);
        view.findViewById(R.id.shadow_view).setVisibility(View.GONE);
        view.findViewById(R.id.searchBarContainer).setVisibility(View.GONE);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onSearchQuery(String query) {
        // Runs on every start and every finished edit; the query is the activity's search text as
        // typed, possibly empty.
        RealmResults<Contact> contactList = RealmContactDBHelper.getSavedContacts(getRealm(),
                query, true);

        // Quick scroll is set up before the adapter is attached, and only on this first path,
        // because init binds it to this particular adapter instance. Later queries only replace
        // the results.
        if (mAdapter == null) {
            mAdapter = new ContactListAdapter(getContext(), contactList, mTypeface, true);
            initQuickScroll();
            listView.setAdapter(mAdapter);
        } else {
            mAdapter.updateData(contactList);
        }
    }

    private void initQuickScroll() {
        quickscroll.init(3, listView, mAdapter, 1);
        quickscroll.setFixedSize(1);
        quickscroll.setTextSize(1, 48.0F);

        // One purple colour is used for the popup and for all three handlebar colours.
        int purpleColor = ContextCompat.getColor(getContext(), R.color.purple_color);
        quickscroll.setPopupColor(purpleColor, purpleColor, 1, -1, 1f);
        quickscroll.setHandlebarColor(purpleColor, purpleColor, purpleColor);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Adapter positions cover both section headers and contacts, so only non-header rows reach
        // the listener.
        SectionedListItem sectionedListItem = mAdapter.getItem(position);

        // type 1 marks a section header row
        if (sectionedListItem.type != 1) {
            // If the host activity does not implement ForwardActionListener, the tap does nothing.
            if (getActivity() instanceof ForwardActionListener) {
                ForwardActionListener listener = (ForwardActionListener) getActivity();
                listener.onContactSelected(sectionedListItem.contact);
            }
        }
    }

}
