/*
 * Starts SyncContactsService when a watched content change is reported, throttling bursts of
 * changes by their time stamps, and holds a list of contact strings that the service fills and
 * empties. The time of the last started sync and the cached list are shared with
 * SyncContactsService. Changes are ignored during the initial contact sync or before registration
 * is verified.
 */
package com.talsatec.database.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;

import com.talsatec.MainApplication;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ContactObserver extends ContentObserver {
    private static final String TAG = "ContactObserver";
    /**
     * Changes arriving sooner than this after the last started sync are dropped.
     */
    private static final long SYNC_CONCURRENT_DELTA_TS = 4 * 1000;  //4 secs
    /**
     * Beyond this gap the cached list is cleared, so the service rereads the contact store.
     * Example: a change 4.5 s after the last sync keeps the cache; one at 6 s clears it.
     */
    private static final long SYNC_REFRESH_CONTACT_LIST_TS = 5 * 1000;  //5 secs

    /**
     * Starts at 0, so the first change always has a delta large enough to pass both checks.
     */
    private AtomicLong lastSyncTs;
    private List<String> contactList;

    public ContactObserver() {
        // A null Handler makes onChange run on a binder thread, hence the atomic time stamp and
        // synchronized list.
        super(null);
        lastSyncTs = new AtomicLong(0);
        contactList = Collections.synchronizedList(new ArrayList<>());
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        long delta = System.currentTimeMillis() - lastSyncTs.longValue();
        Logger.debug(TAG, "onChange :" + selfChange + " lastSyncTs: " + lastSyncTs + " delta: " + delta);

        AppPreferences preferences = MainApplication.getAppPreferences();
        if (preferences.isInitialContactSync() || !preferences.getRegistrationState().isVerified()) {
            return;
        }
        if (SYNC_CONCURRENT_DELTA_TS > delta) {
            return;
        }
        if (SYNC_REFRESH_CONTACT_LIST_TS < delta) {
            clearCachedContacts();
        }

        // The time stamp is stored before the service starts, so changes in the next 4 s are
        // dropped.
        lastSyncTs.set(System.currentTimeMillis());
        Context context = MainApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, SyncContactsService.class);
        context.startService(intent);
    }

    synchronized void clearCachedContacts() {
        if (contactList != null) {
            contactList.clear();
        }
    }

    synchronized List<String> getCachedContacts() {
        // Returns a copy, so callers can read and iterate it without holding the lock.
        ArrayList<String> contacts = new ArrayList<>();
        if (contactList != null) {
            contacts.addAll(contactList);
        }
        return contacts;
    }

    synchronized void cacheContacts(final List<String> contacts) {
        contactList.clear();
        contactList.addAll(contacts);
    }
}
