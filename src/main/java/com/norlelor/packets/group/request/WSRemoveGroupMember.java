/*
 * Removes a member from a group, or makes the current user leave it, with packet type 82. When
 * memberId is non-empty it is sent as field 11 and that member is removed. When it is empty, only
 * the group id is sent and the current user's own id is the one removed locally. onResponse finds
 * the group and member in Realm, builds a notice text and removes the member with the server time
 * from field 24.
 */
package com.norlelor.packets.group.request;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.Locale;

public class WSRemoveGroupMember extends WSPacket {

    private String memberId;
    private String groupId;

    public WSRemoveGroupMember(String groupId, String userId, OnWSResponseListener onResponseListener) {
        super((byte) 82, onResponseListener);
        this.groupId = groupId;
        this.memberId = userId;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
        // Leaving a group is encoded by leaving out field 11 entirely.
        if (AppUtils.isNonEmpty(memberId)) {
            addRequestParam((byte) 11, memberId);
        }
    }


    @Override
    public void onResponse() {
        if (isSuccess()) {
            Realm realm = RealmDBHelper.getRealm();
            final Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
            // If the group or member is not stored locally, there is nothing to remove; Realm is
            // closed before each early return.
            if (groupInfo == null) {
                realm.close();
                return;
            }
            String removedMemberId = getRemovedMemberId();
            Contact groupMember = RealmGroupChatHelper.getGroupMember(groupInfo, removedMemberId);
            if (groupMember == null) {
                realm.close();
                return;
            }
            String lastMessage = getLastMessage(groupMember);
            long notificationTs = getResponseField(Number.class, (byte) 24).longValue();
            RealmGroupChatHelper.removeGroupMember(realm, groupInfo, groupMember, lastMessage, notificationTs);
            realm.close();
        }
    }

    /**
     * Picks the notice text: "<name> was removed by you" when a specific member was removed, or
     * "you left this group" when the current user left.
     */
    private String getLastMessage(Contact contact) {
        String lastMessage;
        Context context = MainApplication.getInstance().getApplicationContext();
        String you = context.getString(R.string.you);
        if (AppUtils.isNonEmpty(memberId)) {
            String myName = MainApplication.getAppPreferences().getDisplayName();
            lastMessage = String.format(Locale.getDefault(), "%s %s %s", contact.realmGet$displayName(), context.getString(R.string.was_removed_by), you);
        } else {
            lastMessage = String.format(Locale.getDefault(), "%s %s", you,
                    context.getString(R.string.left_this_group));
        }
        return lastMessage;
    }

    private String getRemovedMemberId() {
        // For example, an empty memberId resolves to MainApplication.getMyUserId(), so the local
        // removal applies to the current user.
        return AppUtils.isNonEmpty(memberId) ? memberId : MainApplication.getMyUserId();
    }


    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean isSuccess() {
        // A reply for which isNotExist holds also counts as success, so the local member is still
        // removed.
        return super.isSuccess() || isNotExist();
    }
}
