/*
 * Updates a group's avatar or title (packet type 83) and mirrors the change locally. addSubParams
 * always sends the id, the name and the avatar flag. On success onResponse either stamps the
 * avatar time or renames the group, then writes a notice such as "<my name> updated the group
 * title", all at the server time from field 24.
 */
package com.norlelor.packets.group.request;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.Locale;

public class WsUpdateGroupProfile extends WSPacket {

    private boolean avatarUpdated;
    private String groupName;
    private String groupId;

    public WsUpdateGroupProfile(boolean avatarUpdated, String groupId, String groupName, OnWSResponseListener onResponseListener) {
        super((byte) 83, onResponseListener);
        this.groupId = groupId;
        this.groupName = groupName;
        this.avatarUpdated = avatarUpdated;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
        addRequestParam((byte) 5, groupName);
        // The avatar flag travels as a single byte: 1 when the avatar changed, 0 when only the
        // name changed.
        addRequestParam((byte) 16, avatarUpdated ? (byte) 1 : (byte) 0);
    }


    @Override
    public void onResponse() {
        if (isSuccess()) {
            Realm realm = RealmDBHelper.getRealm();
            final Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
            // With no local copy of the group there is nothing to update, so Realm is closed and
            // the method returns.
            if (groupInfo == null) {
                realm.close();
                return;
            }
            Context context = MainApplication.getInstance().getApplicationContext();
            String displayName = MainApplication.getAppPreferences().getDisplayName();
            // The flag chooses both the notice text and which fields change below; an avatar
            // update never renames the group.
            String messageResId = avatarUpdated ? context.getString(R.string.updated_Avatar) :
                    context.getString(R.string.updated_group_title);
            final String lastMessage = String.format(Locale.getDefault(), "%s %s", displayName,
                    messageResId);
            final long serverTs = getResponseField(Number.class, (byte) 24).longValue();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(io.realm.Realm realm) {
                    // Setting avatarTs to the server time marks the avatar as changed; otherwise
                    // both name fields take the new title so they stay equal.
                    if (avatarUpdated) {
                        groupInfo.realmSet$avatarTs(serverTs);
                    } else {
                        groupInfo.realmSet$waferName(groupName);
                        groupInfo.realmSet$displayName(groupName);
                    }
                }
            });
            // The notice uses the same server time as the stored change, so the two stay aligned
            // in time.
            RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, lastMessage, serverTs);
            realm.close();
        }
    }

}
