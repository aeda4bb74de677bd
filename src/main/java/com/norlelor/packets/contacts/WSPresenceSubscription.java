/*
 * Sends a subscribe or unsubscribe request for one user's presence, with the flag encoded as byte
 * 1 or 0. The only reply acted on is code 57, which marks that user as non-Wafer using the server
 * timestamp. Any other reply, success included, changes nothing locally.
 */
package com.norlelor.packets.contacts;

import com.talsatec.database.helper.RealmContactDBHelper;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSPresenceSubscription extends WSPacket {

    private String userId;
    private boolean subscribe;

    public WSPresenceSubscription(String userId, boolean subscribe, OnWSResponseListener listener) {
        super((byte) 51, listener);
        this.userId = userId;
        this.subscribe = subscribe;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 11, userId);
        addRequestParam((byte) 22, subscribe ? (byte) 1 : (byte) 0);
    }

    @Override
    public void onResponse() {
        if (getResponseCode() == 57) {
            long serverTimestamp = getResponseField(Number.class, (byte) 24).longValue();
            RealmContactDBHelper.markContactNonWafer(userId, serverTimestamp);
        }
    }
}
