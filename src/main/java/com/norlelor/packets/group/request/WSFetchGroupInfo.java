/*
 * Fetches one group's details (packet type 85) and brings the local copy up to date. onResponse
 * updates the group's name, avatar value and server time, then adds each listed user who is not
 * yet a member. A known contact is added at once, a user that AppUtils.isWaferUser accepts is
 * added only after its profile has been fetched, and anyone else is first saved as a non-wafer
 * contact.
 */
package com.norlelor.packets.group.request;

import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.List;

public class WSFetchGroupInfo extends WSPacket {

    private final String groupId;

    public WSFetchGroupInfo(String groupId, OnWSResponseListener onResponseListener) {
        super((byte) 85, onResponseListener);
        this.groupId = groupId;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            List<String> usersInRoom = getResponseField(List.class, (byte) 7);
            String roomName = getResponseField(String.class, (byte) 5);
            // Field 16 is read as a number and passed on as the avatar value, next to the server
            // time in field 24.
            long avatarUpdated = getResponseField(Number.class, (byte) 16).longValue();
            long serverTs = getResponseField(Number.class, (byte) 24).longValue();
            Realm realm = RealmDBHelper.getRealm();
            Contact groupInfo = RealmGroupChatHelper.updateGroupInfo(realm, groupId, roomName, avatarUpdated, serverTs);
            for (String userId : usersInRoom) {
                Contact member = RealmGroupChatHelper.getGroupMember(groupInfo, userId);
                // Only users missing from the local member list are handled; existing members are
                // left untouched.
                if (member == null) {
                    Contact user = RealmContactDBHelper.getContactByNumberOrWaferId(realm, userId);
                    if (user != null) {
                        RealmGroupChatHelper.addMemberGroup(realm, groupInfo, userId);
                    } else if (AppUtils.isWaferUser(userId)) {
                        // This user is not added in this pass; the membership is written later,
                        // from the profile callback.
                        fetchContactProfile(groupId, userId);
                    } else {
                        member = RealmContactDBHelper.saveNonWaferContact(realm, userId);
                        RealmGroupChatHelper.addMemberGroup(realm, groupInfo, member);
                    }
                }
            }
            realm.close();
        }
    }

    /**
     * Requests the user's profile and, only if that request succeeds, opens its own Realm to add
     * the membership by group id. With no authenticated connection nothing is requested and the
     * user stays out of the group.
     */
    private void fetchContactProfile(final String groupId, final String userId) {
        WSManager instance = MainApplication.getAuthenticatedConnection();
        if (instance != null) {
            instance.getProfile(userId, new OnWSResponseListener() {
                @Override
                public void onWSResponse(WSPacket response) {
                    if (response.isSuccess()) {
                        Realm realm = RealmDBHelper.getRealm();
                        RealmGroupChatHelper.addMemberGroup(realm, groupId, userId);
                        realm.close();
                    }

                }
            });
        }
    }

    /**
     * Lets callers check whether the reply carried response code 57, separately from isSuccess.
     */
    public boolean isGroupUnAvailable() {
        return getResponseCode() == 57;
    }
}
