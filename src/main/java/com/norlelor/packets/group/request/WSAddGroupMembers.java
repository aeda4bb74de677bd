/*
 * Asks the server to add a list of users to an existing group and, once the server accepts,
 * records each of them as a member in the local Realm store. The constructor fixes packet type 81,
 * addSubParams sends the group id and member ids, and onResponse writes the members using the
 * server timestamp from response field 24.
 */
package com.norlelor.packets.group.request;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.List;

public class WSAddGroupMembers extends WSPacket {

    private String groupId;
    private List<String> memberIds;

    public WSAddGroupMembers(String groupId, List<String> userId, OnWSResponseListener onResponseListener) {
        super((byte) 81, onResponseListener);
        this.groupId = groupId;
        this.memberIds = userId;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
        addRequestParam((byte) 7, memberIds);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            Realm realm = RealmDBHelper.getRealm();
            // Response field 24 is the starting point for the timestamps given to the membership
            // entries written below.
            long timeStamp = getResponseField(Number.class, (byte) 24).longValue();
            Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
            String whom = MainApplication.getInstance().getApplicationContext().getString(R.string.you);
            for (String userId : memberIds) {
                // Incrementing per member gives each entry its own ordering value: with a server
                // time of 1000 and three ids, the entries get 1000, 1001 and 1002 in list order.
                RealmGroupChatHelper.addMemberGroup(realm, groupInfo, userId, whom, timeStamp++);
            }
            realm.close();
        }
    }
}
