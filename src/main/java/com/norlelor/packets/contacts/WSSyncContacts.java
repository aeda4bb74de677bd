/*
 * Uploads a list of contacts together with a first-sync flag, which is read from app preferences
 * when the packet is built. On success it clears the pending-sync preference, records that the
 * initial sync is done, and marks exactly the sent contacts as synced.
 */
package com.norlelor.packets.contacts;

import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.utils.AppPreferences;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import java.util.List;

public class WSSyncContacts extends WSPacket {

    private List<String> contactList;

    public WSSyncContacts(List<String> contactList, OnWSResponseListener listener) {
        super((byte) 50, listener);
        this.contactList = contactList;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 21, contactList);
        // Times param
        AppPreferences appPreferences = MainApplication.getAppPreferences();
        boolean isFirstTimeSync = appPreferences.isInitialContactSync();
        // The flag is read at send time, so it reflects the preference as it was before this
        // request's reply is handled.
        addRequestParam((byte) 4, isFirstTimeSync ? (byte) 1 : (byte) 0);
    }

    @Override
    public void onResponse() {
        // On failure nothing here changes, so the preferences and the contacts' sync marks stay as
        // they were for a later attempt.
        if (isSuccess()) {
            AppPreferences appPreferences = MainApplication.getAppPreferences();
            appPreferences.setContactSyncToServerNeeded(false);
            appPreferences.markInitialContactSyncComplete();
            RealmContactDBHelper.markContactsSyncedToServer(contactList);
        }
    }
}
