/*
 * Each sync first gathers the numbers already written into the phone's chat data rows. It then
 * walks the qualifying Realm contacts and adds a phone contact only for numbers not yet in that
 * set, so two Realm contacts with the same number give one insert.
 */
package com.talsatec.database.phone;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.ContactType;
import com.talsatec.utils.Logger;

import java.util.HashSet;
import java.util.Set;

import io.realm.Realm;

/**
 * Writes a Wafer raw contact, with its chat and call actions, into the phone's contacts for every
 * saved contact that is a Wafer member and has none yet. The actions carry the member's stored
 * number, which is what PhoneUtils.getMappedNumber hands back when one of them is opened.
 */
public class PhoneSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "PhoneSyncAdapter";

    /**
     * Data rows of this MIME type are the chat actions; their DATA4 column is read back as the
     * number they carry.
     */
    private static final String MIMETYPE_CHAT = "vnd.android.cursor.item/com.talsatec.chat";

    public PhoneSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Starts with the numbers already in the phone's contacts and grows with each one inserted
        // during this run.
        Set<String> written = new HashSet<>();
        try {
            Cursor cursor = provider.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA4},
                    ContactsContract.Data.MIMETYPE + " = ?", new String[]{MIMETYPE_CHAT}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    written.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (RemoteException e) {
            Logger.debug(TAG, "onPerformSync: contacts not readable", e);
            syncResult.stats.numIoExceptions++;
            return;
        }

        Realm realm = RealmDBHelper.getRealm();
        for (Contact contact : realm.where(Contact.class)
                .equalTo(Contact.IS_WAFER, true)
                .equalTo(Contact.IS_SAVED, true)
                .equalTo(Contact.IS_FORMATTED, true)
                .equalTo(Contact.KEY_CONTACT_TYPE, ContactType.ONE_TO_ONE.ordinal())
                .findAll()) {
            String number = contact.realmGet$number();
            // add returns false for a number already present, which skips that contact.
            if (written.add(number)) {
                // The stored number gets a leading + before being formatted in the international
                // style.
                String numberE123 = PhoneUtils.formatNumber("+" + number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                PhoneUtils.addWaferAccount(contact.realmGet$displayName(), contact.realmGet$originalNumber(), number, numberE123);
                syncResult.stats.numInserts++;
            }
        }
        // The Realm instance is closed only after the loop, since its results can't be read once
        // it is closed.
        realm.close();
    }
}
