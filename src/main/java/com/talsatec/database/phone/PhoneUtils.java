package com.talsatec.database.phone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.github.tamir7.contacts.Query;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.talsatec.MainApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for writing Wafer raw contacts to the Contacts Provider, reading them back, and
 * formatting numbers with libphonenumber.
 */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";

    private static final String MIMETYPE_CALL = "vnd.android.cursor.item/com.talsatec.call";
    private static final String MIMETYPE_CHAT = "vnd.android.cursor.item/com.talsatec.chat";


    /**
     * Inserts one raw contact under the "Wafer"/"com.talsatec" account together with phone, name and
     * chat rows, plus a call row when voice calls are enabled, all in one batch. Every Data row
     * back-references operation index 0, so the RawContacts insert must stay first. DATA4 holds
     * the E.164 number that getMappedNumber reads later. DATA3 is the shown label, e.g. "Message
     * +44 20 7946 0000".
     */
    public static void addWaferAccount(String name, String original, String numberE164, String numberE123) {
        Context context = MainApplication.getInstance().getApplicationContext();
        ContentResolver mResolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> mOperationList = new ArrayList<>();

        // Create our RawContact
        mOperationList
                .add(ContentProviderOperation.newInsert(addCallerSyncAdapter(ContactsContract.RawContacts.CONTENT_URI))
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Wafer")
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.talsatec")
                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT)
                        .build());

        //Create a Data record of common type 'Phone' for our RawContact
        mOperationList
                .add(ContentProviderOperation.newInsert(addCallerSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, original)
                        .build());

        //Create a Data record of common type 'StructuredName' for our RawContact
        mOperationList
                .add(ContentProviderOperation.newInsert(addCallerSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                        .build());

        //Data record of custom type for our RawContact
        mOperationList
                .add(ContentProviderOperation.newInsert(addCallerSyncAdapter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CHAT)
                        .withValue(ContactsContract.Data.DATA1, original)
                        .withValue(ContactsContract.Data.DATA2, name)
                        .withValue(ContactsContract.Data.DATA3, "Message " + numberE123)
                        .withValue(ContactsContract.Data.DATA4, numberE164)
                        .build());

        //Data record of custom type for our RawContact
        if (MainApplication.getAppPreferences().isVoiceCallEnabled()) {
            // Same layout as the chat row. Only the mimetype and the "Call" label differ.
            mOperationList
                    .add(ContentProviderOperation.newInsert(addCallerSyncAdapter(ContactsContract.Data.CONTENT_URI))
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE_CALL)
                            .withValue(ContactsContract.Data.DATA1, original)
                            .withValue(ContactsContract.Data.DATA2, name)
                            .withValue(ContactsContract.Data.DATA3, "Call " + numberE123)
                            .withValue(ContactsContract.Data.DATA4, numberE164)
                            .build());
        }

        // A failed batch is only printed. The caller gets no signal, and because the batch is one
        // call, none of its rows are written.
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperationList);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Marks the write as coming from the sync adapter, so the provider does not flag these rows as
     * dirty and needing another sync.
     */
    private static Uri addCallerSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    /*
    * Fetch all contacts from Contacts Provider
    */
    public static List<Contact> getPhoneContacts(Context context) {
        // Returns only contacts with at least one phone number, limited to the listed fields.
        // Account name and type let callers tell Wafer rows apart from others.
        Query q = Contacts.getQuery(context);
        q.hasPhoneNumber();
        q.include(Contact.Field.DisplayName, Contact.Field.PhoneNumber, Contact.Field.PhoneNormalizedNumber, Contact.Field.ContactId,
                Contact.Field.AccountName, Contact.Field.AccountType);
        return q.find();
    }

    /*
     * Fetch the phone number of a Contact
     */
    public static PhoneContactAction getMappedNumber(Context context, Uri uri) {
        // Only the mimetype and DATA4 are read, and DATA4 is where addWaferAccount stores the
        // E.164 number.
        String[] projection = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA4};

        ContentResolver contentResolver = context.getContentResolver();
        //Perform contentResolver query with URI
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);

        // Stays null when the query gives no cursor or no rows. Only the first row is used.
        PhoneContactAction cAction = null;
        if (cursor != null && cursor.moveToFirst()) {
            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA4));
            String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            cAction = new PhoneContactAction(type, number);
        }

        // Closes the cursor on both paths, whether or not a row was found.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return cAction;
    }


    /**
     * Produces a Phone Number formatted in <code>phoneNumberFormat</code>.
     * The Number is parsed with the stored country ISO code as default region.
     */
    public static String formatNumber(String originalNumber, PhoneNumberUtil.PhoneNumberFormat numberFormat) {
        // Numbers without a leading "+" are read as local to the saved country code, e.g. region
        // "GB".
        String regionISO = MainApplication.getAppPreferences().getCountryISOCode();
        return formatNumber(originalNumber, regionISO, numberFormat);
    }

    /**
     * Produces a Phone Number formatted in <code>phoneNumberFormat</code>.
     * The Number is parsed by the util and is formatted with the PhoneNumberUtil
     * you provide as parameter.
     */
    public static String formatNumber(String originalNumber, String regionISO, PhoneNumberUtil.PhoneNumberFormat numberFormat) {
        // Returns null instead of throwing for unparsable or invalid numbers. For example, "650
        // 253 0000" with region "US" and E164 gives "+16502530000".
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(originalNumber, regionISO);
            if (phoneUtil.isValidNumber(phoneNumber)) {
                return phoneUtil.format(phoneNumber, numberFormat);
            }
        } catch (NumberParseException ignored) {
        }
        return null;
    }

    /**
     * Checks if the Phone Number has a country code
     */
    public static boolean hasCountryCode(String originalNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // With no default region, only numbers in international form with a leading "+" parse.
            // Anything else throws and yields false.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(originalNumber, "");
            return phoneUtil.isValidNumber(phoneNumber) && phoneNumber.hasCountryCode();
        } catch (NumberParseException ignored) {
        }
        return false;
    }

}
