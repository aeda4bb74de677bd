/*
 * Handles a push saying a group member left or was removed. An empty or missing removed-user list
 * means the sender left; otherwise the first listed id is the removed member and the sender is the
 * remover. An unknown group triggers a group-info request, and a removed user who is not a member
 * ends handling. Otherwise it builds the notification text, using the localized "you" for the
 * current user, and passes it with the member to removeGroupMember.
 */
package com.norlelor.packets.group.push;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.List;
import java.util.Locale;

public class WSPushLeaveGroup extends WSPacket {

    private static String TAG = "WSPushLeaveGroup";

    public WSPushLeaveGroup(String data) {
        super((byte) 55, data);
    }

    @Override
    public void onResponse() {
        boolean iLeft = false;
        String userId = getResponseField(String.class, (byte) 11);
        List<String> removedUser = getResponseField(List.class, (byte) 7);
        String removeduserId;
        // For example, field 7 absent with sender U gives removeduserId U and iLeft true. Field 7
        // of [X, Y] gives X, and Y is not used.
        if (removedUser == null || removedUser.isEmpty()) {
            removeduserId = userId;
            iLeft = true;
        } else {
            removeduserId = removedUser.get(0);
        }

        String groupId = getResponseField(String.class, (byte) 6);
        long serverTimestamp = getResponseField(Number.class, (byte) 24).longValue();

        Realm realm = RealmDBHelper.getRealm();
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        if (groupInfo == null) {
            WSManager wsManager = MainApplication.getAuthenticatedConnection();
            if (wsManager != null) {
                // With a null listener, nothing here reacts to the group-info reply; the group
                // record is expected to arrive through that separate request.
                wsManager.fetchGroupInfo(groupId, null);
            }
            realm.close();
            return;
        }

        Contact removedMember = RealmGroupChatHelper.getGroupMember(groupInfo, removeduserId);
        if (removedMember == null) {
            // removed user is not a known member of this group
            realm.close();
            return;
        }

        Context context = MainApplication.getInstance().getApplicationContext();
        String messageBody = null;
        String myUserId = MainApplication.getMyUserId();
        String displayName;

        // Comparing against the current user's id makes the notification read with the localized
        // "you" when this device's user is the one removed or leaving.
        if (removeduserId.equals(myUserId)) {
            displayName = context.getString(R.string.you);
        } else {
            displayName = removedMember.realmGet$displayName();
        }


        if (iLeft) {
            messageBody = context.getString(R.string.left_this_group);
            // The text is the display name followed by the left_this_group string.
            messageBody = String.format(Locale.getDefault(), "%s %s ",
                    displayName, messageBody);
        } else {
            // The remover must also be a stored member. If not, messageBody stays null, and the
            // member is still removed below with that null text.
            Contact removedByMember = RealmGroupChatHelper.getGroupMember(groupInfo, userId);
            if (removedByMember != null) {
                messageBody = context.getString(R.string.was_removed_by);
                messageBody = String.format(Locale.getDefault(), "%s %s %s",
                        displayName, messageBody, removedByMember.realmGet$displayName());
            }else {
                Logger.debug(TAG, "user left group, removedByMember not found");
            }
        }

        // Removal happens on both the left and removed paths once the member was found, so only
        // the message text differs between them.
        RealmGroupChatHelper.removeGroupMember(realm, groupInfo, removedMember, messageBody, serverTimestamp);
        realm.close();
    }
}
