/*
 * Forwards one text received from Bob into two chats: Bob's own through the recent tab and Carol's
 * through the contact tab. It also checks that starting a new chat uses the same contact list.
 * Carol reaches the app's Realm through the phone-book sync, and Bob through the server contact
 * list. Bob's delivery and read reports are awaited in turn, so the forwarded copy is the next
 * private-data push the confirm helper waits for.
 */
package com.talsatec.app.waferTab.chat.forward;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.TabJobTest;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForwardJobTest {

    /**
     * Accepts the forward confirmation with its first option. The peer must then get the same text
     * under a packet id that differs from the forwarded message's, which shows a new message was
     * sent.
     */
    private static void confirm(Peer peer, String original) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        Map<Byte, Object> push = peer.awaitPush(MSG_PRIV_DATA);
        assertEquals("Pass it on", push.get(PARAM_TEXT_MSG));
        assertNotEquals(original, push.get(PARAM_PACKET_ID));
    }

    @Test
    public void messageForwardedToTwoChatsArrivesInBoth() throws Exception {
        TestServer.registerApp("4915100002001");
        Peer bob = new Peer("4915100002002", "Bob"), carol = new Peer("4915100002003", "Carol");
        // Carol is in the phone book, which the contact sync reads
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Carol's phone-book row has id 1 and her number with a leading plus.
        TabJobTest.PhoneBook.rows.add(new Object[]{1L, "Carol", "+" + carol.number});
        Robolectric.setupContentProvider(TabJobTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // The sync service runs at once on the test thread instead of being started.
        Robolectric.buildIntentService(SyncContactsService.class).create().handleIntent();
        // Bob is added through the server's contact list only.
        MainApplication.getConnection().updateContactList(Collections.singletonList(bob.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, carol.userId) != null
                && RealmContactDBHelper.getContactByWaferId(realm, bob.userId) != null);
        // Bob sends a plain text in which each unused media field carries a zero byte and both
        // durations are 0. The reply holds the message's packet id.
        String id = (String) bob.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER,
                MainApplication.getMyUserId(), PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, "Pass it on", PARAM_STICKER_MSG, (byte) 0,
                PARAM_SKETCH_MSG, (byte) 0, PARAM_PHOTO_MSG, (byte) 0, PARAM_AUDIO_MSG, (byte) 0, PARAM_VIDEO_MSG, (byte) 0,
                PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0).get(PARAM_PACKET_ID);
        TestServer.await(() -> RealmMessageDBHelper.getMessageById(realm, id) != null);
        bob.awaitPush(MSG_PRIV_DATA); // the delivery report

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", bob.userId)).setup().get();
        RecyclerView messages = chat.findViewById(R.id.lv_chat_activity);
        // A one-element array lets the lambda hand the found row out.
        View[] row = new View[1];
        TestServer.await(() -> (row[0] = messages.findViewWithTag(id)) != null);
        bob.awaitPush(MSG_PRIV_DATA); // the read report
        row[0].performLongClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The fourth option of the long-press menu starts the forward screen, and its intent is
        // reused for both forwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_four).performClick();
        Intent forward = shadowOf(chat).getNextStartedActivity();

        // the recent tab: Bob's chat
        ForwardMessageActivity first = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
        RecyclerView recent = first.findViewById(R.id.lv_forward_chat);
        TestServer.await(() -> recent.getChildCount() == 1);
        long now = SystemClock.uptimeMillis();
        // A tap is sent as a down and an up 50 ms apart at (10, 10), on the list's single row.
        recent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        recent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        confirm(bob, id);

        // the contact tab: Carol
        ForwardMessageActivity second = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
        second.findViewById(R.id.img_contact).performClick();
        // Carol, the one phone-book contact, follows the section header
        TestServer.await(() -> second.findViewById(R.id.contacts_list) != null);
        ListView contacts = second.findViewById(R.id.contacts_list);
        // More than one item means both the section header and Carol are there, so position 1 is
        // Carol.
        TestServer.await(() -> contacts.getCount() > 1);
        contacts.performItemClick(null, 1, 0);
        // "No" closes the confirmation; the second pick forwards
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_back).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second click on Carol, after declining, opens a new confirmation, which is accepted
        // this time.
        contacts.performItemClick(null, 1, 0);
        confirm(carol, id);

        // a new chat from the recent tab picks a contact from the same list
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The recent tab is the first fragment of the tabs.
        Fragment recentTab = tabs.getSupportFragmentManager().getFragments().get(0);
        recentTab.getView().findViewById(R.id.liner_new_chat).performClick();
        // The contact picker comes up as a child fragment of the recent tab.
        TestServer.await(() -> !recentTab.getChildFragmentManager().getFragments().isEmpty());
        ListView picker = recentTab.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.contacts_list);
        TestServer.await(() -> picker.getCount() > 1);
        picker.performItemClick(null, 1, 0);
        // Picking position 1 starts a chat whose chatWithId is Carol's id.
        assertEquals(carol.userId, shadowOf(tabs).getNextStartedActivity().getStringExtra("chatWithId"));
    }
}
