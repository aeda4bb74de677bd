/*
 * Runs one chat server and one S3 server per JVM on loopback, both using TLS from the same PKCS12
 * keystore that the JVM's trust store is pointed at. start is idempotent; on its first call it
 * routes System.out through a copy buffer so smsCode can find the codes the chat server prints. It
 * also publishes the servers' addresses as system properties. await is the shared polling loop; it
 * idles the Robolectric main looper on every pass, so work posted to the main thread can run.
 * registerApp strings these together to sign in the app's real WSManager.
 */
package com.talsatec.testing;

import android.os.Looper;

import com.norlelor.WSManager;
import com.talsatec.MainApplication;
import com.talsatec.enums.RegistrationState;
import com.talsatec.server.ChatServer;
import com.talsatec.server.S3Server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stubs/ chat and S3 servers once a JVM on free loopback ports and points the app at them. */
public final class TestServer {
    public static ChatServer chat;
    public static S3Server s3;
    /**
     * Holds every byte printed to System.out after start; access is locked on the buffer because
     * the servers print from their own threads.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static {
        System.setProperty("javax.net.ssl.trustStore", ChatServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ChatServer.KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static synchronized void start() throws Exception {
        // The first call does the setup; any later call returns at once, and synchronized keeps
        // two threads from both starting servers.
        if (chat != null)
            return;
        final PrintStream out = System.out;
        // Each byte goes both to the capture buffer and to the original stdout; autoflush is on,
        // so console output still appears.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (console) { console.write(b); }
                out.write(b);
            }
        }, true));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ChatServer.KEYSTORE)) {
            keyStore.load(in, ChatServer.KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, ChatServer.KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Supplies only key managers, which is enough for the servers to present the certificate.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port; the socket is closed again so the servers can
        // bind that number.
        int port = freePort(), httpsPort = freePort();
        s3 = new S3Server(httpsPort, ssl);
        chat = new ChatServer(port, ssl, s3);
        chat.start();
        // Peer, and any code reading these properties, must run after start; until then
        // getProperty returns null.
        System.setProperty("wafer.ws.url", "wss://127.0.0.1:" + port + "/c2s/ws");
        System.setProperty("wafer.s3.host", "127.0.0.1:" + httpsPort);
        System.setProperty("wafer.version.url", "https://127.0.0.1:" + httpsPort + "/static/version/json/android");
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The last code the server "sent by SMS" to the number. */
    public static String smsCode(String number) throws Exception {
        Pattern sms = Pattern.compile("SMS to \\+" + number + ": your Wafer code is (\\d+)");
        String[] code = new String[1];
        await(() -> {
            String text;
            synchronized (console) { text = console.toString(); }
            Matcher m = sms.matcher(text);
            // Each match overwrites the last one, so if a number got two codes, the second is
            // returned.
            while (m.find())
                code[0] = m.group(1);
            return code[0] != null;
        });
        return code[0];
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms. The condition runs on the calling thread after the main looper has
        // been idled, so callbacks posted there have run.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // Fails the test once 60000 ms have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Registers the app's account through the real WSManager (number check, SMS code, verify) and marks its profile set. */
    public static void registerApp(String number) throws Exception {
        start();
        WSManager connection = MainApplication.getConnection();
        connection.initWSConnection(true);
        AtomicBoolean checked = new AtomicBoolean();
        await(() -> {
            // Sent again on each poll until a response is not a connection error, since the
            // freshly started socket may not be connected yet.
            connection.accountCheckNumber(number, response -> checked.set(!response.isConnectionError()));
            return checked.get();
        });
        AtomicBoolean registered = new AtomicBoolean();
        // Any response counts, because the code is then read from the console rather than from the
        // response.
        connection.startAccountRegistration(number, response -> registered.set(true));
        await(registered::get);
        connection.verifyAccount(smsCode(number), null);
        await(connection::isAuthenticated);
        // Sets the registration state locally; no profile is sent to the server.
        MainApplication.getAppPreferences().setRegistrationState(RegistrationState.profileSet);
    }
}
