/*
 * Walks a group chat from creation to a member's removal, with Bob and Carol as members. Shared
 * helpers sign in as Alice, sync a phone book through SyncContactsService, open the member picker
 * from the recent tab and click contacts by name. The test builds a group twice: first one left
 * with the back key before the server answers, then one with a picture. It checks room pushes,
 * typing notices and messages in both directions, then removes Carol from the group profile.
 * Finally it confirms that a later message reaches Bob while Carol's received packets hold no room
 * data.
 */
package com.talsatec.app.waferTab.group;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.TabJobTest;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.contact.SectionedListItem;
import com.talsatec.app.waferTab.group.activity.GroupProfileActivity;
import com.talsatec.app.waferTab.group.fragments.SelectMembersFragment;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.Directory;
import com.talsatec.enums.WSMessageType;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {

    /**
     * Registers the app's account with its profile, then opens the tabs as the program does and runs
     * the contact sync they start over the given phone book (name, number pairs).
     */
    static TabActivity openTabs(boolean signIn, String... phoneBook) throws Exception {
        // Signing in uses a fixed number and waits for the profile callback, so the name Alice is
        // set before the tabs open.
        if (signIn) {
            TestServer.registerApp("4915100000001");
            AtomicBoolean named = new AtomicBoolean();
            MainApplication.getConnection().setProfile("Alice", false, response -> named.set(true));
            TestServer.await(named::get);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The array is read as name and number pairs, and each row's id is the pair's first index:
        // Bob, n1, Carol, n2 gives rows 0 and 2. An odd count fails with an index error on the
        // last name.
        for (int i = 0; i < phoneBook.length; i += 2)
            TabJobTest.PhoneBook.rows.add(new Object[]{(long) i, phoneBook[i], "+" + phoneBook[i + 1]});
        // The provider is registered before the tabs are built, since the sync they start reads
        // it.
        Robolectric.buildContentProvider(TabJobTest.PhoneBook.class).create(ContactsContract.AUTHORITY);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Building the tabs must start SyncContactsService, and that intent is then run at once on
        // the test thread.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncContactsService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncContactsService.class, sync).create().handleIntent();
        return tabs;
    }

    /** Leaves a picture where the camera puts the one it takes for this key. */
    static void takePhoto(String fileKey) throws Exception {
        // Writes a 50 by 50 PNG at full quality to the temp-directory file that the file handler
        // maps to the key.
        try (FileOutputStream out = new FileOutputStream(MainApplication.getFileHandler().getLocalFile(Directory.temp, fileKey))) {
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The list of the member picker that the recent-chats tab opens for a new group. */
    static ListView openPicker(TabActivity tabs) {
        tabs.findViewById(R.id.liner_group).performClick();
        // Idling the main looper lets the fragment transaction from the click finish before the
        // fragments are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment recent = tabs.getSupportFragmentManager().findFragmentById(R.id.frame_holder);
        // The picker is the recent tab's child fragment tagged with SelectMembersFragment's class
        // name.
        return recent.getChildFragmentManager().findFragmentByTag(SelectMembersFragment.class.getName())
                .getView().findViewById(R.id.contacts_list);
    }

    /** Clicks the rows of the contacts with these names, or of every contact when none is given. */
    static void pick(ListView list, String... names) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only items holding a contact are clicked, so section headers are skipped, and an
            // empty name list clicks every contact. The position is also passed as the id.
            if (item instanceof SectionedListItem && ((SectionedListItem) item).contact != null && (names.length == 0
                    || Arrays.asList(names).contains(((SectionedListItem) item).contact.realmGet$displayName())))
                list.performItemClick(null, i, i);
        }
    }

    @Test
    public void groupReachesMembersCarriesMessagesAndDropsRemovedMember() throws Exception {
        Peer bob = new Peer("4915100000002", "Bob"), carol = new Peer("4915100000003", "Carol");
        TabActivity tabs = openTabs(true, "Bob", bob.number, "Carol", carol.number);

        ListView picker = openPicker(tabs);
        pick(picker, "Bob", "Carol");
        ((View) picker.getParent()).getRootView().findViewById(R.id.tv_contact_done).performClick();
        // Idling lets the switch to CreateGroupFragment finish before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // the user's own picture finishing its upload leaves the form as it is
        MainApplication.sendBroadCast(AppBroadCastEvent.PROFILE_UPLOADED, MainApplication.getMyUserId());
        shadowOf(Looper.getMainLooper()).idle();
        // a group without a picture, left before the server answers: the tabs show again and no chat opens
        Fragment left = tabs.getSupportFragmentManager().findFragmentByTag("CreateGroupFragment");
        ((EditText) left.getView().findViewById(R.id.tv_edit_name)).setText("Left");
        // The Left group is created without a picture.
        View done = left.getView().findViewById(R.id.tv_contact_done);
        done.performClick();
        // Back is pressed right after done, before the server can reply.
        tabs.onBackPressed();
        // The test waits for the done button to be enabled again before checking the outcome.
        TestServer.await(done::isEnabled);
        assertEquals("Left", bob.awaitPush(PUSH_ROOM_ADD).get(PARAM_ROOM_NAME));
        assertEquals("Left", carol.awaitPush(PUSH_ROOM_ADD).get(PARAM_ROOM_NAME));
        // Leaving means no chat is started for the new group and the tab bar shows again.
        assertNull(shadowOf(tabs).getNextStartedActivity());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.ll_tab).getVisibility());
        // A second picker round builds the group that is kept.
        picker = openPicker(tabs);
        pick(picker, "Bob", "Carol");
        ((View) picker.getParent()).getRootView().findViewById(R.id.tv_contact_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment create = tabs.getSupportFragmentManager().findFragmentByTag("CreateGroupFragment");
        ((EditText) create.getView().findViewById(R.id.tv_edit_name)).setText("Friends");
        // The picture is left under tempProfilePic. The fragment's result handler is then called
        // with request code 2, RESULT_OK and no data, as after a camera shot.
        takePhoto("tempProfilePic");
        create.onActivityResult(2, Activity.RESULT_OK, null);
        create.getView().findViewById(R.id.tv_contact_done).performClick();

        String me = MainApplication.getMyUserId();
        // Each peer's next room-add push names Friends, lists the creator first and then the
        // members in the order picked, and has a positive PARAM_AVATAR_UPDATE.
        for (Peer peer : new Peer[]{bob, carol}) {
            Map<Byte, Object> push = peer.awaitPush(PUSH_ROOM_ADD);
            assertEquals("Friends", push.get(PARAM_ROOM_NAME));
            assertEquals(Arrays.asList(me, bob.userId, carol.userId), push.get(PARAM_USERS));
            assertTrue(((Number) push.get(PARAM_AVATAR_UPDATE)).longValue() > 0);
        }

        Intent[] open = new Intent[1];
        // The created group opens as a chat, and its chatWithId is the group id.
        TestServer.await(() -> (open[0] = shadowOf(tabs).getNextStartedActivity()) != null);
        String groupId = open[0].getStringExtra("chatWithId");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open[0]).setup().get();
        send(chat, "Hello all");
        for (Peer peer : new Peer[]{bob, carol}) {
            // Before the text arrives, each peer gets a room notice of subtype CREATING.
            Map<Byte, Object> typing = peer.await(p -> ((Number) p.get(PARAM_TYPE)).byteValue() == MSG_ROOM_NOTI);
            assertEquals(WSNotificationType.CREATING.ordinal(), ((Number) typing.get(PARAM_NOTI_SUB_TYPE)).intValue());
            Map<Byte, Object> push = peer.awaitPush(MSG_ROOM_DATA);
            assertEquals(groupId, push.get(PARAM_ROOM));
            assertEquals("Hello all", push.get(PARAM_TEXT_MSG));
        }
        // Bob posts to the room. Carol receives the post, and the group's recent chat stores it as
        // the last message.
        bob.request(MSG_ROOM_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_ROOM, groupId,
                PARAM_TEXT_MSG, "Hi from Bob", PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
        assertEquals("Hi from Bob", carol.awaitPush(MSG_ROOM_DATA).get(PARAM_TEXT_MSG));
        Contact group = RealmContactDBHelper.getContactByWaferId(chat.getRealm(), groupId);
        TestServer.await(() -> "Hi from Bob".equals(group.realmGet$recentChat().realmGet$lastMsg()));
        // Bob's CREATING notice shows in the chat's status line as Bob followed by the is_creating
        // string.
        bob.request(MSG_ROOM_NOTI, PARAM_ROOM, groupId, PARAM_NOTI_SUB_TYPE, WSNotificationType.CREATING.ordinal());
        TextView status = chat.findViewById(R.id.tv_is_online);
        TestServer.await(() -> ("Bob " + chat.getString(R.string.is_creating)).equals(status.getText().toString()));

        chat.findViewById(R.id.iv_chat_act_userImg).performClick();
        GroupProfileActivity profile = Robolectric.buildActivity(GroupProfileActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView members = profile.findViewById(R.id.listview);
        // Carol's member row is found by wafer id; a fresh view is built for that position and its
        // remove icon is clicked.
        for (int i = 0; i < members.getAdapter().getCount(); i++)
            if (carol.userId.equals(((Contact) members.getAdapter().getItem(i)).realmGet$waferId()))
                members.getAdapter().getView(i, null, members).findViewById(R.id.iv_remove_contact).performClick();
        // The removal is confirmed with the dialog's first option.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        for (Peer peer : new Peer[]{bob, carol})
            assertEquals(Collections.singletonList(carol.userId), peer.awaitPush(PUSH_ROOM_LEAVE).get(PARAM_USERS));
        // Two members are left in Realm once Carol is gone.
        TestServer.await(() -> group.realmGet$members().size() == 2);

        send(chat, "Without Carol");
        assertEquals("Without Carol", bob.awaitPush(MSG_ROOM_DATA).get(PARAM_TEXT_MSG));
        // Carol's received list is read under its own lock once Bob has the new message, and none
        // of those packets may be room data.
        synchronized (carol.received) {
            assertTrue(carol.received.stream().noneMatch(p -> ((Number) p.get(PARAM_TYPE)).byteValue() == MSG_ROOM_DATA));
        }
    }

    /**
     * Opens the text editor, types the text and presses quick send.
     */
    private static void send(ChatActivity chat, String text) {
        chat.findViewById(R.id.rl_inn_text).performClick();
        ((EditText) chat.findViewById(R.id.tv_chat_sending_data)).setText(text);
        chat.findViewById(R.id.btnquick_send).performClick();
    }
}
