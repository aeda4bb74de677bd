/*
 * Requests one contact's profile by user id and writes the reply into the local contact store. The
 * id is the only request parameter. onResponse reads the server timestamp first. It then either
 * stores number, name, status and avatar timestamp, or, for response code 57, marks the contact as
 * non-Wafer. name and number stay null until onResponse has handled a successful reply.
 */
package com.norlelor.packets.contacts;

import com.talsatec.database.helper.RealmContactDBHelper;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSContactFetchProfile extends WSPacket {

    private String userId;
    private String number;
    private String name;

    public WSContactFetchProfile(String userId, OnWSResponseListener listener) {
        super((byte) 31, listener);
        this.userId = userId;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 11, userId);
    }

    @Override
    public void onResponse() {
        // This is read before the success check because both branches pass it to the database
        // helper.
        long serverTimestamp = getResponseField(Number.class, (byte) 24).longValue();
        if (isSuccess()) {
            long updatedAvatarTs = getResponseField(Number.class, (byte) 16).longValue();
            number = getResponseField(String.class, (byte) 10);
            name = getResponseField(String.class, (byte) 15);
            // When the reply has no status field, the default text given here is stored instead.
            String status = getResponseField(String.class, (byte) 18, "Hey, i am using Wafer");
            // update in db
            RealmContactDBHelper.updateContact(userId, number, name, status, updatedAvatarTs, serverTimestamp);

        } else if (getResponseCode() == 57) {
            RealmContactDBHelper.markContactNonWafer(userId, serverTimestamp);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
