/*
 * Robolectric tests of the chat screen's message life cycle against the test server, with a Peer
 * named Bob as the other user. Each test registers an account and syncs one peer until its contact
 * is stored. It then alternates between app actions in a built ChatActivity and packets the peer
 * sends or waits for. Results are checked on both sides: in the packets the peer receives, and in
 * the message status the app stores in Realm.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.action.KnockReceiverDialog;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.enums.WSMessageType;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSApi.MSG_PRIV_NOTI;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    /**
     * One Realm per test instance, opened at construction and shared by start, status and the
     * tests' own queries.
     */
    private final Realm realm = RealmDBHelper.getRealm();

    /**
     * Registers account app, asks the server to update the contact list with the peer's number
     * alone, and blocks until a contact with the peer's user id is stored. Chats can only be
     * opened by that id after this.
     */
    private Peer start(String app, String peerNumber) throws Exception {
        TestServer.registerApp(app);
        Peer peer = new Peer(peerNumber, "Bob");
        MainApplication.getConnection().updateContactList(Collections.singletonList(peer.number), null);
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, peer.userId) != null);
        return peer;
    }

    /**
     * The peer's user id goes in the chatWithId extra. setup drives the activity through create,
     * start and resume, so its views are ready.
     */
    private static ActivityController<ChatActivity> chatWith(Peer peer) {
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", peer.userId)).setup();
    }

    private static ChatActivity open(Peer peer) {
        return chatWith(peer).get();
    }

    /**
     * Taps the text entry only when the send button is hidden. When the text input is already up,
     * as after an earlier call, the tap is skipped. Without send, the text stays in the field as a
     * draft.
     */
    private static void type(ChatActivity chat, String text, boolean send) {
        if (!chat.findViewById(R.id.btnquick_send).isShown())
            chat.findViewById(R.id.rl_inn_text).performClick();
        ((EditText) chat.findViewById(R.id.tv_chat_sending_data)).setText(text);
        if (send)
            chat.findViewById(R.id.btnquick_send).performClick();
    }

    /** The peer sends a packet of type 60 the way the app's WSPrivMessage builds it; returns its id. */
    private static String peerSends(Peer peer, WSMessageType type, Object... keyValues) throws Exception {
        // The first four slots hold the subtype pair and the recipient pair, and the caller's
        // pairs follow. For example, one ACK_ID pair (2 values) gives a 6-slot packet. keyValues
        // must alternate key and value. The server's reply supplies the new packet id.
        Object[] packet = new Object[keyValues.length + 4];
        packet[0] = PARAM_MESSAGE_SUB_TYPE;
        packet[1] = type.ordinal();
        packet[2] = PARAM_USER;
        packet[3] = MainApplication.getMyUserId();
        System.arraycopy(keyValues, 0, packet, 4, keyValues.length);
        return (String) peer.request(MSG_PRIV_DATA, packet).get(PARAM_PACKET_ID);
    }

    private static String peerSendsText(Peer peer, String text) throws Exception {
        // Every media field is byte 0 and both durations are 0; only the profile name and text
        // carry content.
        return peerSends(peer, WSMessageType.DATA, PARAM_PROFILE_NAME, "Bob", PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, text,
                PARAM_STICKER_MSG, (byte) 0, PARAM_SKETCH_MSG, (byte) 0, PARAM_PHOTO_MSG, (byte) 0, PARAM_AUDIO_MSG, (byte) 0,
                PARAM_VIDEO_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
    }

    private static Map<Byte, Object> awaitReport(Peer peer, WSMessageType type, String id) throws Exception {
        // Matches packets the peer receives that carry no PARAM_CODE, have type MSG_PRIV_DATA and
        // have the given subtype. When id is non-null, the ack id must also equal it. With a null
        // id, the first report of that subtype matches. This is how the id of the app's own DATA
        // message is learned below.
        return peer.await(p -> p.get(PARAM_CODE) == null && ((Number) p.get(PARAM_TYPE)).intValue() == MSG_PRIV_DATA
                && ((Number) p.get(PARAM_MESSAGE_SUB_TYPE)).intValue() == type.ordinal() && (id == null || id.equals(p.get(PARAM_ACK_ID))));
    }

    /** The rows of the chat list that show the text, as a message or as a removal notice. */
    private static List<View> rows(ChatActivity chat, String text) {
        // Only children currently laid out in the RecyclerView are scanned, and only text views
        // that are shown count.
        RecyclerView list = chat.findViewById(R.id.lv_chat_activity);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            for (int id : new int[]{R.id.tv_chat_row_message, R.id.tv_msg_deleted}) {
                TextView view = list.getChildAt(i).findViewById(id);
                if (view.isShown() && text.contentEquals(view.getText()))
                    found.add(list.getChildAt(i));
            }
        return found;
    }

    private static View row(ChatActivity chat, String text) throws Exception {
        // Polls until some row matches, then scans again, because the list built inside the lambda
        // is discarded.
        TestServer.await(() -> !rows(chat, text).isEmpty());
        return rows(chat, text).get(0);
    }

    private MessageStatus status(String id) {
        // Refreshing moves this Realm to the latest committed version, so statuses the app has
        // written are seen.
        realm.refresh();
        return RealmMessageDBHelper.getMessageById(realm, id).getStatus();
    }

    @Test
    public void sentTextReachesPeerThenDeliveredThenRead() throws Exception {
        Peer bob = start("4915100000401", "4915100000402");
        ChatActivity chat = open(bob);
        // The padding is trimmed before sending: the peer receives "Hello Bob".
        type(chat, " Hello Bob ", true);
        Map<Byte, Object> push = bob.awaitPush(MSG_PRIV_DATA);
        assertEquals("Hello Bob", push.get(PARAM_TEXT_MSG));
        String id = (String) push.get(PARAM_PACKET_ID);
        row(chat, "Hello Bob");
        TestServer.await(() -> status(id) == MessageStatus.SENT);
        // Each report from the peer acks the same id, moving the stored status from SENT to
        // DELIVERED and then to READ_BY_RECEIVER.
        peerSends(bob, WSMessageType.DELIVERED, PARAM_ACK_ID, id);
        TestServer.await(() -> status(id) == MessageStatus.DELIVERED);
        peerSends(bob, WSMessageType.READ, PARAM_ACK_ID, id);
        TestServer.await(() -> status(id) == MessageStatus.READ_BY_RECEIVER);
    }

    @Test
    public void receivedTextIsDeliveredThenReadWhenChatOpens() throws Exception {
        Peer bob = start("4915100000411", "4915100000412");
        String id = peerSendsText(bob, "Hi there");
        // The app reports delivery before any chat is open, but reports reading only once the row
        // is on screen.
        awaitReport(bob, WSMessageType.DELIVERED, id);
        ChatActivity chat = open(bob);
        row(chat, "Hi there");
        awaitReport(bob, WSMessageType.READ, id);
        TestServer.await(() -> status(id) == MessageStatus.READ_SENT);
    }

    @Test
    public void likesAndDeletionsShowOnBothSides() throws Exception {
        Peer bob = start("4915100000421", "4915100000422");
        String bobs = peerSendsText(bob, "Like me");
        ChatActivity chat = open(bob);
        View like = row(chat, "Like me").findViewById(R.id.like_unlike);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the like view's corner make a single tap. Idling the
        // looper 500 ms lets delayed handling of the tap run.
        like.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        like.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, ((Number) awaitReport(bob, WSMessageType.TOGGLE_LIKE, bobs).get(PARAM_LIKED)).intValue());
        TestServer.await(() -> "X 1".contentEquals(((TextView) row(chat, "Like me").findViewById(R.id.text_like_unlike_number)).getText()));

        type(chat, "Mine", true);
        String mine = (String) awaitReport(bob, WSMessageType.DATA, null).get(PARAM_PACKET_ID);
        // The peer likes the app's own message. Afterwards both rows show the count "X 1".
        peerSends(bob, WSMessageType.TOGGLE_LIKE, PARAM_ACK_ID, mine, PARAM_FORCE_LIKED, (byte) 0, PARAM_LIKED, (byte) 1);
        TestServer.await(() -> "X 1".contentEquals(((TextView) row(chat, "Mine").findViewById(R.id.text_like_unlike_number)).getText()));

        row(chat, "Mine").findViewById(R.id.chat_layout).performLongClick();
        // tv_five in the long-press menu deletes the app's own message. This sends DELETE to the
        // peer and marks the message SENDER_DELETED.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_five).performClick();
        awaitReport(bob, WSMessageType.DELETE, mine);
        String removed = chat.getString(R.string.this_msg_has_been_removed);
        TestServer.await(() -> status(mine) == MessageStatus.SENDER_DELETED);
        peerSends(bob, WSMessageType.DELETE, PARAM_ACK_ID, bobs);
        TestServer.await(() -> status(bobs) == MessageStatus.RECEIVER_DELETED);
        // After the peer deletes its own message as well, both rows show the removal notice, so
        // exactly two rows match.
        TestServer.await(() -> rows(chat, removed).size() == 2);
    }

    @Test
    public void knockAndComposingStateReachTheOtherSide() throws Exception {
        Peer bob = start("4915100000441", "4915100000442");
        ChatActivity chat = open(bob);
        TextView status = chat.findViewById(R.id.tv_is_online);
        // Knocking is tried only once the header shows the peer online.
        TestServer.await(() -> "Online".contentEquals(status.getText()));
        chat.findViewById(R.id.lv_knock_clicker).performClick();
        chat.findViewById(R.id.rel_knocking_text).performClick();
        awaitReport(bob, WSMessageType.POKE, null);
        peerSends(bob, WSMessageType.POKE);
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof KnockReceiverDialog);

        // Opening the text entry makes the app send a CREATING notification, which the peer waits
        // for. The peer's own CREATING and PAUSED then switch the header to is_creating and back
        // to Online.
        chat.findViewById(R.id.rl_inn_text).performClick();
        bob.await(p -> ((Number) p.get(PARAM_TYPE)).intValue() == MSG_PRIV_NOTI
                && ((Number) p.get(PARAM_NOTI_SUB_TYPE)).intValue() == WSNotificationType.CREATING.ordinal());
        bob.request(MSG_PRIV_NOTI, PARAM_NOTI_SUB_TYPE, WSNotificationType.CREATING.ordinal(), PARAM_USER, MainApplication.getMyUserId());
        TestServer.await(() -> chat.getString(R.string.is_creating).contentEquals(status.getText()));
        bob.request(MSG_PRIV_NOTI, PARAM_NOTI_SUB_TYPE, WSNotificationType.PAUSED.ordinal(), PARAM_USER, MainApplication.getMyUserId());
        TestServer.await(() -> "Online".contentEquals(status.getText()));
    }

    @Test
    public void draftIsKeptThenCleared() throws Exception {
        Peer bob = start("4915100000451", "4915100000452");
        ActivityController<ChatActivity> first = chatWith(bob);
        type(first.get(), "Draft", false);
        // The first chat is finished and driven through pause, stop and destroy, so its shutdown
        // path runs and keeps the unsent text.
        first.get().finish();
        first.pause().stop().destroy();
        ChatActivity chat = open(bob);
        // Idles 600 ms of looper time so delayed work in the new chat has run before the field is
        // read.
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(600));
        EditText text = chat.findViewById(R.id.tv_chat_sending_data);
        assertEquals("Draft", text.getText().toString());
        chat.findViewById(R.id.iv_chat_compose_clear).performClick();
        // tv_two confirms the clear. It empties the field and resets the contact's composingTs to
        // 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        assertEquals("", text.getText().toString());
        assertEquals(0, RealmContactDBHelper.getContactByWaferId(realm, bob.userId).realmGet$composingTs());
    }

    @Test
    public void firstMessageToNonMemberOpensTheInvite() throws Exception {
        TestServer.registerApp("4915100000461");
        // The non-member is stored by number alone, and that number serves as the chatWithId.
        Contact carl = RealmContactDBHelper.saveNonWaferContact(realm, "4915100000463");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", "4915100000463")).setup().get();
        TestServer.await(() -> carl.realmGet$resourceUrl() != null);
        type(chat, "hello Carl", true);
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("InviteNonWaferDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        Peer bob = start("4915100000431", "4915100000432");
        ChatActivity chat = open(bob);
        // Whitespace-only text produces no message. The peer's first push is therefore "Second",
        // and exactly one Message is stored for the peer.
        type(chat, "   ", true);
        type(chat, "Second", true);
        assertEquals("Second", bob.awaitPush(MSG_PRIV_DATA).get(PARAM_TEXT_MSG));
        assertEquals(1, realm.where(Message.class).equalTo("user", bob.userId).count());
    }
}
