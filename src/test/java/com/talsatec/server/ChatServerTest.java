/*
 * Checks a full round trip between the app's account and a Peer through the test chat server.
 * First a contact sync returns Bob's profile. Next, while the app is disconnected, Bob sends a
 * message that the server keeps and the app stores after it reconnects and authenticates. Last, a
 * reply inserted locally and sent through WSManager reaches Bob as a push, and the stored row
 * turns SENT. Every await lambda opens its own Realm and closes it before returning, so no
 * instance stays open across poll iterations.
 */
package com.talsatec.server;

import com.norlelor.WSManager;
import com.talsatec.MainApplication;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatServerTest {

    @Test
    public void messagesGoBetweenTwoAccounts() throws Exception {
        TestServer.registerApp("4915100000001");
        Peer bob = new Peer("4915100000002", "Bob");
        WSManager connection = MainApplication.getConnection();

        // the sync answers with Bob's profile, since his number is a member
        connection.updateContactList(Collections.singletonList(bob.number), null);
        TestServer.await(() -> {
            Realm realm = RealmDBHelper.getRealm();
            boolean known = RealmContactDBHelper.getContactByWaferId(realm, bob.userId) != null;
            realm.close();
            return known;
        });

        // kept while the app is away, and polled once it authenticates again with its stored password
        connection.disconnect();
        // isAuthenticated turns false while the socket is still closing, so wait until its
        // onDisconnected has cleared it
        TestServer.await(() -> ReflectionHelpers.getField(connection, "mWSSocket") == null);
        // Sent while the app is offline. request returns once the server answers, so the message
        // is already held by the server when reconnecting starts.
        Map<Byte, Object> sent = bob.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(),
                PARAM_USER, MainApplication.getMyUserId(), PARAM_TEXT_MSG, "hello", PARAM_THUMB_MSG, (byte) 0,
                PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
        // The packet id Bob stamped becomes the message id under which the app stores it.
        String received = (String) sent.get(PARAM_PACKET_ID);
        connection.initWSConnection(true);
        TestServer.await(connection::isAuthenticated);
        TestServer.await(() -> {
            Realm realm = RealmDBHelper.getRealm();
            Message message = RealmMessageDBHelper.getMessageById(realm, received);
            boolean stored = message != null && "hello".equals(message.realmGet$msgText());
            realm.close();
            return stored;
        });

        Message reply = MessageBuilder.create(bob.userId, "hi Bob", "false", "false", "false", "false", "false");
        Realm realm = RealmDBHelper.getRealm();
        RealmMessageDBHelper.insertMessage(realm, reply);
        realm.close();
        connection.sendMessage(reply);
        // A delivered push carries no PARAM_CODE, which tells it apart from the server's answers
        // to Bob's own requests that may share the id.
        Map<Byte, Object> push = bob.await(p -> reply.realmGet$msgId().equals(p.get(PARAM_PACKET_ID)) && p.get(PARAM_CODE) == null);
        assertEquals("hi Bob", push.get(PARAM_TEXT_MSG));
        assertEquals(MainApplication.getMyUserId(), push.get(PARAM_USER));
        // The status flips to SENT asynchronously, after the server's answer reaches the app, so
        // it is polled rather than asserted once.
        TestServer.await(() -> {
            Realm r = RealmDBHelper.getRealm();
            MessageStatus status = RealmMessageDBHelper.getMessageById(r, reply.realmGet$msgId()).getStatus();
            r.close();
            return status == MessageStatus.SENT;
        });
    }
}
