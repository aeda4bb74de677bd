/*
 * Shows saved contacts with a search box, a fast-scroll bar, a count footer, a refresh button that
 * syncs contacts and an add button that opens the system insert-contact screen. Each search change
 * reruns the Realm query and either builds the adapter on first use or swaps its data. onStart
 * builds the adapter through onSearched and creates the count observer. onResume and onPause pair
 * the observer, the text watcher and the sync broadcast receiver. onStop drops the adapter, so the
 * next onStart builds a fresh one. Refresh and add go through PermissionManager, which answers
 * through onAccessPermission, where 106 means refresh and 107 means add.
 */
package com.talsatec.app.waferTab.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.CallingActivityType;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import io.realm.RealmResults;

public class ContactFragment extends BaseFragment implements View.OnClickListener, TextWatcher, PermissionCallBack, AdapterView.OnItemClickListener, View.OnTouchListener
{
    /**
     * Request code sent with the insert-contact intent.
     */
    private static final int CREATE_CONTACT_REQUEST_CODE = 0x66;
    /**
     * Bundle key for the saved scroll position.
     */
    private static final String SELECTED_POSITION = "position";
    private ListView contactLV;
    private TextView tv_footer;
    private ImageView iv_Refresh_Icon;
    private EditText searchBox;
    private QuickScroll quickscroll;
    private Typeface mTypeface;
    private ContactListAdapter mAdapter;
    /**
     * The first visible row, recorded on item click and in saved state, and passed to setSelection
     * when the adapter is built.
     */
    private int selectedPosition = 0;
    private ContactCountObserver contactCountObserver;
    private Animation clock_wise_rotation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        clock_wise_rotation = AnimationUtils.loadAnimation(getContext(), R.anim.clock_wise_rotate);
        // Fill-after keeps the spun icon at its last frame until onContactSynced clears the
        // animation.
        clock_wise_rotation.setFillAfter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_tab_contact, container, false);
        mTypeface = MainApplication.getInstance().getAppTypeFace();
        initialiseLayoutVariable(view);
        // Touches on the root or the list hide the keyboard. onTouch returns false, so scrolling
        // and clicks still work.
        view.setOnTouchListener(this); // set on touch listener to all view
        contactLV.setOnTouchListener(this);
        return view;
    }

    private void initialiseLayoutVariable(View view)
    {
        TextView tv_header_common = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        iv_Refresh_Icon = (ImageView) view.findViewById(R.id.iv_go_back);
        // The header's back-button view is reused as the refresh button, so onClick matches it by
        // the iv_go_back id.
        iv_Refresh_Icon.setImageResource(R.drawable.ic_menu_refresh_holo_light);
        iv_Refresh_Icon.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns vertical centering on.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
        layoutParams.setMargins(10,0,0,0);
        iv_Refresh_Icon.setLayoutParams(layoutParams);
        contactLV = (ListView) view.findViewById(R.id.contacts_list);
        quickscroll = (QuickScroll) view.findViewById(R.id.quickscroll);
        ImageView iv_add_contact = (ImageView) view.findViewById(R.id.iv_add_contact);

        View footer = getActivity().getLayoutInflater().inflate(R.layout.xml_contact_list_bottom_footer_count, null, false);
        tv_footer = (TextView) footer.findViewById(R.id.tv_contact_count_footer);
        searchBox = (EditText) view.findViewById(R.id.input_search_query);

        tv_header_common.setTypeface(mTypeface);
        tv_footer.setTypeface(mTypeface);
        searchBox.setTypeface(mTypeface);

        iv_add_contact.setOnClickListener(this);
        iv_Refresh_Icon.setOnClickListener(this);
        // The footer is added as not selectable, so item clicks never reach it.
        contactLV.addFooterView(footer, null, false);
        contactLV.setOnItemClickListener(this);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            // onActivityCreated runs before onStart, so the restored position is ready when
            // onSearched builds the adapter.
            selectedPosition = savedInstanceState.getInt(SELECTED_POSITION, 0);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // mAdapter is null at the first start and after every onStop, so this call builds it. The
        // observer must be created afterwards because it keeps the adapter reference it is given.
        onSearched(searchBox.getText().toString());
        contactCountObserver = new ContactCountObserver(mAdapter, tv_footer);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mAdapter.registerDataSetObserver(contactCountObserver);
        // Called right away so the footer shows a count without waiting for the first data change.
        contactCountObserver.onChanged();
        searchBox.addTextChangedListener(this);
        // Sync broadcasts sent while paused are not received, so the refresh button is re-enabled
        // and its spin cleared here.
        onContactSynced();
        IntentFilter intentFilter = new IntentFilter(AppBroadCastEvent.CONTACTS_SYNC.name());
        getContext().registerReceiver(mContactBroadCastReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(SELECTED_POSITION, selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mAdapter.unregisterDataSetObserver(contactCountObserver);
        searchBox.removeTextChangedListener(this);
        // This pairs with the registerReceiver call in onResume; unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        getContext().unregisterReceiver(mContactBroadCastReceiver);
        onContactSynced();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The adapter's data is emptied and the field set to null, so the next onStart builds a
        // fresh adapter.
        mAdapter.updateData(null);
        mAdapter = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable text)
    {
        // Each edit reruns the query with the full current text.
        onSearched(text.toString());

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_go_back:
                // Refresh stays disabled until the sync broadcast or the next onResume or onPause
                // re-enables it, so repeated taps cannot start overlapping requests.
                iv_Refresh_Icon.setClickable(false);
                PermissionManager.readContactPermission(getActivity(), this);
                break;
            case R.id.iv_add_contact:
                PermissionManager.editContactPermission(getActivity(),this);
                break;
        }
    }

    private void onContactSynced()
    {
        iv_Refresh_Icon.setClickable(true);
        iv_Refresh_Icon.clearAnimation();
    }

    private BroadcastReceiver mContactBroadCastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug(TAG, "mContactBroadCastReceiver: onContactSynced");
            onContactSynced();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int requestCode)
    {
        if (!permissionGranted)
        {
            // A denied permission disables refresh for either request code until onContactSynced
            // runs again.
            iv_Refresh_Icon.setClickable(false);
        }
        else
        {
            switch (requestCode)
            {
                // refresh contacts permission
                case 106:
                    Context context = getContext();
                    context.startService(new Intent(context, SyncContactsService.class));
                    // The spin keeps going until the CONTACTS_SYNC broadcast triggers
                    // onContactSynced.
                    iv_Refresh_Icon.startAnimation(clock_wise_rotation);
                    break;

                // add contact permission
                case 107:
                    showContactsChooser();
                    break;
            }
        }
    }

    @Override
    public void onPermissionStatusChange(boolean permissionGranted, int permission)
    {
        // The permission value is handled as a request code, so it must be 106 or 107 to have any
        // effect.
        onAccessPermission(permissionGranted, permission);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AppUtils.hideKeyboard(view);
        // This saves the first visible row, not the clicked row, so coming back restores the
        // scroll offset.
        selectedPosition = contactLV.getFirstVisiblePosition();
        SectionedListItem sectionedListItem = mAdapter.getItem(position);
        // Type 1 marks section headers. Other rows carry a contact, which is opened only if it is
        // non-null and still valid in Realm.
        if (sectionedListItem.type != 1)
        // not a section header
        {
            Contact contact = sectionedListItem.contact;
            if (contact != null && contact.isValid())
            {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("chatWithId", contact.chatWithId());
                intent.putExtra("screen", CallingActivityType.HOME);
                startActivity(intent);
            }
        }

    }

    private void showContactsChooser()
    {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // Sets the special extended data for navigation
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, CREATE_CONTACT_REQUEST_CODE);
    }

    private void onSearched(String query)
    {
        RealmResults<Contact> contactList = RealmContactDBHelper.getSavedContacts(getRealm(), query, false);

        if (mAdapter == null)
        {
            mAdapter = new ContactListAdapter(getActivity(), contactList, mTypeface);
            // The quick scroll is bound once, to the adapter built here; later searches only swap
            // that adapter's data.
            initQuickScroll();
            contactLV.setAdapter(mAdapter);
            contactLV.setSelection(selectedPosition);
        }
        else
        {
            mAdapter.updateData(contactList);
        }
    }

    private void initQuickScroll()
    {
        // Binds the fast-scroll bar to the list and adapter and styles its popup: 48dp text,
        // purple fill and border, white text.
        quickscroll.init(3, contactLV, mAdapter, 1);
        quickscroll.setFixedSize(1);
        quickscroll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
        int colorId = ContextCompat.getColor(getContext(), R.color.purple_color);
        quickscroll.setPopupColor(colorId, colorId, 1, Color.WHITE, 1f);
        quickscroll.setHandlebarColor(colorId, colorId, colorId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        AppUtils.hideKeyboard(v);
        return false;
    }
}
