/*
 * Builds a group in Realm holding the app's user and Bob. It checks that a repeated join changes
 * nothing, that another member leaving only updates the preview, and that the app's user leaving
 * marks the group left and drops it from group lists.
 */
package com.talsatec.database.helper;

import com.talsatec.MainApplication;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealmGroupChatHelperTest {
    private final String me = AppUtils.getUUID4();
    private final String bob = AppUtils.getUUID4();
    private final String groupId = AppUtils.getUUID4();
    private Realm realm;

    @Before
    public void setUp() {
        // Makes me the account's user, the member whose removal later marks the group left.
        MainApplication.getAppPreferences().setAccountCredentials(me, "4915100000001");
        realm = RealmDBHelper.getRealm();
        RealmContactDBHelper.updateContact(me, "4915100000001", "Me", "", 0L, 1L);
        RealmContactDBHelper.updateContact(bob, "4915100000002", "Bob", "", 0L, 1L);
    }

    @After
    public void tearDown() {
        realm.close();
        RealmDBHelper.reset();
    }

    @Test
    public void membersJoinOnceAndLeavingHidesTheGroup() {
        Contact group = RealmGroupChatHelper.updateGroupInfo(realm, groupId, "Friends", 0L, 1L);
        RealmGroupChatHelper.addMemberGroup(realm, group, me);
        RealmGroupChatHelper.addMemberGroup(realm, group, bob, "Me", 10L);
        // Bob's second join at 11 is a duplicate: members stay 2, one message exists and
        // lastEventTs stays 10.
        RealmGroupChatHelper.addMemberGroup(realm, group, bob, "Me", 11L);

        assertEquals(2, RealmGroupChatHelper.getGroupMembers(realm, groupId).size());
        assertEquals(1, RealmMessageDBHelper.getMessagesBy(realm, group, false).size());
        assertEquals(10L, group.realmGet$lastEventTs());
        // The filter Fri matches the group name Friends.
        assertEquals(1, RealmGroupChatHelper.getAllGroups(realm, "Fri").size());

        // Removing Bob passes his Contact row and the preview text to show.
        RealmGroupChatHelper.removeGroupMember(realm, group, RealmContactDBHelper.getContactByWaferId(realm, bob), "Bob left", 20L);
        assertFalse(group.hasLeftGroup());
        assertEquals("Bob left", group.realmGet$recentChat().realmGet$lastMsg());

        RealmGroupChatHelper.removeGroupMember(realm, group, RealmContactDBHelper.getContactByWaferId(realm, me), "You left", 30L);
        assertTrue(group.hasLeftGroup());
        assertFalse(RealmGroupChatHelper.isSelfGroupMember(group));
        // Once left, the group is missing even with no name filter.
        assertTrue(RealmGroupChatHelper.getAllGroups(realm, null).isEmpty());
    }
}
