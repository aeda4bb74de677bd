/*
 * Turns incoming Firebase data pushes into local notifications and app-icon badge updates for
 * chats, calls and knocks. The framework callback only forwards the payload once a profile is set.
 * The map overload then resolves the chat partner (the room for groups, otherwise the sender) to a
 * stored contact, dispatches on "push_type" to NotificationHandler, and recomputes the badge from
 * AppBadge rows. A call from an unknown Wafer user first fetches that profile over the WSManager
 * connection, waiting for authentication if needed, and then re-runs the same handling with the
 * same data.
 */
package com.talsatec.notification;

import android.support.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.listeners.WSConnectionListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.Locale;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug(TAG, "received push:" + remoteMessage.getData());

        // Pushes that arrive before registration has set a profile are dropped without any
        // notification or badge change.
        AppPreferences appPreferences = MainApplication.getAppPreferences();
        if (appPreferences.getRegistrationState().isProfileSet()) {
            Map data = remoteMessage.getData();
            onMessageReceived(data);
        }
    }

    public void onMessageReceived(final Map data) {
        // The payload must carry "user" and "alert"; "room" is present only for group pushes and
        // switches the chat id to the room.
        String user = data.get("user").toString();
        String alert = data.get("alert").toString();

        boolean isGroup = data.containsKey("room");
        final String chatWithId;
        if (isGroup)
            chatWithId = data.get("room").toString();
        else
            chatWithId = user;

        // One Realm instance serves the whole handling, and every exit path below closes it before
        // returning.
        Realm realm = RealmDBHelper.getRealm();
        Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, chatWithId);
        String push_type = (String) data.get("push_type");

        WSManager connection = MainApplication.getConnection();
        // The socket is re-opened here for every push, whether or not the push later produces a
        // notification.
        if (!connection.isSocketValid())
            connection.initWSConnection(true);

        // An unknown private sender who is not a Wafer user is stored as a contact from "user",
        // which equals chatWithId in this branch, so their push still notifies.
        if (contact == null && !isGroup && !AppUtils.isWaferUser(chatWithId)) {
            contact = RealmContactDBHelper.saveNonWaferContact(realm, user);
        }

        // Only calls from unknown Wafer users trigger a profile fetch; unknown groups and Wafer
        // users sending messages or knocks are dropped silently.
        if (contact == null && push_type.equals("call") && AppUtils.isWaferUser(chatWithId)) {
            realm.close();
            fetchProfileCall(chatWithId, data);
            return;
        } else if (contact == null) {
            realm.close();
            return;
        }

        // Muted groups stop here, before any notification, badge row or badge count update.
        if (contact.isGroup() && contact.shouldHideGroupNotification()) {
            realm.close();
            return;
        }

        switch (push_type) {
            case "message":
                if (contact.isGroup()) {
                    // The group text is prefixed with the sender's name, looked up by "user"
                    // rather than the room; an unknown sender drops the whole message.
                    Contact contactByNumberOrWaferId = RealmContactDBHelper.getContactByNumberOrWaferId(realm, user);
                    if (contactByNumberOrWaferId == null) {
                        realm.close();
                        return;
                    }
                    // For example, sender "Ann" and alert "hi" give "Ann hi".
                    alert = String.format(Locale.getDefault(), "%s %s", contactByNumberOrWaferId.realmGet$displayName(), alert);
                    NotificationHandler.sendNotification(contact, alert, NotificationType.GROUP_CHAT);
                } else {
                    NotificationHandler.sendNotification(contact, alert, NotificationType.PRIV_CHAT);
                }
                // Only chat messages add a badge row; calls and knocks still refresh the badge
                // count below.
                incrementBadge(realm, chatWithId);
                break;
            case "call":
                NotificationHandler.sendNotification(contact, "is Calling you! ", NotificationType.CALL);
                break;
            case "knock":
                NotificationHandler.sendNotification(contact, "just Knocked to you! ", NotificationType.KNOCK);
                break;
        }
        // The badge is the number of AppBadge rows, one per chat with unseen messages: two
        // messages from A and one from B give 2.
        long badge = realm.where(AppBadge.class).count();
        AppUtils.setBadge(this, badge);
        realm.close();
    }

    private void fetchProfileCall(String chatWithId, Map data) {
        WSManager connection = MainApplication.getConnection();
        if (connection.isAuthenticated()) {
            fetchProfileCallImpl(connection, chatWithId, data);
        } else {
            // When not yet authenticated, the fetch is deferred to the connection listener's
            // onAuthenticated callback.
            connection.setWSListener(new WSConnectionListener() {
                @Override
                public void onAuthenticated() {
                    fetchProfileCallImpl(connection, chatWithId, data);
                }
            });
        }
    }

    private void fetchProfileCallImpl(final WSManager connection, String chatWithId, final Map data) {
        connection.getProfile(chatWithId, new OnWSResponseListener() {
            @Override
            public void onWSResponse(WSPacket ack) {
                // The listener is cleared once the profile answer arrives, and the original
                // payload is handled again so the contact lookup is retried.
                connection.setWSListener(null);
                MyFcmListenerService.this.onMessageReceived(data);
            }
        });
    }

    private void incrementBadge(Realm realm, final String chatWithId) {
        // A chat that already has a badge row is left alone, so repeated messages from one chat
        // count once.
        AppBadge appBadge = realm.where(AppBadge.class).equalTo("user", chatWithId).findFirst();
        if(appBadge != null) return;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                AppBadge newBadge = new AppBadge();
                newBadge.realmSet$user(chatWithId);
                realm.insertOrUpdate(newBadge);
            }
        });
    }
}
