/*
 * Keeps group chats in Realm, where a group is a Contact row of type GROUP whose members list
 * holds the member contacts. Groups are found by waferId through RealmContactDBHelper, and members
 * by waferId or number depending on AppUtils.isWaferUser. Writes run in their own
 * executeTransaction blocks, so callers must not already be inside a transaction on the same
 * Realm. Info and membership changes keep the group's serverTs, avatarTs and lastEventTs current.
 * Removals and joins reported with an actor also store a notification Message and make it the last
 * message of the group's RecentChat, which is created on demand.
 */
package com.talsatec.database.helper;

import android.content.Context;
import android.support.annotation.Nullable;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.ContactType;
import com.talsatec.enums.GroupAction;
import com.talsatec.utils.AppUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RealmGroupChatHelper {
    private static final String TAG = "RealmGroupChatHelper";

    /**
     * Returns null when no group contact has this id; otherwise returns the group's own members
     * list, sorted by displayName ascending.
     */
    @Nullable
    public static RealmResults<Contact> getGroupMembers(Realm realm, String groupId) {
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        if (groupInfo == null) {
            return null;
        }
        return groupInfo.realmGet$members().sort("displayName", Sort.ASCENDING);
    }

    /**
     * Builds the member list from ids rather than from a stored group. An empty set returns every
     * contact. Otherwise each id is matched on waferId if AppUtils.isWaferUser accepts it and on
     * number if not, e.g. {"w1", "+155"} with only "w1" a wafer user becomes number in ["+155"] OR
     * waferId in ["w1"].
     */
    public static RealmResults<Contact> getGroupMembers(Realm realm, Set<String> members) {
        RealmResults<Contact> groupMembers;

        RealmQuery<Contact> contactQuery = realm.where(Contact.class);
        if (members.isEmpty()) {
            groupMembers = contactQuery.findAllSorted("displayName", Sort.ASCENDING);
        } else {
            List<String> numberList = new ArrayList<>();
            List<String> waferIdList = new ArrayList<>();
            for (String id : members) {
                if (AppUtils.isWaferUser(id)) {
                    waferIdList.add(id);
                } else {
                    numberList.add(id);
                }
            }

            // The group keeps the OR together as one condition of the query.
            contactQuery.beginGroup();
            String[] numberArray = numberList.toArray(new String[numberList.size()]);
            String[] waferIdArray = waferIdList.toArray(new String[waferIdList.size()]);
            if (numberArray.length > 0 && waferIdArray.length > 0) {
                contactQuery.in("number", numberArray)
                        .or()
                        .in("waferId", waferIdArray);
            } else if (numberArray.length > 0) {
                contactQuery.in("number", numberArray);
            } else if (waferIdArray.length > 0) {
                contactQuery.in("waferId", waferIdArray);
            }
            groupMembers = contactQuery.endGroup().findAllSorted("displayName", Sort.ASCENDING);
        }

        return groupMembers;
    }

    /**
     * Searches only this group's members, choosing waferId or number the same way as above; null
     * means the id is not a member.
     */
    public static Contact getGroupMember(Contact groupInfo, String id) {
        String filterField = AppUtils.isWaferUser(id) ? "waferId" : "number";
        return groupInfo.realmGet$members().where().equalTo(filterField, id).findFirst();
    }

    /**
     * Returns the stored group. When it is missing, the group starts as an unmanaged Contact whose
     * waferId and number are both groupId, typed GROUP and marked isWafer.
     */
    public static Contact updateGroupInfo(Realm realm, String groupId, String title, long avatarTs, long serverTs) {
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        if (groupInfo == null) {
            groupInfo = new Contact();
            groupInfo.realmSet$waferId(groupId);
            groupInfo.realmSet$number(groupId);
            groupInfo.realmSet$contactType(ContactType.GROUP.ordinal());
            groupInfo.realmSet$isWafer(true);
        }

        updateGroupInfo(realm, groupInfo, title, avatarTs, serverTs);
        if (!groupInfo.isManaged() || !groupInfo.isValid()) {
            // an unmanaged object is not updated by insertOrUpdate(), so fetch the stored one
            groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        }
        return groupInfo;
    }

    /**
     * Skips the write and returns false when the stored serverTs is at least the incoming one,
     * e.g. stored 500 and incoming 500. Otherwise it writes title and serverTs, but returns true
     * only when the title or avatar changed, so a newer serverTs with the same title and avatar is
     * written and still returns false.
     */
    public static boolean updateGroupInfo(Realm realm, final Contact groupInfo, final String title, final long avatarTs, final long serverTs) {
        if (groupInfo.isValid() && groupInfo.realmGet$serverTs() >= serverTs) {
            // current group info is already latest, no update required
            return false;
        }

        // Compared before the transaction below overwrites waferName.
        final boolean isTitleUpdated = !title.equals(groupInfo.realmGet$waferName());   // name is updated or not
        final boolean isAvatarUpdated;                                            // avatar is updated or not
        // A zero or negative avatarTs never counts as a change, so it cannot replace the stored
        // avatar timestamp.
        if (avatarTs > 0 && avatarTs > groupInfo.realmGet$avatarTs()) {
            isAvatarUpdated = true;
        } else {
            isAvatarUpdated = false;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                groupInfo.realmSet$serverTs(serverTs);
                groupInfo.realmSet$waferName(title);
                groupInfo.realmSet$displayName(title);

                if (isAvatarUpdated) {
                    groupInfo.realmSet$avatarTs(avatarTs);
                    // get the profile picture and put it in filesystem
                    MainApplication.getFileHandler().displayProfilePic(groupInfo, null, true);
                }

                // A group without a RecentChat gets an empty one and a lastEventTs of now; it is
                // created inside the transaction so it is managed.
                if (groupInfo.realmGet$recentChat() == null) {
                    groupInfo.realmSet$recentChat(realm.createObject(RecentChat.class));
                    groupInfo.realmSet$lastEventTs(Calendar.getInstance().getTimeInMillis());
                }
                // insert the data in the database
                realm.insertOrUpdate(groupInfo);
            }
        });
        return isTitleUpdated || isAvatarUpdated;
    }

    /**
     * Looks up the group by id and the member by number or waferId, then adds the member without a
     * notification.
     */
    public static Contact addMemberGroup(Realm realm, String groupId, String waferId) {
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        return addMemberGroup(realm, groupInfo, waferId);
    }

    public static Contact addMemberGroup(Realm realm, Contact groupInfo, String waferId) {
        Contact newMember = RealmContactDBHelper.getContactByNumberOrWaferId(realm, waferId);
        return addMemberGroup(realm, groupInfo, newMember);
    }

    /**
     * Adds the member only if no member with its chatWithId is already listed, so repeated calls
     * do not duplicate it; the member is returned either way.
     */
    public static Contact addMemberGroup(Realm realm, final Contact groupInfo, final Contact member) {
        if (getGroupMember(groupInfo, member.chatWithId()) == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    groupInfo.realmGet$members().add(member);
                }
            });
        }
        return member;
    }

    public static void addMemberGroup(Realm realm, String groupId, String waferId, String actBy, long actTs) {
        Contact groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
        addMemberGroup(realm, groupInfo, waferId, actBy, actTs);
    }

    public static void addMemberGroup(Realm realm, Contact groupInfo, String waferId, String actBy, long actTs) {
        Contact newMember = RealmContactDBHelper.getContactByNumberOrWaferId(realm, waferId);
        addMemberGroup(realm, groupInfo, newMember, actBy, actTs);
    }

    /**
     * Works like the overload above, but when the member is newly added it also stores a
     * notification in the group; a member already present gets neither.
     */
    public static void addMemberGroup(Realm realm, final Contact groupInfo, final Contact newMember, String addedBy, long ts) {
        if (getGroupMember(groupInfo, newMember.chatWithId()) == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    groupInfo.realmGet$members().add(newMember);
                }
            });

            // "<addedBy> added <member> to this group"
            Context context = MainApplication.getInstance().getApplicationContext();
            String selfWaferId = MainApplication.getMyUserId();
            String memberName;
            // The current user is shown with the localized word for "you" instead of their display
            // name.
            if (selfWaferId.equals(newMember.realmGet$waferId())) {
                memberName = context.getString(R.string.you);
            } else {
                memberName = newMember.realmGet$displayName();
            }

            // Joins four parts with single spaces: the actor, the "added" text, the member name,
            // then the "to this group" text.
            String groupMsg = String.format(Locale.getDefault(), "%s %s %s %s", addedBy,
                    context.getString(R.string.added), memberName, context.getString(R.string.to_this_group));
            updateGroupNotificationUpdate(realm, groupInfo, groupMsg, ts);
        }
    }

    /**
     * An empty notification writes nothing. Otherwise one transaction inserts the notification
     * Message, makes it the last message of the group's RecentChat and moves lastEventTs to
     * serverTs.
     */
    public static void updateGroupNotificationUpdate(Realm realm, final Contact groupInfo, final String notification, final long serverTs) {
        if (!AppUtils.isEmpty(notification)) {
            final Message message = MessageBuilder.createNotification(groupInfo.realmGet$waferId(), null, notification, serverTs);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // insert the data in the database
                    realm.insertOrUpdate(message);

                    if (groupInfo.realmGet$recentChat() == null) {
                        groupInfo.realmSet$recentChat(realm.createObject(RecentChat.class));
                    }
                    groupInfo.realmSet$lastEventTs(serverTs);

                    RecentChat recentChat = groupInfo.realmGet$recentChat();
                    recentChat.setLastMsg(message);
                }
            });
        }
    }

    /**
     * Removes the member and stamps serverTs in one transaction, then adds the notification in a
     * second one; an empty notification leaves only the removal.
     */
    public static void removeGroupMember(Realm realm, final Contact groupInfo, final Contact leftMember, String notification, final long serverTs) {
        final String selfWaferId = MainApplication.getMyUserId();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                groupInfo.realmGet$members().remove(leftMember);
                groupInfo.realmSet$serverTs(serverTs);
                // The id match ignores case. When the leaving member is the current user, the
                // group is marked LEFT, which getAllGroups filters out, and avatarTs is reset to
                // 0.
                if (selfWaferId.equalsIgnoreCase(leftMember.realmGet$waferId())) {
                    // current user has left the group
                    groupInfo.setGroupAction(GroupAction.LEFT);

                    // if current user has left the group then delete group pic
                    groupInfo.realmSet$avatarTs(0);
                }
            }
        });
        updateGroupNotificationUpdate(realm, groupInfo, notification, serverTs);
    }

    /**
     * Lists groups the user has not left, sorted by waferName ascending. A non-empty query keeps
     * only names containing it, using Realm's default case-sensitive contains.
     */
    public static RealmResults<Contact> getAllGroups(Realm realm, String query) {
        RealmQuery<Contact> realmQuery = realm.where(Contact.class)
                .equalTo("contactType", ContactType.GROUP.ordinal())
                .notEqualTo("groupAction", GroupAction.LEFT.ordinal());
        if (AppUtils.isNonEmpty(query)) {
            realmQuery.contains("waferName", query);
        }
        return realmQuery.findAllSorted("waferName", Sort.ASCENDING);
    }

    /**
     * Keeps only members with isWafer false; the optional name filter ignores case, and the
     * results are sorted by displayName descending.
     */
    public static RealmResults<Contact> getAllNonWaferMembers(Contact groupChat, String query) {
        RealmQuery<Contact> realmQuery = groupChat.realmGet$members().where().equalTo("isWafer", false);
        if (AppUtils.isNonEmpty(query)) {
            realmQuery.contains("displayName", query, Case.INSENSITIVE);
        }
        return realmQuery.findAllSorted("displayName", Sort.DESCENDING);
    }

    /**
     * False for a null group; otherwise true when some member's waferId equals the current user
     * id.
     */
    public static boolean isSelfGroupMember(Contact groupInfo) {
        boolean member = false;

        if (groupInfo != null) {
            String selfWaferId = MainApplication.getMyUserId();
            Contact self = groupInfo.realmGet$members().where().equalTo("waferId", selfWaferId).findFirst();
            member = self != null;
        }

        return member;
    }
}
