/*
 * Handles a push saying a group's name or avatar changed. Both the group and the changing user
 * must be stored locally. If either is missing, it closes the Realm and requests full group info
 * instead. Otherwise it compares the stored name with the pushed one before updating. Only when
 * updateGroupInfo reports a change does it add a notification naming the user and whether the
 * title or the avatar changed.
 */
package com.norlelor.packets.group.push;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.norlelor.WSManager;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.Locale;

public class WSPushUpdateGroup extends WSPacket {

    public WSPushUpdateGroup(String data) {
        super((byte) 56, data);
    }

    @Override
    public void onResponse() {

        String groupId = getResponseField(String.class, (byte) 6);
        String userId = getResponseField(String.class, (byte) 11);

        Realm realm = RealmDBHelper.getRealm();
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        // The Realm is closed before the network request, so no instance stays open on these early
        // exits.
        if (groupInfo == null) {
            realm.close();
            fetchGroupInfo(groupId);
            return;
        }
        Contact groupMember = RealmContactDBHelper.getContactByWaferId(realm, userId);
        if (groupMember == null) {
            realm.close();
            fetchGroupInfo(groupId);
            return;
        }
        Context context = MainApplication.getInstance().getApplicationContext();
        // Name, avatar and timestamp are read only once both lookups have succeeded.
        String groupName = getResponseField(String.class, (byte) 5);
        long groupAvatarTs = getResponseField(Number.class, (byte) 16).longValue();
        long serverTimestamp = getResponseField(Number.class, (byte) 24).longValue();


        boolean titleChanged = false;
        // The check runs before updateGroupInfo may overwrite the stored name, and it ignores
        // case. For example, stored "Team" and pushed "team" count as unchanged, so the message
        // reports an avatar update.
        if (!groupInfo.realmGet$waferName().equalsIgnoreCase(groupName)) {
            titleChanged = true;
        }

        String messageBody;

        boolean updated = RealmGroupChatHelper
                .updateGroupInfo(realm, groupInfo, groupName, groupAvatarTs, serverTimestamp);
        // No notification is written when updateGroupInfo reports that nothing changed.
        if (updated) {

            if (titleChanged) {
                messageBody = String.format(Locale.getDefault(), "%s %s",
                        groupMember.realmGet$displayName(),
                        context.getString(R.string.updated_group_title));
            } else {
                // Any applied update that keeps the title is reported as an avatar change.
                messageBody = String.format(Locale.getDefault(), "%s %s",
                        groupMember.realmGet$displayName(),
                        context.getString(R.string.updated_Avatar));
            }

            RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, messageBody, serverTimestamp);
        }
        realm.close();
    }

    /**
     * When getAuthenticatedConnection returns null, the refresh is skipped; a non-null manager is
     * sent a request with no listener.
     */
    private void fetchGroupInfo(String groupId) {
        WSManager wsManager = MainApplication.getAuthenticatedConnection();
        if (wsManager != null) {
            wsManager.fetchGroupInfo(groupId, null);
        }
    }
}
