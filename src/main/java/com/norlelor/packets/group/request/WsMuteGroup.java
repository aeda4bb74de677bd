/*
 * Mutes a group (packet type 84, sent with a fresh UUID) and records the mute locally. On success
 * it turns the value in response field 24 into an absolute end time, marks the group as MUTED with
 * that time, and writes a "you muted" notice timed just after the group's last message.
 */
package com.norlelor.packets.group.request;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.GroupAction;
import com.talsatec.utils.AppUtils;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WsMuteGroup extends WSPacket {



    private String groupId;


    public WsMuteGroup(String groupId, OnWSResponseListener onResponseListener) {
        super((byte) 84, AppUtils.getUUID4(), onResponseListener);
        this.groupId = groupId;

    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
    }


    @Override
    public void onResponse() {
        if (isSuccess()) {
            Realm realm = RealmDBHelper.getRealm();

            long timestamp = getResponseField(Number.class, (byte) 24).longValue();
            // Field 24 is added to the current clock, so it is used as a duration; for a value of
            // 3600000 the mute lasts one hour from now.
            final long mutedTillTs = System.currentTimeMillis() + timestamp;
            Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
            if (groupInfo == null) {
                realm.close();
                return;
            }
            // A group that is already muted keeps its existing mute time, and no second notice is
            // written.
            if (groupInfo.isMuted()) {
                realm.close();
                return;
            }
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(io.realm.Realm realm) {
                    groupInfo.setGroupAction(GroupAction.MUTED);
                    groupInfo.realmSet$groupMuteTs(mutedTillTs);
                }
            });
            // The notice is placed 10 ms after the last message's receive time, so it sorts after
            // it; if there is no message, the current time is used instead.
            Message message = (Message) RealmMessageDBHelper.getMessagesBy(realm, groupInfo, false).last();
            long notifyTs = message == null ? System.currentTimeMillis() : message.realmGet$msgReceiveTs() + 10;
            String you = MainApplication.getInstance().getApplicationContext().getString(R.string.you_mute);
            RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, you, notifyTs);
            realm.close();
        }
    }

    @Override
    public boolean isSuccess() {
        // An "already taken" reply also counts as success, so the mute is applied locally.
        return super.isSuccess() || isAlreadyTaken();
    }
}
