/*
 * Robolectric tests of the application-wide socket manager against TestServer. The first test goes
 * offline, stores an outgoing message marked TO_SEND and an incoming one, then reconnects and
 * waits until both reach their sent states. The second test checks that a replaced socket
 * finishing its close afterwards does not disturb the newer socket or its session. Both tests
 * share MainApplication's connection and the Realm database, which tearDown releases after each
 * test.
 */
package com.norlelor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFrame;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WSManagerTest {
    /**
     * Number used as the contact for both stored messages in the first test.
     */
    private static final String PEER = "4915100000002";

    /**
     * Runs after every test so that no open socket or database state carries into the next test
     * method.
     */
    @After
    public void tearDown() {
        MainApplication.getConnection().disconnect();
        RealmDBHelper.reset();
    }

    /**
     * Opens and closes its own Realm on each call, because it is polled repeatedly from
     * TestServer.await lambdas.
     */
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
        // offline, so that the app's own sends after authentication open no new session meanwhile
        ConnectivityManager connectivity = MainApplication.getInstance().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the connectivity manager report no connection, while the
        // real network info is kept in network for later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connection.disconnect();
        // Blocks until the session is gone, so the two inserts below happen while nothing can send
        // them.
        TestServer.await(() -> !connection.isAuthenticated());

        // written while offline: a message to send and a message whose delivery report is owed
        Realm realm = RealmDBHelper.getRealm();
        RealmContactDBHelper.saveNonWaferContact(realm, PEER);
        // Message id "out1" with timestamp 1000; its status is set to TO_SEND explicitly instead
        // of keeping the builder's default.
        Message outgoing = MessageBuilder.create(PEER, "out1", "hi", "false", "false", "false", "false", "false", null, 1000L);
        outgoing.setStatus(MessageStatus.TO_SEND);
        RealmMessageDBHelper.insertMessage(realm, outgoing);
        // Message id "in1" with timestamp 2000 keeps the builder's status; the test expects it to
        // end as DELIVERY_SENT.
        RealmMessageDBHelper.insertMessage(realm, MessageBuilder.create(PEER, "in1", "hello", "false", "false", "false", "false", "false", null, 2000L));
        realm.close();

        // The network must be restored before initWSConnection, or the new session would be opened
        // while the app still reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        connection.initWSConnection(true);
        // Both conditions are checked in one poll, so the test passes only once out1 is SENT and
        // in1 is DELIVERY_SENT.
        TestServer.await(() -> statusOf("out1") == MessageStatus.SENT && statusOf("in1") == MessageStatus.DELIVERY_SENT);
    }

    @Test
    public void oldSocketClosingAfterANewOneOpenedLeavesTheNewSession() throws Exception {
        TestServer.registerApp("4915100000003");
        WSManager connection = MainApplication.getConnection();
        // Reads the private socket field by reflection to keep a reference to the socket in use
        // before the disconnect.
        WebSocket old = ReflectionHelpers.getField(connection, "mWSSocket");
        // added after the manager, so this runs once the manager's onDisconnected has returned
        CountDownLatch closed = new CountDownLatch(1);
        old.addListener(new WebSocketAdapter() {
            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                       WebSocketFrame clientCloseFrame, boolean closedByServer) {
                // Releasing the latch lets the wait below continue once the old socket's close
                // callbacks have run.
                closed.countDown();
            }
        });
        connection.disconnect();
        // a send right after opens a new socket while the old one is still closing
        connection.initWSConnection(true);
        WebSocket current = ReflectionHelpers.getField(connection, "mWSSocket");
        // Proves that initWSConnection created a new socket instead of reusing the one that is
        // still closing.
        assertNotSame(old, current);
        // Waits at most 30 seconds for the old socket to finish closing.
        assertTrue(closed.await(30, TimeUnit.SECONDS));
        // After the old socket's onDisconnected has run, the field must still hold the new socket.
        assertSame(current, ReflectionHelpers.getField(connection, "mWSSocket"));
        TestServer.await(connection::isAuthenticated);
    }
}
