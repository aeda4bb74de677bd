// Stand-in for tamir7's Query (library not served): reads contacts and their numbers from ContactsContract.Data.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Query {
    private final Context context;
    private final Set<Contact.Field> fields = EnumSet.allOf(Contact.Field.class);
    private boolean hasPhoneNumber;

    Query(Context context) {
        this.context = context;
    }

    /** Keeps only contacts with at least one number. */
    public Query hasPhoneNumber() {
        hasPhoneNumber = true;
        return this;
    }

    /** Reads only the given fields; the rest stay null. */
    public Query include(Contact.Field... include) {
        fields.clear();
        fields.addAll(Arrays.asList(include));
        return this;
    }

    public List<Contact> find() {
        String[] projection = {Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER,
                RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE};
        String selection = Data.MIMETYPE + " IN (?, ?)" + (hasPhoneNumber ? " AND " + Data.HAS_PHONE_NUMBER + " = 1" : "");
        // Only name and phone rows are read in this stub; the library also reads the other data
        // kinds its fields ask for, such as e-mail addresses.
        String[] args = {Phone.CONTENT_ITEM_TYPE, StructuredName.CONTENT_ITEM_TYPE};
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, args, Data.CONTACT_ID);
        if (cursor == null) return new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                Contact contact = contacts.get(id);
                if (contact == null) {
                    contact = new Contact(id);
                    contacts.put(id, contact);
                }
                if (fields.contains(Contact.Field.DisplayName)) contact.displayName = cursor.getString(2);
                if (!Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) continue;
                String accountName = fields.contains(Contact.Field.AccountName) ? cursor.getString(5) : null;
                String accountType = fields.contains(Contact.Field.AccountType) ? cursor.getString(6) : null;
                contact.phoneNumbers.add(new PhoneNumber(
                        fields.contains(Contact.Field.PhoneNumber) ? cursor.getString(3) : null,
                        fields.contains(Contact.Field.PhoneNormalizedNumber) ? cursor.getString(4) : null,
                        accountType == null ? null : new PhoneNumber.Account(accountName == null ? "" : accountName, accountType)));
            }
        } finally {
            cursor.close();
        }
        return new ArrayList<>(contacts.values());
    }
}
