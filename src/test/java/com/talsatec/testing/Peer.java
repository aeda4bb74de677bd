/*
 * Acts as a second chat account from the test side, with its own TLS websocket to the chat server
 * and the same Bert encoding the app uses. The constructor registers, verifies with the SMS code
 * read from the server console, and sets a profile name, so every Peer is logged in once built.
 * Every decoded packet is appended to received on the websocket's thread. await polls that list
 * from the test thread and removes the first match, and request and awaitPush are built on send
 * plus await. upload goes around the socket and posts a signed multipart form over HTTPS to the S3
 * server.
 */
package com.talsatec.testing;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.talrato.bert.Bert;
import com.talrato.bert.BertDecoder;
import com.talrato.bert.BertEncoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;

/** A second account: its own socket to the test server, speaking the app's Bert packets. */
public final class Peer extends WebSocketAdapter {
    public final String number;
    public String userId;
    /**
     * Shared by the socket thread, which appends, and the test thread, which searches and removes;
     * every access locks on the list itself.
     */
    public final List<Map<Byte, Object>> received = new ArrayList<>();
    private final WebSocket socket;
    /**
     * Shared by every sender; send locks on it so two threads never encode into its buffer at
     * once.
     */
    private final BertEncoder encoder = Bert.setupEncoder().withBufferSize(65536).withEncodeStringAsBinary(true);
    private final BertDecoder decoder = Bert.setupDecoder().withDecodeAtomAsString(true).withDecodePropListsAsMap(true)
            .withMaxMapElements(100);

    {
        // For each listed key, the decoder turns binary values into Strings; values under any
        // other key stay byte arrays.
        for (int key : new int[]{10, 70, 11, 6, 5, 18, 15, 71, 40, 41, 42, 43, 44, 45, 61, 19, 7, 62, 90, 33, 31, 32, 34, 35, 37})
            decoder.addBinaryValuesAsStringForKey((byte) key);
    }

    /** Registers a new account with the SMS code, verifies (which logs in) and sets its name. */
    public Peer(String number, String name) throws Exception {
        this.number = number;
        // Must run before the socket is created, because it sets the wafer.ws.url property read on
        // the next line.
        TestServer.start();
        // The listener is added before connect, so no packet arriving right after the handshake is
        // missed.
        socket = new WebSocketFactory().createSocket(System.getProperty("wafer.ws.url")).addListener(this).connect();
        Map<Byte, Object> reg = request(ACCOUNT_REGISTER, PARAM_NUM, number);
        userId = (String) reg.get(PARAM_USER);
        // Verification must answer code 0; the password is derived from the number so each
        // account's password differs.
        assertEquals(0, ((Number) request(ACCOUNT_VERIFY, PARAM_NUM, number, PARAM_USER, userId, PARAM_NEXMO_ID,
                reg.get(PARAM_NEXMO_ID), PARAM_NEXMO_CODE, TestServer.smsCode(number), PARAM_PASS, "pass" + number)
                .get(PARAM_CODE)).intValue());
        request(ACCOUNT_PROFILE_SET, PARAM_PROFILE_NAME, name);
    }

    /** Sends a packet of the given type and key/value pairs and waits for the server's answer to it. */
    public Map<Byte, Object> request(byte type, Object... keyValues) throws Exception {
        Map<Byte, Object> packet = new LinkedHashMap<>();
        // A UUID without dashes, 32 hex characters, serves as a packet id unique enough to match
        // the answer.
        String id = UUID.randomUUID().toString().replace("-", "");
        packet.put(PARAM_TYPE, type);
        packet.put(PARAM_PACKET_ID, id);
        // Arguments alternate key and value; a key that is not a Byte fails the cast, and an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            packet.put((Byte) keyValues[i], keyValues[i + 1]);
        send(packet);
        // An answer is told from a push with the same id by the presence of PARAM_CODE.
        return await(p -> id.equals(p.get(PARAM_PACKET_ID)) && p.get(PARAM_CODE) != null);
    }

    public void send(Map<Byte, Object> packet) {
        synchronized (encoder) {
            socket.sendBinary(encoder.encodeAny(packet));
        }
    }

    /** Waits for a received packet that matches, takes it from the list and returns it. */
    public Map<Byte, Object> await(Predicate<Map<Byte, Object>> match) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        @SuppressWarnings("unchecked") Map<Byte, Object>[] found = new Map[1];
        TestServer.await(() -> {
            synchronized (received) {
                for (Map<Byte, Object> p : received)
                    if (match.test(p)) {
                        // Removing the match means each packet is returned at most once, and later
                        // awaits with a looser predicate cannot take it again.
                        received.remove(found[0] = p);
                        return true;
                    }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for a push of the given type and acknowledges it, as the app does. */
    public Map<Byte, Object> awaitPush(byte type) throws Exception {
        // A push is a packet of the wanted type without PARAM_CODE; the first one in arrival order
        // is taken.
        Map<Byte, Object> push = await(p -> ((Number) p.get(PARAM_TYPE)).byteValue() == type && p.get(PARAM_CODE) == null);
        Map<Byte, Object> ack = new LinkedHashMap<>();
        // The acknowledgement only echoes the push's packet id; no answer to it is awaited.
        ack.put(PARAM_TYPE, STREAM_ACK);
        ack.put(PARAM_PACKET_ID, push.get(PARAM_PACKET_ID));
        send(ack);
        return push;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) {
        // Runs on the websocket library's thread, so the append has to take the same lock as
        // await.
        Map<Byte, Object> packet = (Map<Byte, Object>) decoder.decodeAny(binary);
        synchronized (received) {
            received.add(packet);
        }
    }

    /** Stores data under key in the S3 replacement as the app uploads it: a multipart POST signed by the chat server. */
    public void upload(String key, byte[] data) throws Exception {
        // The chat server hands out the access key, policy and signature that the form fields
        // below need.
        Map<Byte, Object> creds = request(AMAZON_S3_GET_UPLOAD);
        String boundary = UUID.randomUUID().toString();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The file field comes last, since S3 form uploads expect the fields that describe the
        // object before the content.
        Object[] fields = {"key", key, "AWSAccessKeyId", creds.get(PARAM_S3_KEY), "acl", "private", "policy",
                creds.get(PARAM_S3_POLICY), "signature", creds.get(PARAM_S3_SIGNATURE), "file", data};
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n").getBytes());
            // byte[] values are written raw; anything else is written as its toString in the
            // platform charset.
            body.write(fields[i + 1] instanceof byte[] ? (byte[]) fields[i + 1] : fields[i + 1].toString().getBytes());
            body.write("\r\n".getBytes());
        }
        body.write(("--" + boundary + "--\r\n").getBytes());
        // HTTPS to the loopback host works only because TestServer's static block points the JVM
        // trust store at the server's keystore.
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL("https://" + System.getProperty("wafer.s3.host") + "/").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        http.getOutputStream().write(body.toByteArray());
        // 204, with no body, is the only accepted result; any other status fails the test.
        assertEquals(204, http.getResponseCode());
    }

    public void close() {
        socket.disconnect();
    }
}
