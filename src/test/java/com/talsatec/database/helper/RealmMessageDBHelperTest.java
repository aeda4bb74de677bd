/*
 * Stores inbound text messages from a number without an account and checks how the sender's recent
 * chat, event time, unread count and message status respond, and how often a live recent-chat
 * query is notified.
 */
package com.talsatec.database.helper;

import android.os.Looper;

import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.MessageStatus;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealmMessageDBHelperTest {
    private static final String NUMBER = "4915112345678";
    private Realm realm;

    @Before
    public void setUp() {
        realm = RealmDBHelper.getRealm();
    }

    @After
    public void tearDown() {
        realm.close();
        RealmDBHelper.reset();
    }

    /**
     * Every call uses the same sender and flags, so only the id, text and timestamp differ.
     */
    private void receive(String msgId, String text, long ts) {
        // as WSPrivMessage stores an inbound text message
        RealmMessageDBHelper.insertMessage(realm, MessageBuilder.create(NUMBER, msgId, text, "false", "false", "false", "false", "false", null, ts));
    }

    @Test
    public void receivedMessageUpdatesRecentChatAndUnreadCount() {
        Contact sender = RealmContactDBHelper.saveNonWaferContact(realm, NUMBER);
        receive("m1", "hello", 1000L);
        // A second message with id m1 is dropped: the preview stays hello, the time stays 1000 and
        // there is one unread.
        receive("m1", "hello again", 2000L);

        assertEquals("hello", sender.realmGet$recentChat().realmGet$lastMsg());
        assertEquals(1000L, sender.realmGet$lastEventTs());
        assertEquals(1, RealmMessageDBHelper.getUnReadCount(realm, sender));

        RealmMessageDBHelper.updateMsgStatus(realm, "m1", MessageStatus.READ_SENT);
        // Status does not move back from READ_SENT to DELIVERY_SENT.
        RealmMessageDBHelper.updateMsgStatus(realm, "m1", MessageStatus.DELIVERY_SENT);
        assertEquals(MessageStatus.READ_SENT, RealmMessageDBHelper.getMessageById(realm, "m1").getStatus());
        // Marking the message read clears the unread count.
        assertEquals(0, RealmMessageDBHelper.getUnReadCount(realm, sender));
    }

    @Test
    public void recentChatListIsToldOfTheCommitThatChangedIt() {
        RealmResults<Contact> recentChats = RealmContactDBHelper.getRecentChatForAdapter(realm, "", false);
        List<Integer> seen = new ArrayList<>();
        // Recent chats are fetched with an empty filter, and this listener on the live results
        // records their size each time Realm notifies.
        recentChats.addChangeListener(results -> seen.add(results.size()));

        RealmContactDBHelper.saveNonWaferContact(realm, NUMBER);
        receive("m1", "hello", 1000L);
        // Realm delivers change notifications through the looper, so idling it flushes them.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(1), seen);
    }
}
