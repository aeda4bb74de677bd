/*
 * Drives one group through the app end to end against the test server. Bob's peer account creates
 * and renames a room that includes the app's user and a number with no account. The app then
 * invites that number by SMS, renames the group, sets a photo and adds Carol, sees Bob remove her,
 * mutes the group and leaves. Every step waits on or reads the same Realm Contact row for the
 * room, so its members, display name and recent-chat preview build up across the steps in this
 * order.
 */
package com.talsatec.app.waferTab.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.group.activity.GroupProfileActivity;
import com.talsatec.app.waferTab.group.dialog.GroupInviteNonWaferDialog;
import com.talsatec.app.waferTab.group.fragments.SelectMembersFragment;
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
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupProfileJobTest {

    /**
     * Returns the group's recent-chat preview text, which the steps below compare with system
     * lines such as rename and removal notices.
     */
    private static String lastMsg(Contact group) {
        return group.realmGet$recentChat().realmGet$lastMsg();
    }

    @Test
    public void anotherMembersGroupReachesTheAppWhichEditsInvitesMutesAndLeaves() throws Exception {
        Peer bob = new Peer("4915100000002", "Bob"), carol = new Peer("4915100000003", "Carol");
        GroupJobTest.openTabs(true, "Bob", bob.number, "Carol", carol.number);
        // dave is never set up as a peer, which is why the group below reports non-members and the
        // SMS invite targets him.
        String me = MainApplication.getMyUserId(), dave = "4915100000009";
        String room = "1234567890abcdef1234567890abcdef1234567890abcdef1234567890abcdef";
        Realm realm = RealmDBHelper.getRealm();

        // Bob's group with the app and a non-member reaches the app, and so do Bob's changes
        bob.request(GROUP_CREATE, PARAM_ROOM, room, PARAM_ROOM_NAME, "Trip", PARAM_AVATAR_UPDATE, 0,
                PARAM_USERS, Arrays.asList(me, dave));
        // The created group reaches the app asynchronously, so the test waits for its Realm row
        // before holding it.
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, room) != null);
        Contact group = RealmContactDBHelper.getContactByWaferId(realm, room);
        // Three members: Bob, the app's user and dave.
        TestServer.await(() -> group.realmGet$members().size() == 3);
        assertTrue(group.hasNonWaferMembers());
        bob.request(GROUP_UPDATE, PARAM_ROOM, room, PARAM_ROOM_NAME, "Road trip", PARAM_AVATAR_UPDATE, 0);
        TestServer.await(() -> "Bob changed the group name".equals(lastMsg(group)));
        assertEquals("Road trip", group.realmGet$displayName());

        // the non-member is invited by SMS with the group's link
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", room)).setup().get();
        // The expected SMS body embeds resourceUrl, so the invite flow starts only after it is
        // set.
        TestServer.await(() -> group.realmGet$resourceUrl() != null);
        chat.findViewById(R.id.tv_chat_act_username).performClick();
        // Idling the main looper runs posted UI work, so the dialog and fragment that the next
        // clicks need exist.
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.rel_knocking_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GroupInviteNonWaferDialog invite = (GroupInviteNonWaferDialog) chat.getSupportFragmentManager()
                .findFragmentByTag(GroupInviteNonWaferDialog.class.getName());
        ((ListView) invite.getView().findViewById(R.id.contacts_list)).performItemClick(null, 0, 0);
        invite.getView().findViewById(R.id.tv_contact_done).performClick();
        Intent sms = shadowOf(chat).getNextStartedActivity();
        // The address is dave's stored number with a plus added in front.
        assertEquals("+" + dave, sms.getStringExtra("address"));
        assertEquals("Chat with me on Wafer: https://chat.messenger.example/nwi/" + group.realmGet$resourceUrl(), sms.getStringExtra("sms_body"));

        // the profile: new name, new photo, a new member
        chat.findViewById(R.id.iv_chat_act_userImg).performClick();
        // Robolectric records the profile intent that the avatar tap starts instead of launching
        // it, so the activity is built from that intent here.
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        EditText name = profile.findViewById(R.id.tv_edit_name);
        name.setText("Beach");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Bob, as a member, gets the rename as a push; the local row is checked after.
        assertEquals("Beach", bob.awaitPush(PUSH_ROOM_UPDATE).get(PARAM_ROOM_NAME));
        TestServer.await(() -> "Beach".equals(group.realmGet$displayName()));
        GroupJobTest.takePhoto(room);
        // Request code 2 with RESULT_OK and no data hands the profile the photo staged by
        // takePhoto.
        profile.onActivityResult(2, Activity.RESULT_OK, null);
        // Only a positive avatar value is checked, not an exact one.
        assertTrue(((Number) bob.awaitPush(PUSH_ROOM_UPDATE).get(PARAM_AVATAR_UPDATE)).longValue() > 0);
        TestServer.await(() -> "Alice changed the group photo".equals(lastMsg(group)));

        profile.findViewById(R.id.iv_add_more_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SelectMembersFragment add = (SelectMembersFragment) profile.getSupportFragmentManager()
                .findFragmentByTag(SelectMembersFragment.class.getName());
        GroupJobTest.pick(add.getView().findViewById(R.id.contacts_list), "Carol");
        add.getView().findViewById(R.id.tv_contact_done).performClick();
        // Carol's push lists the existing members in order, with her appended last.
        assertEquals(Arrays.asList(bob.userId, me, dave, carol.userId), carol.awaitPush(PUSH_ROOM_ADD).get(PARAM_USERS));
        TestServer.await(() -> group.realmGet$members().size() == 4);

        // Bob removes Carol
        bob.request(GROUP_REMOVE_MEMBER, PARAM_ROOM, room, PARAM_USER, carol.userId);
        TestServer.await(() -> "Carol was removed by Bob".equals(lastMsg(group)));
        assertEquals(3, group.realmGet$members().size());

        // mute, then leave
        profile.findViewById(R.id.rel_mute_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        TestServer.await(group::isMuted);
        assertEquals("You muted this group", lastMsg(group));
        profile.findViewById(R.id.rel_leave_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        // The leave push is expected to carry no user list.
        assertNull(bob.awaitPush(PUSH_ROOM_LEAVE).get(PARAM_USERS));
        TestServer.await(group::hasLeftGroup);
        // Of the three members, removing the app's user leaves Bob and dave.
        assertEquals(2, group.realmGet$members().size());
    }
}
