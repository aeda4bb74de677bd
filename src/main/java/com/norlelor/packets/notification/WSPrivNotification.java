/*
 * Carries one-to-one notifications between users. An outgoing packet sends the type's ordinal, the
 * target user id and an optional payload. An incoming server push decodes the same fields and
 * routes by type. A call-start push looks up the caller, fetching the profile first if the caller
 * is unknown, and then raises a notification or opens the call screen. Other call events go to the
 * current activity on the UI thread, and the remaining types are broadcast as typing events.
 */
package com.norlelor.packets.notification;

import android.content.Intent;

import com.talsatec.MainApplication;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.call.CallActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.Composing;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.notification.NotificationType;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WSPrivNotification extends WSPacket {
    private String userId;
    private String payload;
    private WSNotificationType notificationType;

    /**
     * userId, payload and notificationType start null here, and onResponse sets them only for a
     * server push.
     */
    public WSPrivNotification(String packetId) {
        super((byte) 61, packetId);
    }

    public WSPrivNotification(String userId, WSNotificationType notificationType) {
        this(userId, notificationType, null);
    }

    private WSPrivNotification(String userId, WSNotificationType notificationType, OnWSResponseListener onWSResponseListener) {
        this(userId, notificationType, null, onWSResponseListener);
    }

    public WSPrivNotification(String userId, WSNotificationType notificationType, String payload,
                              OnWSResponseListener onWSResponseListener) {
        super((byte) 61, AppUtils.getUUID4(), onWSResponseListener);
        this.userId = userId;
        this.payload = payload;
        this.notificationType = notificationType;
    }

    @Override
    public void addSubParams() {
        // The type travels as its enum ordinal, so reordering WSNotificationType changes both what
        // is sent and how received ordinals are decoded.
        addRequestParam((byte) 38, notificationType.ordinal());
        addRequestParam((byte) 11, userId);

        if (AppUtils.isNonEmpty(payload))
            addRequestParam((byte) 62, payload);
    }

    @Override
    public void onResponse() {
        if (isServerPush()) {
            // Each read passes the current value as its fallback, which is null for a packet built
            // from an id alone.
            userId = getResponseField(String.class, (byte) 11, userId);
            payload = getResponseField(String.class, (byte) 62, payload);

            if (!AppUtils.isEmpty(userId)) {
                int ordinal = getResponseField(Number.class, (byte) 38, WSNotificationType.ERROR.ordinal()).intValue();
                // An out-of-range ordinal such as -1 or values.length becomes ERROR. ERROR is also
                // the fallback when the field is absent, and the switch does nothing for it.
                notificationType = (ordinal >= 0 && ordinal < WSNotificationType.values.length)
                        ? WSNotificationType.values[ordinal]
                        : WSNotificationType.ERROR;

                switch (notificationType) {
                    case ERROR:
                        break;
                    case CALL_INITIATE:
                        handleCallRequest();
                        break;
                    case CALL_ACCEPTED:
                    case CALL_DECLINED:
                    case CALL_DATA:
                    case CALL_ENDED:
                        handleCallEvent();
                        break;
                    default:
                        // Every type not listed above is broadcast with its isCreating flag and a
                        // null group id. The room packet passes its group id here instead.
                        boolean isCreating = notificationType.isCreating();
                        Composing composing = new Composing(null, userId, isCreating);
                        MainApplication.sendBroadCast(AppBroadCastEvent.CHAT_EVENT_TYPING, composing);
                        break;
                }
            }
        }
    }

    private void handleCallEvent() {
        final BaseActivity activity = MainApplication.getInstance().getCurrentActivity();

        // With no current activity the event is dropped. The instance fields are read when the
        // runnable runs, not when it is posted.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onCallEvent(notificationType, payload, userId);
                }
            });
        }
    }

    private void handleCallRequest() {
        final Realm realm = RealmDBHelper.getRealm();
        Contact contact = RealmContactDBHelper.getContactByWaferId(realm, userId);

        // For an unknown caller, the profile is fetched and the lookup is repeated once the fetch
        // succeeds. A failed fetch drops the call request.
        if (contact != null)
            handleCallRequestImpl(contact);
        else {
            OnWSResponseListener listener = new OnWSResponseListener() {
                @Override
                public void onWSResponse(WSPacket packet) {
                    if (packet.isSuccess())
                        handleCallRequestImpl();
                }
            };
            fetchUserDetail(userId, listener);
        }
        realm.close();
    }

    /**
     * This runs from the profile callback, so it opens its own Realm. If the contact is still
     * missing, nothing happens.
     */
    private void handleCallRequestImpl() {
        final Realm realm = RealmDBHelper.getRealm();
        Contact contact = RealmContactDBHelper.getContactByWaferId(realm, userId);

        if (contact != null)
            handleCallRequestImpl(contact);
        realm.close();
    }

    private void handleCallRequestImpl(Contact contact) {
        final MainApplication mainApplication = MainApplication.getInstance();
        final BaseActivity activity = mainApplication.getCurrentActivity();

        // With no activity, a notification is shown. On a CallActivity, a notification is shown
        // only if its callWithId differs from the contact's chatWithId; otherwise the request is
        // ignored. On any other screen, the call screen opens on the UI thread.
        if (activity == null)
            sendNewCallNotification(contact);
        else if (activity instanceof CallActivity) {
            String callWithId = ((CallActivity) activity).callWithId();

            if (!contact.chatWithId().equals(callWithId))
                sendNewCallNotification(contact);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startCallActivity(activity);
                }
            });
        }
    }

    private void sendNewCallNotification(Contact contact) {
        NotificationHandler.sendNotification(contact, "is Calling you! ", NotificationType.CALL);
    }

    private void startCallActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, CallActivity.class);
        intent.putExtra("callWithId", userId);
        intent.putExtra("incomingCall", true);
        // If a CallActivity is already in the task, the activities above it are closed rather than
        // a second copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private void fetchUserDetail(String userId, OnWSResponseListener onWSResponseListener) {
        WSManager connection = MainApplication.getAuthenticatedConnection();

        // Without an authenticated connection the fetch is skipped and the listener is never
        // called.
        if (connection != null)
            connection.getProfile(userId, onWSResponseListener);
    }

    public WSNotificationType getNotificationType() {
        return notificationType;
    }
}
