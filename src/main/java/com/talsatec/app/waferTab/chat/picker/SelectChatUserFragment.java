/*
 * A full-screen picker that starts a chat with a saved contact. It reuses the contact-tab layout,
 * hides the add-contact and done controls, and adds a footer whose count ContactCountObserver
 * keeps up to date. Each search-box change re-queries saved contacts from the host activity's
 * Realm. The first query builds the ContactListAdapter and QuickScroll; later queries only swap
 * the results. The lifecycle sets the order: onStart builds the adapter, onResume registers the
 * observer, onPause unregisters it, and onStop drops the adapter so the next onStart builds a new
 * one. Tapping a contact row opens ChatActivity with the editor open.
 */
package com.talsatec.app.waferTab.chat.picker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.contact.ContactCountObserver;
import com.talsatec.app.waferTab.contact.ContactListAdapter;
import com.talsatec.app.waferTab.contact.SectionedListItem;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;
import io.realm.RealmResults;

public class SelectChatUserFragment extends DialogFragment implements TextWatcher, AdapterView.OnItemClickListener, View.OnTouchListener {

    private static final String TAG = "SelectChatUserFragment";
    private ListView listView;
    private Typeface mTypeface;
    private TextView tv_footer;
    private ContactListAdapter mAdapter;
    private ContactCountObserver contactCountObserver;
    private QuickScroll quickscroll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The title feature must be requested before the dialog's content is set, so this happens
        // first.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // As in the like dialog, this resizes the host activity's window, not the dialog's.
        final Window window1 = getActivity().getWindow();
        if (window1 != null) {
            window1.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        final View view = inflater.inflate(R.layout.fragment_tab_contact, container, false);

        mTypeface = MainApplication.getInstance().getAppTypeFace();

        initialiseLayoutVariable(view);

        /**
         * To hide unwanted keyboard.
         */
        view.setOnTouchListener(this);
        // The same listener is set on the root and on the list, so touching either one hides the
        // keyboard.
        listView.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getView is non-null here because onCreateView returned the inflated layout.
        final EditText searchBox = (EditText) getView().findViewById(R.id.input_search_query);
        final String query = searchBox.getText().toString();
        // onStop sets mAdapter to null, so this call always builds a new adapter and QuickScroll.
        // It uses whatever text the search box still holds, for example a query typed before the
        // screen was left.
        onSearched(query.isEmpty() ? null : query);   // search query is null when the box is empty.

        /* ---Contact Count Observer---*/
        contactCountObserver = new ContactCountObserver(mAdapter, tv_footer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is created in onStart, which runs before onResume, so it exists here.
        // Registering here and unregistering in onPause keeps exactly one registration while the
        // screen is resumed.
        mAdapter.registerDataSetObserver(contactCountObserver);
        // To count the number of contact in db, initially.
        contactCountObserver.onChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.unregisterDataSetObserver(contactCountObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // updateData(null) releases the RealmResults while the screen is stopped. A null mAdapter
        // also makes afterTextChanged skip searches until onStart rebuilds the adapter.
        if (mAdapter != null) {
            mAdapter.updateData(null);
            mAdapter = null;    // Assign null so that we check if its null.
        }
    }

    private void initialiseLayoutVariable(final View view) {

        /**
         * Initialising variable.
         */
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.contacts_list);
        final TextView tv_header_common = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        final TextView tv_contact_done = (TextView) view.findViewById(R.id.tv_contact_done);
        quickscroll = (QuickScroll) view.findViewById(R.id.quickscroll);
        final ImageView iv_go_back = (ImageView) view.findViewById(R.id.iv_go_back);

        iv_go_back.setVisibility(View.VISIBLE);

        // Need to user activity's layout inflator.
        final LayoutInflater inflator_activity = getActivity().getLayoutInflater();
        // The list is passed as parent only for layout params. attachToRoot is false because
        // addFooterView attaches the footer itself.
        final ViewGroup footer = (ViewGroup) inflator_activity.inflate(R.layout.xml_contact_list_bottom_footer_count, listView, false);
        tv_footer = (TextView) footer.findViewById(R.id.tv_contact_count_footer);

        final EditText searchBox = (EditText) view.findViewById(R.id.input_search_query);

        /**
         * Activity specific.
         */
        tv_header_common.setText(R.string.select_contacts);
        tv_header_common.setTypeface(mTypeface, Typeface.BOLD);
        tv_footer.setTypeface(mTypeface);
        searchBox.setTypeface(mTypeface);
        tv_contact_done.setTypeface(mTypeface, Typeface.BOLD);
        
        /**
         * Wiring up elements.
         */        
        listView.addFooterView(footer, null, false);
        // The footer was added as not selectable, so item clicks come only from rows the adapter
        // supplies.
        listView.setOnItemClickListener(this);
        searchBox.addTextChangedListener(this);
        iv_go_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
        // The done button is hidden because a single tap on a contact already completes the pick.
        tv_contact_done.setVisibility(View.GONE);
        
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void afterTextChanged(Editable s) {

        // Text changes made while the screen is stopped are ignored. onStart re-runs the search
        // with the box's current text.
        if (mAdapter != null) {   // check for null pointer.
            onSearched(s.toString());
        }

    }

    private void onSearched(final String query) {
        // An empty box reaches here as null from onStart, but as an empty string from
        // afterTextChanged.
        RealmResults<Contact> contactList = RealmContactDBHelper.getSavedContacts(getRealm(), query, true);
        // On the first call, QuickScroll is bound to the new adapter before the list receives it.
        // Later calls swap results into that same adapter, so QuickScroll stays valid.
        if (mAdapter == null) {
            mAdapter = new ContactListAdapter(getContext(), contactList, mTypeface, true);
            initQuickScroll();         // this method shud be called only once.
            listView.setAdapter(mAdapter);
        } else {
            mAdapter.updateData(contactList);
        }
    }

    private void initQuickScroll() {
        quickscroll.init(3, listView, mAdapter, 1);

        quickscroll.setFixedSize(1);
        quickscroll.setTextSize(1, 48);
        // One purple color is used for every popup and handlebar color slot, with white as the
        // remaining popup color.
        final int colorId = ContextCompat.getColor(getContext(), R.color.purple_color);
        quickscroll.setPopupColor(colorId, colorId, 1, Color.WHITE, 1);
        quickscroll.setHandlebarColor(colorId, colorId, colorId);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This assumes the adapter's positions match the list's. The footer cannot be clicked, so
        // it never reaches this lookup.
        SectionedListItem sectionedListItem = mAdapter.getItem(position);

        // Rows of type 1 are ignored. Any other row must carry a contact, whose chatWithId opens
        // ChatActivity with openEditor set to true.
        if (sectionedListItem.type != 1) {
            Intent intent = new Intent(getContext(), ChatActivity.class);
            intent.putExtra("chatWithId", sectionedListItem.contact.chatWithId());
            intent.putExtra("openEditor", true);
            startActivity(intent);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Returning false leaves the touch unconsumed, so scrolling and item clicks still work
        // after the keyboard hides.
        AppUtils.hideKeyboard(v);
        return false;
    }

    private Realm getRealm() {
        // The cast requires the host activity to be a BaseActivity, and every search uses that
        // activity's Realm.
        return ((BaseActivity) getActivity()).getRealm();
    }
}
