/*
 * Handles a server push that carries a group's current member list and the id of the user who
 * added members. If the group is already stored, it may first prune members dropped after an
 * earlier leave. If not, insertGroupNoti creates the group record with a created-group
 * notification. Either way insertMembers then links every listed member. Users unknown locally are
 * fetched with profile requests, and their listeners finish the work later. Each helper opens and
 * closes its own Realm instead of sharing the one opened in onResponse.
 */
package com.norlelor.packets.group.push;

import android.content.Context;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.GroupAction;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.contacts.WSContactFetchProfile;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WSPushGroupMember extends WSPacket {

    public WSPushGroupMember(String data) {
        super((byte) 54, data);
    }

    @Override
    public void onResponse() {

        final List<String> currentMembers = getResponseField(List.class, (byte) 7);
        // An empty member list ends handling before any database access.
        if (currentMembers.isEmpty()) {
            return;
        }
        final String userId = getResponseField(String.class, (byte) 11);
        final String groupId = getResponseField(String.class, (byte) 6);
        final String groupName = getResponseField(String.class, (byte) 5);
        final long groupAvatarTs = getResponseField(Number.class, (byte) 16).longValue();
        final long serverTimestamp = getResponseField(Number.class, (byte) 24).longValue();

        Realm realm = RealmDBHelper.getRealm();
        // A null group means this device has no record of the group yet, which decides between the
        // update path and the create path below.
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        final Contact addedBy = RealmContactDBHelper.getContactByWaferId(realm, userId);
        if (groupInfo != null) {
            // group was left before: drop members no longer in the group and reset the action
            if (groupInfo.getGroupAction() == GroupAction.LEFT) {
                // Stale members are only collected here and removed inside the transaction,
                // because Realm lists can be changed only within a write transaction and not while
                // being iterated.
                List<Contact> membersToRemove = new ArrayList<>();
                RealmList<Contact> members = groupInfo.realmGet$members();
                for (Contact member : members) {
                    String membersId = member.chatWithId();
                    if (!currentMembers.contains(membersId)) {
                        membersToRemove.add(member);
                    }
                }
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (Contact member : membersToRemove) {
                            groupInfo.realmGet$members().remove(member);
                        }
                        // Resetting the action to NON means later pushes for this group skip this
                        // pruning step.
                        groupInfo.setGroupAction(GroupAction.NON);
                    }
                });
            }
            // A locally known adder lets members be inserted at once, using the adder's stored
            // display name.
            if (addedBy != null) {
                insertMembers(currentMembers, groupId, userId, addedBy.realmGet$displayName(), serverTimestamp);
                // The early return keeps this path from reaching the shared close at the end a
                // second time.
                realm.close();
                return;
            } else {
                // An unknown adder's name comes from a profile request. If that request fails, no
                // members are inserted for this push. The listener may run after this Realm is
                // closed, which is why insertMembers opens its own.
                OnWSResponseListener wsResponseListener = new OnWSResponseListener() {
                    @Override
                    public void onWSResponse(WSPacket wsPacket) {
                        if (wsPacket.isSuccess()) {
                            String addedByName = ((WSContactFetchProfile) wsPacket).getName();
                            insertMembers(currentMembers, groupId, userId, addedByName, serverTimestamp);
                        }
                    }
                };
                // When there is no authenticated connection, fetchUserDetail sends nothing and
                // this push is effectively dropped.
                fetchUserDetail(userId, wsResponseListener);
            }

        } else {
            if (addedBy != null) {
                // The group is new locally, so its record and notification are created before
                // members are linked.
                insertGroupNoti(currentMembers, groupId, groupName, groupAvatarTs, serverTimestamp, userId, addedBy.realmGet$displayName());
            } else {
                OnWSResponseListener wsResponseListener = new OnWSResponseListener() {
                    @Override
                    public void onWSResponse(WSPacket wsPacket) {
                        if (wsPacket.isSuccess()) {
                            String addedByName = ((WSContactFetchProfile) wsPacket).getName();
                            insertGroupNoti(currentMembers, groupId, groupName, groupAvatarTs, serverTimestamp, userId, addedByName);
                        }
                    }
                };
                fetchUserDetail(userId, wsResponseListener);
            }
        }

        realm.close();

    }

    /**
     * Creates or updates the group record from the pushed name, avatar timestamp and server time,
     * and adds the adder as a member. It stores the created-group text as the latest notification.
     * Its Realm is closed before insertMembers runs, since insertMembers opens its own.
     */
    private void insertGroupNoti(List<String> currentMembers, String groupId, String groupName,
                                 long groupAvatarTs, long serverTimestamp, String userId, String addedByName) {
        Realm realm = RealmDBHelper.getRealm();
        Contact groupInfo = RealmGroupChatHelper
                .updateGroupInfo(realm, groupId, groupName, groupAvatarTs, serverTimestamp);
        RealmGroupChatHelper.addMemberGroup(realm, groupInfo, userId);
        Context context = MainApplication.getInstance().getApplicationContext();
        // Formatting with a lone %s yields the resource string unchanged.
        String lastMsg = String.format(Locale.getDefault(), "%s", context.getString(R.string.created_group));
        RealmGroupChatHelper.updateGroupNotificationUpdate(realm, groupInfo, lastMsg, serverTimestamp);
        realm.close();
        insertMembers(currentMembers, groupId, userId, addedByName, serverTimestamp);
    }

    /**
     * Links each id in currentMembers to the group. The adder is added without added-by details,
     * and known contacts are added with the adder's name and timestamp. Ids rejected by
     * AppUtils.isWaferUser are first saved as non-Wafer contacts. Unknown Wafer ids are fetched
     * and added later by insertMember, which reopens a Realm and works from ids, because the
     * callback can run after this method has closed its Realm.
     */
    private void insertMembers(final List<String> currentMembers, final String groupId, final String userId, final String addedByName, final long serverTimestamp) {
        Realm realm = RealmDBHelper.getRealm();
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        for (final String memberId : currentMembers) {
            // A member id may match a contact by number or by Wafer id.
            Contact member = RealmContactDBHelper.getContactByNumberOrWaferId(realm, memberId);
            // The adder is usually in the list as well. For members [A, B] pushed by A, A is added
            // plainly and only B records "added by" A.
            if (userId.equals(memberId)) {
                RealmGroupChatHelper.addMemberGroup(realm, groupInfo, member);
                continue;
            }
            if (member != null) {
                RealmGroupChatHelper.addMemberGroup(realm, groupInfo, member, addedByName, serverTimestamp);
            } else {
                // These ids get a local non-Wafer contact at once, so no server round trip is made
                // for them.
                if (!AppUtils.isWaferUser(memberId)) {
                    member = RealmContactDBHelper.saveNonWaferContact(realm, memberId);
                    RealmGroupChatHelper.addMemberGroup(realm, groupInfo, member, addedByName, serverTimestamp);
                } else {
                    OnWSResponseListener listener = new OnWSResponseListener() {
                        @Override
                        public void onWSResponse(WSPacket wsPacket) {
                            if (wsPacket.isSuccess()) {
                                // The added-by name and timestamp are captured from the original
                                // push, not from the profile reply.
                                insertMember(groupId, memberId, addedByName, serverTimestamp);
                            }
                        }
                    };
                    fetchUserDetail(memberId, listener);
                }
            }
        }
        realm.close();
    }

    private void insertMember(String groupId, String memberId, String addedByName, long serverTimestamp) {
        Realm realm = RealmDBHelper.getRealm();
        RealmGroupChatHelper.addMemberGroup(realm, groupId, memberId, addedByName, serverTimestamp);
        realm.close();
    }

    /**
     * Asks for a profile over the authenticated connection. When getAuthenticatedConnection
     * returns null, no request is made and the listener is never called.
     */
    private void fetchUserDetail(String userId, OnWSResponseListener listener) {
        WSManager manager = MainApplication.getAuthenticatedConnection();
        if (manager != null) {
            manager.getProfile(userId, listener);
        }
    }
}
