/*
 * Runs on an IntentService worker thread and sends the device's contact list to the server. With
 * contacts permission it takes ContactObserver's cached list, or rereads the contact store through
 * RealmContactDBHelper and caches that result, then sends it through the authenticated WSManager
 * connection. Every path ends in onContactSync, which clears the cache on success, records whether
 * a retry is needed and broadcasts the outcome. Without permission it asks the current activity,
 * if there is one, to show the permission dialog.
 */
package com.talsatec.database.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talsatec.MainApplication;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import java.util.List;

public class SyncContactsService extends IntentService {
    private static final String TAG = "SyncContactsService";

    public SyncContactsService() {
        super("SyncContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // 106: contacts permission request code
        if (PermissionManager.checkIfPermissionGranted(context, 106)) {
            syncContacts(context);
        } else {
            BaseActivity activity = MainApplication.getInstance().getCurrentActivity();
            if (activity != null) {
                // The dialog must be shown on the UI thread, not on this worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PermissionDialog.requestContactPermission(activity);
                    }
                });
            }
        }
    }

    private void syncContacts(Context context) {
        ContactObserver observer = MainApplication.getInstance().getContactObserver();
        List<String> contacts = observer.getCachedContacts();
        // A cached list exists only while no successful sync has cleared it, so it is resent
        // without rereading the contact store.
        if (!contacts.isEmpty()) {
            sendOnServer(contacts);
        } else {
            contacts = RealmContactDBHelper.syncRealmContactsFromContactStore(context);
            observer.cacheContacts(contacts);
            sendOnServer(contacts);
        }
    }

    private void sendOnServer(final List<String> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            // Nothing to send counts as success with count 0, so no retry is flagged.
            onContactSync(true, 0);
            return;
        }
        if (!AppUtils.isConnectingToInternet()) {
            onContactSync(false, contacts.size());
            return;
        }
        WSManager manager = MainApplication.getAuthenticatedConnection();
        if (manager == null) {
            onContactSync(false, contacts.size());
            return;
        }

        // For a queued request the outcome is reported when the response packet arrives, using the
        // size of the list that was sent.
        OnWSResponseListener listener = new OnWSResponseListener() {
            @Override
            public void onWSResponse(WSPacket packet) {
                onContactSync(packet.isSuccess(), contacts.size());
            }
        };
        // A false return means the request was not sent, so failure is reported at once and the
        // listener is never relied on.
        if (!manager.updateContactList(contacts, listener)) {
            onContactSync(false, contacts.size());
        }
    }

    private void onContactSync(boolean success, int count) {
        if (success) {
            clearCachedContacts();  // clearing the cached contacts
        }
        // Only a failure with contacts pending needs a retry; e.g. success=false, count=12 gives
        // true, while success=false, count=0 gives false.
        boolean contactSyncFailed = !success && (count > 0);

        AppPreferences preferences = MainApplication.getAppPreferences();
        preferences.setContactSyncToServerNeeded(contactSyncFailed);  // a failed sync has to be retried later
        preferences.markRealmFieldUpgradeCompleted();

        MainApplication.sendBroadCast(AppBroadCastEvent.CONTACTS_SYNC, String.valueOf(success), String.valueOf(count));
    }
    
    private void clearCachedContacts() {
        ContactObserver observer = MainApplication.getInstance().getContactObserver();
        observer.clearCachedContacts();
    }
}
