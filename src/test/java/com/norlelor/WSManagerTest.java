package com.norlelor;

import com.talsatec.MainApplication;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.testing.TestServer;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WSManagerTest {
    private static final String PEER = "4915100000002";

    @After
    public void tearDown() {
        MainApplication.getConnection().disconnect();
        RealmDBHelper.reset();
    }

    private static MessageStatus statusOf(String msgId) {
        Realm realm = RealmDBHelper.getRealm();
        MessageStatus status = RealmMessageDBHelper.getMessageById(realm, msgId).getStatus();
        realm.close();
        return status;
    }

    @Test
    public void pendingMessagesAndReceiptsGoOutAfterAuthentication() throws Exception {
        TestServer.registerApp("4915100000001");
        WSManager connection = MainApplication.getConnection();
        connection.disconnect();
        TestServer.await(() -> !connection.isAuthenticated());

        // written while offline: a message to send and a message whose delivery report is owed
        Realm realm = RealmDBHelper.getRealm();
        RealmContactDBHelper.saveNonWaferContact(realm, PEER);
        Message outgoing = MessageBuilder.create(PEER, "out1", "hi", "false", "false", "false", "false", "false", null, 1000L);
        outgoing.setStatus(MessageStatus.TO_SEND);
        RealmMessageDBHelper.insertMessage(realm, outgoing);
        RealmMessageDBHelper.insertMessage(realm, MessageBuilder.create(PEER, "in1", "hello", "false", "false", "false", "false", "false", null, 2000L));
        realm.close();

        connection.initWSConnection(true);
        TestServer.await(() -> statusOf("out1") == MessageStatus.SENT && statusOf("in1") == MessageStatus.DELIVERY_SENT);
    }
}
