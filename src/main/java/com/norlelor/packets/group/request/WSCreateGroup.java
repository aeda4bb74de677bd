/*
 * Sends a create-group request (packet type 80) with id, name, avatar flag and user list, and on
 * success builds the group locally. onResponse stores the group contact through createGroup, adds
 * the current user and then every other listed user as members, and writes a "created" notice
 * followed by one "added" notice per other member. All notices share one timestamp sequence that
 * starts at the server time in response field 24.
 */
package com.norlelor.packets.group.request;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.ContactType;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class WSCreateGroup extends WSPacket {

    private String groupName;
    private String groupId;
    private List<String> users;
    private boolean avatarUpdated;

    public WSCreateGroup(boolean avatarUpdated, String groupId, String groupName, List<String> userId, OnWSResponseListener onResponseListener) {
        super((byte) 80, onResponseListener);
        this.groupId = groupId;
        this.groupName = groupName;
        this.users = userId;
        this.avatarUpdated = avatarUpdated;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 6, groupId);
        addRequestParam((byte) 5, groupName);
        // The avatar flag travels as a single byte: 1 when an avatar was set, 0 otherwise.
        addRequestParam((byte) 16, avatarUpdated ? (byte) 1 : (byte) 0);
        addRequestParam((byte) 7, users);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            long timeStamp = getResponseField(Number.class, (byte) 24).longValue();
            Realm realm = RealmDBHelper.getRealm();
            Contact groupInfo = createGroup(realm, timeStamp);
            String myUserId = MainApplication.getMyUserId();
            // The LinkedHashSet keeps members in insertion order, so the creator comes first and
            // the notices follow the order of the request list; elements that compare equal are
            // stored once.
            LinkedHashSet<Contact> members = new LinkedHashSet<>();
            Contact creatorMember = RealmGroupChatHelper.addMemberGroup(realm, groupInfo, myUserId);
            members.add(creatorMember);
            for (String userId : users) {
                // The current user was already added as creator just above, so their id is skipped
                // if it also appears in the list.
                if (!userId.equals(myUserId)) {
                    Contact addedMember = RealmGroupChatHelper.addMemberGroup(realm, groupInfo, userId);
                    members.add(addedMember);
                }
            }
            String string = String.format(Locale.getDefault(), "%s", MainApplication.getInstance().getApplicationContext().getString(R.string.created_group));
            // Timestamps are handed out in sequence: with a server time of 1000 and two other
            // members, the "created" notice gets 1000 and the two "added" notices get 1001 and
            // 1002, keeping them in order.
            RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, string, timeStamp++);
            boolean isNonWafer = false;
            String displayName = MainApplication.getAppPreferences().getDisplayName();
            for (Contact contact : members) {
                isNonWafer = isNonWafer || !contact.realmGet$isWafer();
                // No "added" notice is written for the creator.
                if (myUserId.equalsIgnoreCase(contact.realmGet$waferId())) {
                    continue;
                }
                string = String.format(Locale.getDefault(), "%s %s %s %s", displayName,
                        MainApplication.getInstance().getApplicationContext().getString(R.string.added),
                        contact.realmGet$displayName(),
                        MainApplication.getInstance().getApplicationContext().getString(R.string.to_this_group));
                RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, string, timeStamp++);

            }
            realm.close();
        }
    }

    /**
     * Writes the group as a contact of type GROUP, using the group id as both its wafer id and its
     * number, and returns the instance managed by Realm.
     */
    private Contact createGroup(Realm realm, long timeStamp) {
        // The anonymous transaction class can only capture effectively final locals, so a
        // one-element array carries the managed copy back out.
        Contact realmContact[] = new Contact[1];
        final Contact groupInfo = new Contact();
        groupInfo.realmSet$waferId(groupId);
        groupInfo.realmSet$contactType(ContactType.GROUP.ordinal());
        groupInfo.realmSet$isWafer(true);
        groupInfo.realmSet$number(groupId);
        groupInfo.realmSet$waferName(groupName);
        groupInfo.realmSet$displayName(groupName);
        groupInfo.realmSet$serverTs(timeStamp);
        // avatarTs takes the server time when an avatar was sent and -1 otherwise.
        groupInfo.realmSet$avatarTs(avatarUpdated ? timeStamp : -1);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realmContact[0] = realm.copyToRealmOrUpdate(groupInfo);
            }
        });
        return realmContact[0];
    }

    @Override
    public boolean isSuccess() {
        // Response code 50 is treated as success as well, so the group is still written locally in
        // that case.
        return super.isSuccess() || getResponseCode() == 50;
    }
}
