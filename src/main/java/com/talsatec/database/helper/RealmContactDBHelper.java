/*
 * Keeps the Realm Contact table in step with the device address book and with server account
 * updates. It also re-keys a contact's messages, likes, delivery reports and badge when the
 * contact's identity moves between a phone number and a user id. The address-book sync reads phone
 * contacts, saves each acceptable number through syncRealmContactsWith and syncRealmContactWith,
 * unmaps saved contacts the book no longer holds, and returns numbers still flagged new;
 * markContactsSyncedToServer later clears that flag. Server updates go through updateContact and
 * markContactNonWafer, which ignore data whose serverTs is not newer than the stored one. Methods
 * that open their own Realm through RealmDBHelper close it before returning, methods given a Realm
 * leave it open, and the private mark...InTransaction helpers must run inside an open write
 * transaction.
 */
package com.talsatec.database.helper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.github.tamir7.contacts.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talsatec.MainApplication;
import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.DeliveryReport;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.database.phone.PhoneUtils;
import com.talsatec.enums.ContactType;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RealmContactDBHelper {

    private static final String TAG = "RealmContactDBHelper";

    /**
     * Builds the chat-list query: only contacts with a recentChat link, newest lastEventTs first.
     * When hideAdmin is set, the contact carrying the same fixed waferId that getAdminContact
     * creates is excluded. A non-empty query narrows the list by a case-insensitive substring
     * match on displayName, so "ann" matches "Joanna".
     */
    public static RealmResults<Contact> getRecentChatForAdapter(Realm realm, String query, boolean hideAdmin) {
        RealmQuery<Contact> where = realm.where(Contact.class).isNotNull("recentChat");
        if (hideAdmin) {
            where.notEqualTo("waferId", "00000000000000000000000000000000");
        }
        if (AppUtils.isNonEmpty(query)) {
            where.contains("displayName", query, Case.INSENSITIVE);
        }
        return where.findAllSorted("lastEventTs", Sort.DESCENDING);
    }

    /**
     * Finds or builds the current user's own contact and hands it to the private overload to fill
     * in. Lookup tries the stored user id first and falls back to the stored number, so an earlier
     * record keyed only by number is reused rather than duplicated. The Realm opened here is
     * closed after the write.
     */
    public static void updateMyContact(final long awsS3Timestamp) {
        AppPreferences appPreferences = MainApplication.getAppPreferences();
        final String userId = appPreferences.getUserId();
        final String number = appPreferences.getNumber();

        Realm realm = RealmDBHelper.getRealm();
        Contact contact = RealmContactDBHelper.getContactByWaferId(realm, userId);
        if (contact == null) {
            contact = RealmContactDBHelper.getContactByNumber(realm, number);
        }
        // No record exists yet, so an unmanaged Contact is built; the stored number has no plus
        // sign, so one is prefixed before formatting in international style for originalNumber.
        if (contact == null) {
            String n2 = "+".concat(number);
            String pretty = PhoneUtils.formatNumber(n2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            contact = new Contact();
            contact.realmSet$number(number);
            contact.realmSet$originalNumber(pretty);
            contact.realmSet$contactType(ContactType.ONE_TO_ONE.ordinal());
        }

        updateMyContact(realm, contact, awsS3Timestamp);

        realm.close();
    }

    /**
     * Writes the profile fields from AppPreferences onto the contact in one transaction and marks
     * it as an app user that is already synced and formatted. insertOrUpdate accepts both a
     * managed record and the unmanaged one built by the caller.
     */
    private static void updateMyContact(Realm realm, final Contact contact, final long awsS3Timestamp) {
        AppPreferences appPreferences = MainApplication.getAppPreferences();
        final String userId = appPreferences.getUserId();
        final String name = appPreferences.getDisplayName();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                contact.realmSet$waferId(userId);
                contact.realmSet$displayName(name);
                contact.realmSet$waferName(name);
                contact.realmSet$serverTs(System.currentTimeMillis());
                contact.realmSet$isWafer(true);
                contact.realmSet$isNew(false);
                contact.realmSet$isFormatted(true);
                // A timestamp of zero or less leaves the stored avatarTs untouched, so callers
                // without a new avatar can pass 0.
                if (awsS3Timestamp > 0) {
                    contact.realmSet$avatarTs(awsS3Timestamp);
                }
                realm.insertOrUpdate(contact);
            }
        });
    }

    /**
     * Lists address-book contacts (isSaved) of the one-to-one type. With filterNotSynced only
     * formatted numbers are returned, sorted by name. Otherwise unformatted numbers are included
     * too, and sorting on isFormatted descending puts every formatted contact before the
     * unformatted ones, each group sorted by name.
     */
    public static RealmResults<Contact> getSavedContacts(Realm realm, String query, boolean filterNotSynced) {
        RealmQuery<Contact> where = realm.where(Contact.class)
                .equalTo("isSaved", true)
                .equalTo("contactType", ContactType.ONE_TO_ONE.ordinal());
        if (filterNotSynced) {
            where.equalTo("isFormatted", true);
        }
        if (AppUtils.isNonEmpty(query)) {
            where.contains("displayName", query, Case.INSENSITIVE);
        }
        return filterNotSynced ?
                where.findAllSorted("displayName", Sort.ASCENDING) :
                where.findAllSorted("isFormatted", Sort.DESCENDING, "displayName", Sort.ASCENDING);
    }

    /**
     * Returns every one-to-one contact saved from one address-book entry, since each of its
     * numbers is stored as a separate Contact. App users (isWafer true) are sorted first.
     */
    public static RealmResults<Contact> getContactsByContactId(Realm realm, String contactId) {
        RealmResults<Contact> contacts = realm.where(Contact.class)
                .equalTo("contactId", contactId)
                .equalTo("contactType", ContactType.ONE_TO_ONE.ordinal())
                .findAll();
        return contacts.sort("isWafer", Sort.DESCENDING);
    }

    /**
     * Returns an empty string rather than null when no contact matches, so callers can display the
     * result directly.
     */
    public static String getDisplayName(Realm realm, String numberOrWaferId) {
        Contact contactByNumberOrWaferId = getContactByNumberOrWaferId(realm, numberOrWaferId);
        return contactByNumberOrWaferId != null ? contactByNumberOrWaferId.realmGet$displayName() : "";
    }

    /**
     * Chooses the lookup field from the form of the key: keys that AppUtils.isWaferUser accepts
     * are matched on waferId, and anything else on number.
     */
    public static Contact getContactByNumberOrWaferId(Realm realm, String key) {
        return AppUtils.isWaferUser(key) ?
                RealmContactDBHelper.getContactByWaferId(realm, key) :
                RealmContactDBHelper.getContactByNumber(realm, key);
    }

    public static Contact getContactByNumber(Realm realm, String number) {
        return realm.where(Contact.class)
                .equalTo("number", number)
                .findFirst();
    }

    public static Contact getContactByWaferId(Realm realm, String userId) {
        return realm.where(Contact.class)
                .equalTo("waferId", userId)
                .findFirst();
    }

    /**
     * Returns the fixed admin contact, creating and persisting it on first use. It uses the same
     * constant for number and waferId, avatarTs 1 and lastEventTs of now. The insert opens and
     * commits its own transaction, so this must not be called while the Realm is already in a
     * write transaction.
     */
    public static Contact getAdminContact(Realm realm) {
        String adminNumber = "00000000000000000000000000000000";
        Contact realmContact = RealmContactDBHelper.getContactByWaferId(realm, adminNumber);
        if (realmContact == null) {
            Contact contact = new Contact();
            contact.realmSet$number(adminNumber);
            contact.realmSet$waferId(adminNumber);
            contact.realmSet$isWafer(true);
            contact.realmSet$isNew(false);
            contact.realmSet$isFormatted(true);
            contact.realmSet$contactType(ContactType.ONE_TO_ONE.ordinal());
            contact.realmSet$displayName("Wafer");
            contact.realmSet$waferName("Wafer");
            contact.realmSet$resourceUrl(null);
            contact.realmSet$avatarTs(1L);
            contact.realmSet$serverTs(System.currentTimeMillis());
            contact.realmSet$lastEventTs(System.currentTimeMillis());
            realm.beginTransaction();
            realmContact = realm.copyToRealmOrUpdate(contact);
            realm.commitTransaction();
        }
        return realmContact;
    }

    /**
     * Returns the contact for a bare number, creating a record for a user who is not an app user
     * if none exists. The display name and originalNumber are the number prefixed with "+" and
     * formatted internationally. The managed copy from copyToRealmOrUpdate is returned, so the
     * result is always a live Realm object.
     */
    public static Contact saveNonWaferContact(Realm realm, String nonWaferId) {
        Contact realmContact = RealmContactDBHelper.getContactByNumber(realm, nonWaferId);
        if (realmContact == null) {
            String n2 = "+".concat(nonWaferId);
            String pretty = PhoneUtils.formatNumber(n2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            Contact contact = new Contact();
            contact.realmSet$number(nonWaferId);
            contact.realmSet$displayName(pretty);
            contact.realmSet$originalNumber(pretty);
            contact.realmSet$contactType(ContactType.ONE_TO_ONE.ordinal());
            contact.realmSet$isFormatted(true);
            contact.realmSet$isNew(false);
            realm.beginTransaction();
            realmContact = realm.copyToRealmOrUpdate(contact);
            realm.commitTransaction();
        }
        return realmContact;
    }

    /**
     * Turns an app-user contact back into a plain number contact when the server reports it with a
     * newer serverTs. A contact that is already not an app user, or an update that is stale or
     * equal, changes nothing. For example, a stored serverTs of 500 with an incoming 400 is
     * skipped.
     */
    public static void markContactNonWafer(final String userId, final long serverTs) {
        Realm realm = RealmDBHelper.getRealm();
        final Contact contact = RealmContactDBHelper.getContactByWaferId(realm, userId);
        if (contact == null) {
            realm.close();
            return;
        }

        if (contact.realmGet$serverTs() < serverTs && contact.realmGet$isWafer()) {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // This must run before waferId is cleared, because the helper finds the
                    // messages, likes, reports and badge to move by the contact's current waferId.
                    markAccountDeletedByInTransaction(realm, contact);
                    // update Contact
                    contact.realmSet$resourceUrl(null);
                    contact.realmSet$waferName(null);
                    contact.realmSet$waferId(null);
                    contact.realmSet$status(null);
                    contact.realmSet$isWafer(false);
                    // A saved contact keeps its address-book name; only unsaved ones fall back to
                    // the formatted number.
                    if (!contact.realmGet$isSaved()) { // DO NOT set displayName if it is saved contact
                        String n2 = "+".concat(contact.realmGet$number());
                        String pretty = PhoneUtils.formatNumber(n2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                        contact.realmSet$displayName(pretty);
                    }
                    contact.realmSet$avatarTs(0L);
                    contact.realmSet$isFormatted(true);
                    contact.realmSet$isNew(false);
                    contact.realmSet$serverTs(serverTs);
                    realm.copyToRealmOrUpdate(contact);
                }
            });
            realm.close();
        } else {
            realm.close();
        }
    }

    /**
     * Applies a server record for one number and returns true only when an existing contact
     * received a larger avatarTs. For example, stored 100 and incoming 150 give true, while a new
     * contact or an avatarTs of 0 give false. An incoming serverTs not newer than the stored one
     * (stored 500, incoming 500) returns false with no write. An avatarTs of -2 means the account
     * behind the number was removed; any other value creates or refreshes the app-user record.
     */
    public static boolean updateContact(final String userId, final String number, final String name, final String status, final long avatarTs, final long serverTs) {
        boolean isUpdated = false;
        Realm realm = RealmDBHelper.getRealm();
        Contact realmContact = RealmContactDBHelper.getContactByNumber(realm, number);
        if (realmContact != null && realmContact.realmGet$serverTs() >= serverTs) {
            isUpdated = false;
            realm.close();
            return isUpdated;
        }

        String n2 = "+".concat(number);
        String pretty = PhoneUtils.formatNumber(n2, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        final String internationalNumber = pretty;

        final Contact contact;
        if (realmContact != null) {
            contact = realmContact;
            isUpdated = avatarTs > 0 && avatarTs > realmContact.realmGet$avatarTs();
        } else {
            contact = new Contact();
            contact.realmSet$number(number);
            contact.realmSet$displayName(internationalNumber);
            contact.realmSet$originalNumber(internationalNumber);
            contact.realmSet$contactType(ContactType.ONE_TO_ONE.ordinal());
        }

        // Read before the transaction, because the transaction overwrites isWafer and the old
        // value decides which re-keying helper runs and whether the change is logged.
        final boolean wasSavedAsWaferUser = contact.realmGet$isWafer();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // check if an existing account has ID removed
                if (avatarTs == -2L) {
                    // Only a contact that was an app user has records keyed by its waferId that
                    // need moving back to the number.
                    if (wasSavedAsWaferUser) {
                        // clear APP contact
                        markAccountDeletedByInTransaction(realm, contact);
                        contact.realmSet$resourceUrl(number);
                    }
                    contact.realmSet$waferName(null);
                    contact.realmSet$waferId(null);
                    contact.realmSet$status(null);
                    contact.realmSet$isWafer(false);
                    if (!contact.realmGet$isSaved()) { // DO NOT set displayName if it is saved contact
                        contact.realmSet$displayName(internationalNumber);
                    }
                    contact.realmSet$avatarTs(0L);

                } else { // new or update
                    // An existing app user whose id changed moves its records from the old id to
                    // the new one; a number becoming an app user moves them from the number to the
                    // new id.
                    if (wasSavedAsWaferUser) {
                        markWaferIdReplacedInTransaction(realm, userId, contact);
                    } else {
                        markAccountCreatedByInTransaction(realm, userId, contact);
                    }
                    contact.realmSet$resourceUrl(null);
                    contact.realmSet$waferName(name);
                    contact.realmSet$avatarTs(avatarTs);
                    contact.realmSet$status(status);
                    contact.realmSet$isWafer(true);
                    contact.realmSet$waferId(userId);
                }
                contact.realmSet$isFormatted(true);
                contact.realmSet$isNew(false);
                contact.realmSet$serverTs(serverTs);
                realm.insertOrUpdate(contact);

                if (contact.realmGet$isWafer() != wasSavedAsWaferUser) {
                    Logger.debug(TAG,
                            "updateContact: changed: isWafer: " + wasSavedAsWaferUser + " contact: " + contact);
                }
            }
        });

        // The profile picture is refreshed only for a newer avatar and never for the current
        // user's own id.
        if (isUpdated && !MainApplication.getMyUserId().equalsIgnoreCase(userId)) {
            MainApplication.getFileHandler().displayProfilePic(contact, null, true);
        }

        realm.close();
        return isUpdated;
    }

    /**
     * Re-keys messages, likes and delivery reports from the contact's stored waferId to newUserId.
     * It does nothing when there was no old id or the id is unchanged. It must run before the
     * caller writes the new waferId, since it reads the old one from the contact.
     */
    private static void markWaferIdReplacedInTransaction(Realm realmToUse, String newUserId, Contact contact) {

        String oldWaferUserId = contact.realmGet$waferId();

        if (AppUtils.isEmpty(oldWaferUserId) || oldWaferUserId.equals(newUserId)) {
            return;
        }

        // update messages
        RealmResults<Message> messageList = RealmMessageDBHelper.getMessagesByUser(realmToUse, oldWaferUserId);
        for (Message message : messageList) {
            message.realmSet$user(newUserId);
        }
        // update likes
        RealmResults<Like> likeList = RealmMessageDBHelper.getLikesByUser(realmToUse, oldWaferUserId);
        for (Like like : likeList) {
            like.realmSet$user(newUserId);
        }
        // update delivery report
        RealmResults<DeliveryReport> realmResults = RealmMessageDBHelper.getDeliveryReportsByUser(realmToUse, oldWaferUserId);
        for (DeliveryReport deliveryReport : realmResults) {
            deliveryReport.realmSet$user(newUserId);
        }
        // The badge is replaced rather than edited: the old one is deleted and a new AppBadge
        // carrying only the new user is inserted, so no other field of the old badge is carried
        // over.
        AppBadge appBadge = realmToUse.where(AppBadge.class).equalTo("user", oldWaferUserId).findFirst();
        if (appBadge != null) {
            appBadge.deleteFromRealm();
            AppBadge appBadge1 = new AppBadge();
            appBadge1.realmSet$user(newUserId);
            realmToUse.insertOrUpdate(appBadge1);
        }

    }
    
    /**
     * Moves a departing app user's badge, messages, likes and delivery reports from its waferId to
     * its phone number, so they stay reachable through getContactByNumberOrWaferId once the
     * contact is number-only. With no waferId there is nothing keyed by it, and it only logs.
     */
    private static void markAccountDeletedByInTransaction(Realm realm, Contact contact) {

        if (AppUtils.isEmpty(contact.realmGet$waferId())) {
            Logger.debug(TAG, "markAccountDeletedByInTransaction waferId is nil: " + contact);
            return;
        }
        // transfer appBadge
        AppBadge appBadge = realm.where(AppBadge.class).equalTo("user", contact.realmGet$waferId()).findFirst();
        if (appBadge != null) {
            appBadge.deleteFromRealm();
            AppBadge appBadge1 = new AppBadge();
            appBadge1.realmSet$user(contact.realmGet$number());
            realm.insertOrUpdate(appBadge1);
        }

        // transfer messages
        RealmResults<Message> messageList = RealmMessageDBHelper.getMessagesByUser(realm, contact.realmGet$waferId());
        for (Message message : messageList) {
            message.realmSet$user(contact.realmGet$number());
        }
        // transfer likes
        RealmResults<Like> likeList = RealmMessageDBHelper.getLikesByUser(realm, contact.realmGet$waferId());
        for (Like like : likeList) {
            like.realmSet$user(contact.realmGet$number());
        }
        // transfer delivery report
        RealmResults<DeliveryReport> realmResults = RealmMessageDBHelper.getDeliveryReportsByUser(realm, contact.realmGet$waferId());
        for (DeliveryReport deliveryReport : realmResults) {
            deliveryReport.realmSet$user(contact.realmGet$number());
        }

    }

    /**
     * The reverse of markAccountDeletedByInTransaction: records keyed by the contact's number are
     * moved to newUserId when the number becomes an app user. It reads the number from the
     * contact, which the caller does not change, so call order within the transaction only matters
     * for the caller's own writes.
     */
    private static void markAccountCreatedByInTransaction(Realm realm, String newUserId, Contact contact) {
        // transfer
        AppBadge appBadge = realm.where(AppBadge.class).equalTo("user", contact.realmGet$number()).findFirst();
        if (appBadge != null) {
            appBadge.deleteFromRealm();
            AppBadge appBadge1 = new AppBadge();
            appBadge1.realmSet$user(newUserId);
            realm.insertOrUpdate(appBadge1);
        }
        // messages
        RealmResults<Message> messageList = RealmMessageDBHelper.getMessagesByUser(realm, contact.realmGet$number());
        for (Message message : messageList) {
            message.realmSet$user(newUserId);
        }
        // likes
        RealmResults<Like> likeList = RealmMessageDBHelper.getLikesByUser(realm, contact.realmGet$number());
        for (Like like : likeList) {
            like.realmSet$user(newUserId);
        }
        // delivery report
        RealmResults<DeliveryReport> realmResults = RealmMessageDBHelper.getDeliveryReportsByUser(realm, contact.realmGet$number());
        for (DeliveryReport deliveryReport : realmResults) {
            deliveryReport.realmSet$user(newUserId);
        }
    }

    /**
     * Clears isNew on each listed number that has a contact, one transaction per number; unknown
     * numbers are skipped. Cleared contacts no longer appear in the list returned by
     * syncRealmContactsFromContactStore. A null or empty list returns before any Realm is opened.
     */
    public static void markContactsSyncedToServer(List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        Realm realm = RealmDBHelper.getRealm();
        for (String n : numbers) {
            final Contact contact = realm.where(Contact.class).equalTo("number", n).findFirst();
            if (contact != null) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        contact.realmSet$isNew(false);
                    }
                });
            }
        }
        realm.close();
    }

    /**
     * Full address-book pass: each phone contact is mapped into Realm, then saved contacts whose
     * entry vanished are unmapped, and the numbers still waiting to be sent are returned. The
     * country ISO code from preferences is used to format numbers that lack a country code.
     */
    public static List<String> syncRealmContactsFromContactStore(Context context) {
        List<com.github.tamir7.contacts.Contact> contacts = PhoneUtils.getPhoneContacts(context);

        AppPreferences appPreferences = MainApplication.getAppPreferences();
        String country = appPreferences.getCountryISOCode();

        Realm realm = RealmDBHelper.getRealm();

        // remap to RealmDB
        Set<String> contactIdSet = new LinkedHashSet<>();
        for (com.github.tamir7.contacts.Contact phoneContact : contacts) {
            String contactId = syncRealmContactsWith(context, realm, phoneContact, country);
            if (AppUtils.isNonEmpty(contactId)) {
                contactIdSet.add(contactId);
            }
        }

        // delete old contacts
        RealmResults<Contact> savedContacts = realm.where(Contact.class).equalTo("contactType", ContactType.ONE_TO_ONE.ordinal()).equalTo("isSaved", true).findAll();
        for (Contact contact : savedContacts) {
            String contactId = contact.realmGet$contactId();
            if (contactId != null && contactIdSet.contains(contactId)) {
                continue;
            }
            // special case is done inside
            removeRealmContactToPhoneMapping(realm, contact, country);
        }

        // collect new contacts that still have to be synced
        List<String> unSyncedNumbers = new ArrayList<>();
        // Pending numbers are those formatted, still flagged isNew and one-to-one; unformatted
        // numbers are never returned, because their number field holds raw digits only.
        RealmResults<Contact> realmResults = realm.where(Contact.class)
                .equalTo("isFormatted", true)
                .equalTo("isNew", true)
                .equalTo("contactType", ContactType.ONE_TO_ONE.ordinal())
                .findAll();
        for (Contact contact : realmResults) {
            unSyncedNumbers.add(contact.realmGet$number());
        }
        realm.close();

        return unSyncedNumbers;
    }

    // returns the contact id if at least one of its numbers was saved, otherwise null
    private static String syncRealmContactsWith(Context context, Realm realm, com.github.tamir7.contacts.Contact phoneContact, final String country) {
        List<PhoneNumber> numbers = phoneContact.getPhoneNumbers();

        if (numbers.isEmpty()) {
            return null;
        }

        final String contactName = phoneContact.getDisplayName();
        String contactId = String.valueOf(phoneContact.getId());

        Set<String> numberSet = new LinkedHashSet<>();
        boolean isContactIdAddedToRealm = false;

        for (PhoneNumber phoneNumber : numbers) {
            String contactType = "";
            if (phoneNumber.getAccount() != null) {
                contactType = phoneNumber.getAccount().getType();
            }
            String contactAccount = "";
            if (phoneNumber.getAccount() != null) {
                contactAccount = phoneNumber.getAccount().getName();
            }

            // Lower-casing makes the prefix checks below case-insensitive; a number with no
            // account gets empty strings, which match no prefix and are kept.
            contactAccount = contactAccount.toLowerCase(Locale.ENGLISH);
            contactType = contactType.toLowerCase(Locale.ENGLISH);

            // Numbers whose account type starts with one of the listed package prefixes, the app's
            // own included, are not imported.
            if (contactType.startsWith("com.truecaller")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.whatsapp")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.viber")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.skype")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.facebook")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.snapchat")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }
            if (contactType.startsWith("com.imo")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }

            if (contactType.startsWith("com.talsatec")) {
                Logger.debug(TAG, "syncContact: ignoring: " + contactAccount + ":" + phoneNumber.getNumber());
                continue;
            }

            Logger.debug(TAG, "syncContact: " + contactId +
                    " number: " + phoneNumber.getNumber() +
                    " type: " + contactType +
                    " name: " + contactAccount +
                    " local: " + phoneNumber.isLocalAccount());

            boolean delivered = syncRealmContactWith(realm, phoneNumber, contactId, contactName, country);
            isContactIdAddedToRealm = isContactIdAddedToRealm || delivered;
            // The raw number is recorded even when syncRealmContactWith rejected it. The later
            // cleanup compares against originalNumber, which syncRealmContactWith stores as this
            // same raw string.
            numberSet.add(phoneNumber.getNumber());
        }

        // delete not-contained contactID with numbers
        RealmResults<Contact> contacts = getContactsByContactId(realm, contactId);
        for (Contact contact : contacts) {
            if (!numberSet.contains(contact.realmGet$originalNumber())) {
                removeRealmContactToPhoneMapping(realm, contact, country);
            }
        }

        return isContactIdAddedToRealm ? contactId : null;
    }

    // saves the number as a saved contact if its length is plausible; returns whether it was saved
    private static boolean syncRealmContactWith(final Realm realm, final PhoneNumber phoneNumber, final String contactId, final String contactName, final String defaultCountryISO) {

        final String originalNumber = phoneNumber.getNumber();

        // A valid phone number, or else nothing
        final String filteredNumber = filterAcceptedPhoneChars(originalNumber);

        // Only 7 to 19 digits and plus signs are accepted. For example, "(012) 345-6789" filters
        // to "0123456789", length 10, and passes, while "12345" filters to length 5 and is
        // rejected.
        if (filteredNumber.length() > 19 || filteredNumber.length() < 7) {
            return false;
        }

        final boolean hasCountryCode = PhoneUtils.hasCountryCode(filteredNumber);

        // The phone's own normalized number is preferred; otherwise libphonenumber-style E.164
        // formatting with the default country is tried. An empty result marks the number as
        // unformatted.
        String norm = phoneNumber.getNormalizedNumber();
        if (AppUtils.isEmpty(norm)) {
            norm = PhoneUtils.formatNumber(filteredNumber, defaultCountryISO, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        Logger.debug(TAG, "syncPhone: orig: " + originalNumber + " norm: " + norm + " hascc:: " + hasCountryCode + " name: " + contactName);
        final boolean isFormatted = AppUtils.isNonEmpty(norm);
        String number;
        // E.164 starts with "+", so dropping the first character gives the stored key, e.g.
        // "+490123456789" becomes "490123456789". Unformatted numbers keep only their digits.
        if (isFormatted) {
            number = norm.substring(1);
        } else {
            number = filterOnlyNumericalChars(originalNumber);
        }
        final Contact realmContact = getContactByNumber(realm, number);
        final Contact originalContact;
        if (realmContact != null) {
            originalContact = realmContact;
        } else { // otherwise add it
            originalContact = new Contact();
            originalContact.realmSet$number(number);
        }
        // do the Realm update
        final String displayName = AppUtils.isEmpty(contactName) ? originalNumber : contactName;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                originalContact.realmSet$isFormatted(isFormatted);
                originalContact.realmSet$originalNumber(originalNumber);
                // isNew is raised only the first time a number becomes saved, so a re-sync does
                // not queue an already saved number for sending again.
                if (!originalContact.realmGet$isSaved()) {
                    originalContact.realmSet$isNew(true);
                }
                originalContact.realmSet$hasCountryCode(hasCountryCode);
                originalContact.realmSet$isSaved(true);
                originalContact.realmSet$contactId(contactId);
                originalContact.realmSet$contactType(ContactType.ONE_TO_ONE.ordinal());
                // The address-book name replaces any earlier displayName on every sync; with no
                // name, the raw number is shown.
                originalContact.realmSet$displayName(displayName);
                realm.copyToRealmOrUpdate(originalContact);
            }
        });

        return true;

    }

    ///////////////////////////////
    // Filter only Region / Standard Contact Numbers
    ///////////////////////////////
    private static String filterAcceptedPhoneChars(String input) {
        // keep only digits and "+"
        input = input.replaceAll("[^\\d+]", "");
        input = input.trim();
        return input;
    }

    /**
     * Strips every non-digit, "+" included, so the stored key of an unformatted number has no plus
     * sign.
     */
    private static String filterOnlyNumericalChars(String input) {
        input = input.replaceAll("[^\\d]", "");
        input = input.trim();
        return input;
    }

    /**
     * Undoes the address-book mapping of one contact in its own transaction. A formatted contact
     * stays, because server and chat data may refer to its number, but loses isSaved and
     * contactId. Its name and originalNumber are reset to the international form of "+" plus the
     * number.
     */
    private static void removeRealmContactToPhoneMapping(final Realm realm, final Contact contact, final String country) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (contact.realmGet$isFormatted()) {
                    contact.realmSet$isSaved(false);
                    contact.realmSet$contactId(null);
                    String n2 = "+".concat(contact.realmGet$number());
                    String pretty = PhoneUtils.formatNumber(n2, country, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    contact.realmSet$displayName(pretty);
                    contact.realmSet$originalNumber(pretty);
                } else {
                    // unformatted numbers are removed entirely
                    if (contact.isValid()) {
                        contact.deleteFromRealm();
                    }
                }
            }
        });

    }

}
