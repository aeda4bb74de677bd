/*
 * Shows the profile of the contact whose number or wafer id arrives as "chatWithId" in the
 * launching intent: its name, picture, wafer name and its list of numbers. onStart rebuilds the
 * screen through reLoadUI and requests a server profile for each wafer number, while onStop
 * removes the Realm listeners and empties contactList, so the data is live only while the activity
 * is started. Realm listeners on the contact itself and on every row that shares its contactId
 * refresh parts of the screen or reload all of it. The edit button goes through a contact
 * permission check, then opens the system contacts app to edit or insert the contact.
 */
package com.talsatec.app.waferTab.contact.profile;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.CallingActivityType;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.ObjectChangeSet;
import io.realm.RealmChangeListener;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, PermissionCallBack {

    private static final int SAVE_CONTACT_TO_PHONE_DB_REQUEST_CODE = 100;
    private static final int EDIT_CONTACT_TO_PHONE_DB_REQUEST_CODE = 101;
    private TextView tv_first_name, tv_wafer_display_name, tv_edit;
    private CircleImageView iv_reg_userImage;
    private ListView listView;
    private ProfileContactsAdapter adapter;
    private Contact realmContact;
    private RealmResults<Contact> realmContacts;
    /**
     * This list is shared with the adapter by reference, so it is cleared and refilled in place
     * and never reassigned; a new list would leave the adapter showing the old one.
     */
    private List<Contact> contactList = new ArrayList<>();
    /**
     * Read from the intent only while empty. After that it is kept, so a reload caused by a
     * waferId change uses the updated id.
     */
    private String chatWithId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initializeView();
        // The adapter starts with an empty list; onStart fills it.
        adapter = new ProfileContactsAdapter(this, contactList);
        listView.setAdapter(adapter);
    }

    private void initializeView() {
        Typeface mTypeface = MainApplication.getInstance().getAppTypeFace();
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_first_name = (TextView) findViewById(R.id.tv_firstname);
        tv_wafer_display_name = (TextView) findViewById(R.id.tv_wafer);
        listView = (ListView) findViewById(R.id.contact_type_list);
        iv_reg_userImage = (CircleImageView) findViewById(R.id.iv_reg_userImage);
        LinearLayout imBackPress = (LinearLayout) findViewById(R.id.im_back_press);

        tv_edit.setTypeface(mTypeface);
        tv_first_name.setTypeface(mTypeface);
        tv_wafer_display_name.setTypeface(mTypeface);
        imBackPress.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        reLoadUI();
        // Runs after reLoadUI because it iterates over contactList, which reLoadUI fills.
        fetchProfile();
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearData();
    }

    private void fetchProfile() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if(connection != null) {
            for (Contact contact : contactList) {
                if(contact.realmGet$isWafer()) {
                    connection.getProfile(contact.realmGet$waferId(), null);
                }
            }
        }
    }

    private void clearData() {
        if (realmContact != null) {
            // Removes the anonymous listeners added in loadContacts. Without this, each onStart
            // would stack another listener.
            realmContact.removeAllChangeListeners();
        }
        if (realmContacts != null) {
            realmContacts.removeAllChangeListeners();
        }
        contactList.clear();
    }

    // load contacts data
    private void loadContacts() {
        // The intent is read only when no id is cached, so an id set by onRealmContactUpdated wins
        // over the intent's value.
        if (AppUtils.isEmpty(chatWithId)) {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            chatWithId = intent.getStringExtra("chatWithId");
        }

        if (!AppUtils.isEmpty(chatWithId)) {
            realmContact = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), chatWithId);
            if (realmContact != null) {
                realmContact.addChangeListener(new RealmObjectChangeListener<Contact>() {
                    @Override
                    public void onChange(@NonNull Contact contact, @Nullable ObjectChangeSet changeSet) {
                        onRealmContactUpdated(contact, changeSet);
                    }
                });

                // A saved contact lists every row that shares its contactId, one per phone number.
                // An unsaved contact lists only itself.
                if (realmContact.realmGet$isSaved()) {
                    realmContacts = RealmContactDBHelper.getContactsByContactId(getRealm(), realmContact.realmGet$contactId());
                    realmContacts.addChangeListener(new RealmChangeListener<RealmResults<Contact>>() {
                        @Override
                        public void onChange(@NonNull RealmResults<Contact> contacts) {
                            onRealmContactListUpdated(contacts);
                        }
                    });
                    contactList.addAll(realmContacts);
                } else {
                    contactList.add(realmContact);
                }

                adapter.notifyDataSetChanged();
            }
        }
    }

    private void reLoadUI() {
        tv_wafer_display_name.clearComposingText();
        tv_wafer_display_name.setText("");
        // Clearing first keeps listeners from doubling and rows from piling up across reloads.
        clearData();
        loadContacts();
        // Sizes the ListView to its children, so this call must come after loadContacts has filled
        // the list.
        AppUtils.setListViewHeightBasedOnChildren(listView);

        if (realmContact != null) {
            setEditOrSave(realmContact);
            Contact contact = getBestAttemptWaferContact();

            if(contact != null) {
                setWaferName(contact);
                setDisplayPic(contact);
                setDisplayName(contact);
            }
        }
    }

    private void setWaferName(Contact contact) {
        if (contact.realmGet$isWafer()) {
            // The whole wafer name is bold and follows a localized label. setText("") clears the
            // field first so repeated calls don't stack the text. For a non-wafer contact the
            // field keeps the empty text set in reLoadUI.
            SpannableString waferNameBold = new SpannableString(contact.realmGet$waferName());
            waferNameBold.setSpan(new StyleSpan(Typeface.BOLD), 0, waferNameBold.length(), 0);
            tv_wafer_display_name.setText("");
            tv_wafer_display_name.append(getResources().getString(R.string.wafer_name_for_profile));
            tv_wafer_display_name.append(" ");
            tv_wafer_display_name.append(waferNameBold);
        }
    }

    private void setDisplayPic(Contact contact) {
        MainApplication.getFileHandler().displayProfilePic(contact, iv_reg_userImage);
    }

    private void setDisplayName(Contact contact) {
        tv_first_name.setText(contact.realmGet$displayName());
    }

    private void setEditOrSave(Contact contact) {
        tv_edit.setText(contact.realmGet$isSaved() ? getString(R.string.xml_edit) : getString(R.string.xml_save));
    }

    private void onRealmContactUpdated(Contact contact, ObjectChangeSet changeSet) {
        // Checks run in order of weight. A deleted contact closes the screen. A waferId change
        // updates chatWithId and reloads everything, and a contactId change alters the set of
        // rows, so it also reloads. Otherwise, only the fields that changed are redrawn.
        if(changeSet.isDeleted()) {
            finish();
        } else if(changeSet.isFieldChanged("waferId")) {
            chatWithId = contact.chatWithId();
            reLoadUI();
        } else if(changeSet.isFieldChanged("contactId")) {
            reLoadUI();
        } else {
            if(changeSet.isFieldChanged("waferName")) {
                setWaferName(contact);
            }
            if(changeSet.isFieldChanged("avatarTs")) {
                setDisplayPic(contact);
            }
            if(changeSet.isFieldChanged("displayName")) {
                setDisplayName(contact);
            }
            if(changeSet.isFieldChanged("isSaved")) {
                setEditOrSave(contact);
            }
        }
    }

    private void onRealmContactListUpdated(RealmResults<Contact> contacts) {
        // An empty result leaves the previously shown rows in place.
        if(!contacts.isEmpty()) {
            contactList.clear();
            contactList.addAll(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.im_back_press:
                finish();
                break;

            case R.id.tv_edit:
                PermissionManager.editContactPermission(this, this);
                break;

        }
    }

    /**
     * A saved contact opens the system editor for the existing phone contact; an unsaved one opens
     * the insert form.
     */
    public void editOrSaveContact(Contact contact) {
        if(contact.realmGet$isSaved()) {
            editContact(contact);
        } else {
            saveContact(contact);
        }
    }

    private void editContact(Contact contact) {
        // contactId holds the phone contact's row id as text; it is appended to
        // Contacts.CONTENT_URI to form the edit URI.
        long contactId = Long.parseLong(contact.realmGet$contactId());

        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        editIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        editIntent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId));
        // Asks the contacts app to return here once the save is done.
        editIntent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(editIntent, EDIT_CONTACT_TO_PHONE_DB_REQUEST_CODE);
    }

    private void saveContact(Contact contact) {
        // A non-wafer contact opens the insert form with an empty name and only its number filled
        // in.
        String userName = contact.realmGet$isWafer() ?
                contact.realmGet$waferName() :
                "";

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, userName)
                .putExtra(ContactsContract.Intents.Insert.PHONE, contact.realmGet$originalNumber());

        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, SAVE_CONTACT_TO_PHONE_DB_REQUEST_CODE);
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int requestId) {
        // A denied permission shows the permission dialog. A granted one acts on the profile's
        // main contact, not on a particular number row.
        if (!permissionGranted) {
            PermissionDialog.requestContactPermission(this);
        } else {
            editOrSaveContact(realmContact);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    public void onClickedChat(Contact contact) {
        // No chat is opened with the user's own id.
        if (!MainApplication.getMyUserId().equals(chatWithId)) {
            Intent intent = this.getIntent();
            if (intent != null) {
                CallingActivityType callingActivity = (CallingActivityType) intent.getSerializableExtra("screen");

                // When the profile was opened from a chat with this same contact, the activity
                // finishes; openChatWith still runs after the switch.
                switch (callingActivity) {
                    case CHAT:
                        if (chatWithId.equals(contact.chatWithId())) {
                            finish();
                        }
                        break;
                    default:
                        break;

                }

                openChatWith(contact.chatWithId());
            }
        }
    }

    private void openChatWith(String chatWithId) {
        if (!AppUtils.isEmpty(chatWithId)) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chatWithId", chatWithId);
            intent.putExtra("openEditor", false);
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above a ChatActivity that is already
            // in the task instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Prefers realmContact when it is a wafer contact. Otherwise it takes the first wafer row in
     * contactList, falling back to realmContact. It returns null when realmContact is missing or
     * no longer valid.
     */
    private Contact getBestAttemptWaferContact() {
        Contact contact = null;
        if(realmContact != null && realmContact.isValid()) {
            if(realmContact.realmGet$isWafer()) {
                contact = realmContact;
            } else {
                for(Contact item: contactList) {
                    if(item.realmGet$isWafer()) {
                        contact = item;
                        break;
                    }
                }

                if(contact == null) {
                    contact = realmContact;
                }
            }
        }

        return contact;
    }
}
