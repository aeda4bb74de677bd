package com.talsatec.app.waferTab.group;

import android.content.Intent;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.group.activity.GroupProfileActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GroupPushJobTest {

    private static String lastMsg(Contact group) {
        return group.realmGet$recentChat().realmGet$lastMsg();
    }

    @Test
    public void anotherMembersGroupChangesReachTheAppWhichMutesAndLeaves() throws Exception {
        Peer bob = new Peer("4915100000002", "Bob"), carol = new Peer("4915100000003", "Carol");
        TestServer.registerApp("4915100000001");
        AtomicBoolean named = new AtomicBoolean();
        MainApplication.getConnection().setProfile("Alice", false, response -> named.set(true));
        TestServer.await(named::get);
        String me = MainApplication.getMyUserId(), room = "1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef";
        Realm realm = RealmDBHelper.getRealm();

        bob.request(GROUP_CREATE, PARAM_ROOM, room, PARAM_ROOM_NAME, "Trip", PARAM_AVATAR_UPDATE, 0,
                PARAM_USERS, Arrays.asList(me, carol.userId));
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, room) != null);
        Contact group = RealmContactDBHelper.getContactByWaferId(realm, room);
        TestServer.await(() -> group.realmGet$members().size() == 3);
        assertEquals("Trip", group.realmGet$displayName());

        bob.request(GROUP_UPDATE, PARAM_ROOM, room, PARAM_ROOM_NAME, "Road trip", PARAM_AVATAR_UPDATE, 0);
        String bobName = RealmContactDBHelper.getDisplayName(realm, bob.userId);
        TestServer.await(() -> (bobName + " changed the group name").equals(lastMsg(group)));
        assertEquals("Road trip", group.realmGet$displayName());

        bob.request(GROUP_REMOVE_MEMBER, PARAM_ROOM, room, PARAM_USER, carol.userId);
        String carolName = RealmContactDBHelper.getDisplayName(realm, carol.userId);
        TestServer.await(() -> (carolName + " was removed by " + bobName).equals(lastMsg(group)));
        assertEquals(2, group.realmGet$members().size());

        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class,
                new Intent().putExtra("group", room)).setup().get();
        profile.findViewById(R.id.rel_mute_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        TestServer.await(group::isMuted);
        assertEquals("You muted this group", lastMsg(group));

        profile.findViewById(R.id.rel_leave_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        assertNull(bob.awaitPush(PUSH_ROOM_LEAVE).get(PARAM_USERS));
        TestServer.await(group::hasLeftGroup);
        assertEquals(1, group.realmGet$members().size());
        assertEquals(bob.userId, group.realmGet$members().get(0).realmGet$waferId());
    }
}
