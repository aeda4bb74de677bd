package com.norlelor;

import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.server.ChatServer;
import com.talsatec.server.S3Server;

import io.realm.Realm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSManagerTest {
    private static final String PEER = "4915100000002";
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private ChatServer server;
    private final WSManager connection = WSManager.getInstance();

    static {
        System.setProperty("javax.net.ssl.trustStore", ChatServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ChatServer.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void tearDown() throws Exception {
        System.setOut(stdout);
        System.err.println("CONSOLE>> " + console);
        connection.disconnect();
        server.stop();
        RealmDBHelper.reset();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void startServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ChatServer.KEYSTORE)) {
            keyStore.load(in, ChatServer.KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, ChatServer.KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = freePort();
        server = new ChatServer(port, ssl, new S3Server(freePort(), ssl));
        server.start();
        System.setProperty("wafer.ws.url", "wss://127.0.0.1:" + port + "/c2s/ws");
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static MessageStatus statusOf(String msgId) {
        Realm realm = RealmDBHelper.getRealm();
        MessageStatus status = RealmMessageDBHelper.getMessageById(realm, msgId).getStatus();
        realm.close();
        return status;
    }

    /** Registers through the server's SMS code, as RegistrationFragment and VerifyNumberFragment do. */
    private void register() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.err;
        System.setOut(new PrintStream(console, true));
        connection.initWSConnection(true);
        // the number check is answered once the socket is open
        AtomicBoolean checked = new AtomicBoolean();
        await(() -> {
            connection.accountCheckNumber("4915100000001", response -> checked.set(true));
            return checked.get();
        });
        connection.startAccountRegistration("4915100000001", null);
        Pattern sms = Pattern.compile("your Wafer code is (\\d+)");
        await(() -> sms.matcher(console.toString()).find());
        Matcher code = sms.matcher(console.toString());
        code.find();
        connection.verifyAccount(code.group(1), null);
        await(connection::isAuthenticated);
    }

    @Test
    public void pendingMessagesAndReceiptsGoOutAfterAuthentication() throws Exception {
        startServer();
        register();
        connection.disconnect();

        // written while offline: a message to send and a message whose delivery report is owed
        Realm realm = RealmDBHelper.getRealm();
        RealmContactDBHelper.saveNonWaferContact(realm, PEER);
        Message outgoing = MessageBuilder.create(PEER, "out1", "hi", "false", "false", "false", "false", "false", null, 1000L);
        outgoing.setStatus(MessageStatus.TO_SEND);
        RealmMessageDBHelper.insertMessage(realm, outgoing);
        RealmMessageDBHelper.insertMessage(realm, MessageBuilder.create(PEER, "in1", "hello", "false", "false", "false", "false", "false", null, 2000L));
        realm.close();
        assertEquals(MessageStatus.TO_SEND, statusOf("out1"));

        connection.initWSConnection(true);
        await(() -> statusOf("out1") == MessageStatus.SENT && statusOf("in1") == MessageStatus.DELIVERY_SENT);
    }
}
