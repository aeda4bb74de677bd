/*
 * Applies a server push of a contact's profile to the local Realm store. It reads the id, number,
 * name, status and two timestamps, then passes them all to updateContact in one call. No request
 * parameters are added.
 */
package com.norlelor.packets.push;

import com.talsatec.database.helper.RealmContactDBHelper;
import com.norlelor.packets.WSPacket;

public class WSPushContactProfile extends WSPacket {
    public WSPushContactProfile(String packetId) {
        super((byte) 52, packetId);
    }

    @Override
    public void addSubParams() {

    }

    @Override
    public void onResponse() {
        long serverTs = getResponseField(Number.class, (byte) 24).longValue();
        long lastAvatarTs = getResponseField(Number.class, (byte) 16).longValue();
        String userId = getResponseField(String.class, (byte) 11);
        String number = getResponseField(String.class, (byte) 10);
        String userName = getResponseField(String.class, (byte) 15);
        // A push without a status field stores the default status string given here.
        String userStatus = getResponseField(String.class, (byte) 18, "Hey, i am using Wafer");

        RealmContactDBHelper.updateContact(userId, number, userName, userStatus, lastAvatarTs, serverTs);
    }
}
