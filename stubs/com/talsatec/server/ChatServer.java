// Stand-in for the chat server behind wss://chat.example/c2s/ws: a WebSocket server on 127.0.0.1 speaking the app's BERT packets, all state in memory; main() also starts S3Server.
package com.talsatec.server;

import com.talrato.bert.Bert;
import com.talrato.bert.BertDecoder;
import com.talrato.bert.BertEncoder;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static com.norlelor.constants.WSResultCode.*;

/**
 * Keeps accounts, address books, presence watchers, groups and per-recipient queues. Pushes that
 * change state (52, 54 to 56, 60, 63) carry the ack flag and stay queued until acked (90); they go
 * out at once to an online recipient and again on WSPollOfflineMessages in a later session.
 * Composing, call (61, 64) and presence (53) pushes reach online users only.
 */
public class ChatServer extends WebSocketServer {

    /** The self-signed certificate for 127.0.0.1; also the trust store of runs and tests. */
    public static final String KEYSTORE = "stubs/com/talsatec/server/server.p12";
    public static final String KEYSTORE_PASSWORD = "wafer-stub";

    private static final long MUTE_DURATION = 8 * 60 * 60 * 1000L;
    private static final byte NEXMO_TRIES = 3;

    private final BertEncoder encoder = Bert.setupEncoder().withEncodeStringAsBinary(false);
    // names, status, texts and media fields stay bytes and are handed on as they came
    private final BertDecoder decoder = Bert.setupDecoder().withDecodeAtomAsString(true).withDecodePropListsAsMap(true)
            .addBinaryValuesAsStringForKey(PARAM_ROOM).addBinaryValuesAsStringForKey(PARAM_USERS)
            .addBinaryValuesAsStringForKey(PARAM_NUM).addBinaryValuesAsStringForKey(PARAM_USER)
            .addBinaryValuesAsStringForKey(PARAM_PASS).addBinaryValuesAsStringForKey(PARAM_PACKET_ID)
            .addBinaryValuesAsStringForKey(PARAM_CONTACTS).addBinaryValuesAsStringForKey(PARAM_S3_KEY)
            .addBinaryValuesAsStringForKey(PARAM_PUSH_TOKEN).addBinaryValuesAsStringForKey(PARAM_ACK_ID)
            .addBinaryValuesAsStringForKey(PARAM_NEXMO_ID).addBinaryValuesAsStringForKey(PARAM_NEXMO_CODE);

    private final S3Server s3;
    private final SecureRandom random = new SecureRandom();
    private final CountDownLatch started = new CountDownLatch(1);

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byNumber = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, WebSocket> online = new HashMap<>();
    /** Recipient (user id, or number of a non-member) to packet id to push. */
    private final Map<String, LinkedHashMap<String, Map<Byte, Object>>> queues = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    /** Link id to what it opens: a shared message, or the room or number a non-member is asked to. */
    private final Map<String, Object> links = new HashMap<>();

    private static class Account {
        final String id, number;
        String pass, token;
        Object name, status;
        long avatarTs, lastSeen = -1;
        final Set<String> book = new HashSet<>();
        final Set<String> watchers = new HashSet<>();

        Account(String id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    private static class Group {
        final String id;
        Object name;
        long avatarTs = -1;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, Long> mutedTill = new HashMap<>();

        Group(String id) {
            this.id = id;
        }
    }

    private static class Registration {
        final String number, userId, code;
        int tries = NEXMO_TRIES;

        Registration(String number, String userId, String code) {
            this.number = number;
            this.userId = userId;
            this.code = code;
        }
    }

    private static class Session {
        String user;
        final Set<String> sent = new HashSet<>();
    }

    public ChatServer(int port, SSLContext sslContext, S3Server s3) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.s3 = s3;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    /**
     * Starts the chat server and the S3 replacement: args are the chat port and the HTTPS port.
     */
    public static void main(String[] args) throws Exception {
        int chatPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8444;
        SSLContext sslContext = sslContext();
        ChatServer server = new ChatServer(chatPort, sslContext, new S3Server(httpsPort, sslContext));
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Chat server did not start on port " + chatPort);
        }
        System.out.println("Chat server on wss://127.0.0.1:" + chatPort + "/c2s/ws, S3 and version document on https://127.0.0.1:" + httpsPort);
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void onStart() {
        started.countDown();
        // The selector can drop a write demand made while it flushes the same connection, which
        // leaves an answer queued until the next ping; ask again for whatever is still queued.
        Thread flusher = new Thread(() -> {
            while (true) {
                for (WebSocket conn : getConnections()) {
                    if (conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ChatServer-flusher");
        flusher.setDaemon(true);
        flusher.start();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session != null && session.user != null && online.get(session.user) == conn) {
            online.remove(session.user);
            Account account = accounts.get(session.user);
            if (account != null) {
                account.lastSeen = System.currentTimeMillis();
                pushPresence(account);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("ChatServer: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // the app speaks binary frames only
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        Map<Byte, Object> in;
        try {
            in = (Map<Byte, Object>) decoder.decodeAny(data);
        } catch (RuntimeException e) {
            System.err.println("ChatServer: dropped a malformed packet: " + e);
            return;
        }
        byte type = (byte) num(in, PARAM_TYPE, ERROR);
        long now = System.currentTimeMillis();
        Map<Byte, Object> out = packet(type, str(in, PARAM_PACKET_ID));
        out.put(PARAM_TIMESTAMP, now);
        byte code;
        try {
            code = handle(conn, conn.getAttachment(), type, in, out, now);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = UNKNOWN_ERROR;
        }
        if (type != STREAM_ACK) {
            out.put(PARAM_CODE, code);
            send(conn, out);
        }
    }

    private byte handle(WebSocket conn, Session session, byte type, Map<Byte, Object> in, Map<Byte, Object> out, long now) {
        switch (type) {
            case ACCOUNT_CHECK:
                return byNumber.containsKey(str(in, PARAM_NUM)) ? ERROR_ALREADY_TAKEN : ERROR_USER_NOT_EXIST;
            case ACCOUNT_REGISTER:
                return register(str(in, PARAM_NUM), out);
            case ACCOUNT_VERIFY:
                return verify(conn, session, in);
            case ACCOUNT_AUTHENTICATE:
                Account account = accounts.get(str(in, PARAM_USER));
                if (account == null || account.pass == null || !account.pass.equals(str(in, PARAM_PASS))) {
                    return ERROR_USER_PASS_INVALID;
                }
                login(conn, session, account);
                return SUCCESS;
            default:
                break;
        }
        Account me = session.user == null ? null : accounts.get(session.user);
        if (me == null) {
            return ERROR_BAD_REQUEST;
        }
        Group group = groups.get(str(in, PARAM_ROOM));
        boolean member = group != null && group.members.contains(me.id);
        switch (type) {
            case ACCOUNT_PROFILE_SET:
                me.name = in.get(PARAM_PROFILE_NAME);
                me.status = in.get(PARAM_PROFILE_STATUS);
                if (num(in, PARAM_AVATAR_UPDATE, 0) == 1) {
                    me.avatarTs = now;
                }
                pushProfile(me, me.avatarTs, now);
                return SUCCESS;
            case ACCOUNT_PROFILE_GET:
                Account other = accounts.get(str(in, PARAM_USER));
                if (other == null) {
                    return ERROR_USER_NOT_EXIST;
                }
                profile(out, other, other.avatarTs);
                return SUCCESS;
            case ACCOUNT_DELETE:
                deleteAccount(me, now);
                session.user = null;
                return SUCCESS;
            case NOTIFICATION_REGISTER:
                me.token = str(in, PARAM_PUSH_TOKEN);
                return SUCCESS;
            case CONTACTS_ADD:
                // the first sync sends the whole address book, later ones only new numbers
                if (num(in, PARAM_NEW_CONTACTS, 0) == 1) {
                    me.book.clear();
                }
                for (String number : strings(in, PARAM_CONTACTS)) {
                    me.book.add(number);
                    Account contact = byNumber.get(number);
                    if (contact != null && contact != me) {
                        queue(me.id, profile(push(PUSH_CONTACT_PROFILE, contact.id, now), contact, contact.avatarTs));
                    }
                }
                return SUCCESS;
            case CONTACT_PRESENCE:
                Account watched = accounts.get(str(in, PARAM_USER));
                if (watched == null) {
                    return ERROR_USER_NOT_EXIST;
                }
                if (num(in, PARAM_SUBSCRIBE, 0) == 1) {
                    watched.watchers.add(me.id);
                    send(conn, presence(watched));
                } else {
                    watched.watchers.remove(me.id);
                }
                return SUCCESS;
            case MSG_PRIV_DATA:
                String recipient = recipient(str(in, PARAM_USER));
                if (recipient == null) {
                    return ERROR_USER_NOT_EXIST;
                }
                queue(recipient, relay(in, me, now));
                return SUCCESS;
            case MSG_ROOM_DATA:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                Map<Byte, Object> roomMessage = relay(in, me, now);
                for (String id : group.members) {
                    if (!id.equals(me.id)) {
                        queue(recipient(id), roomMessage);
                    }
                }
                return SUCCESS;
            case MSG_PRIV_NOTI:
                WebSocket target = online.get(recipient(str(in, PARAM_USER)));
                if (target == null) {
                    return OFFLINE;
                }
                Map<Byte, Object> notification = new LinkedHashMap<>(in);
                notification.put(PARAM_USER, me.id);
                send(target, notification);
                return SUCCESS;
            case MSG_ROOM_NOTI:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                Map<Byte, Object> roomNotification = new LinkedHashMap<>(in);
                roomNotification.put(PARAM_USER, me.id);
                for (String id : group.members) {
                    if (!id.equals(me.id)) {
                        send(online.get(recipient(id)), roomNotification);
                    }
                }
                return SUCCESS;
            case MSG_POLL_OFFLINE:
                return poll(conn, session, (int) num(in, PARAM_COUNT, 20));
            case STREAM_ACK:
                LinkedHashMap<String, Map<Byte, Object>> queue = queues.get(me.id);
                if (queue != null) {
                    queue.remove(str(in, PARAM_PACKET_ID));
                }
                return SUCCESS;
            case MSG_SHARE:
                Map<Byte, Object> shared = new LinkedHashMap<>(in);
                shared.put(PARAM_USER, me.id);
                return link(out, shared);
            case MSG_NON_WAFER:
                String room = str(in, PARAM_ROOM);
                return link(out, room != null ? room : str(in, PARAM_NUM));
            case CALL_NON_WAFER:
                return link(out, str(in, PARAM_NUM));
            case AMAZON_S3_GET_UPLOAD:
                String policy = s3.policy(now);
                out.put(PARAM_S3_POLICY, policy);
                out.put(PARAM_S3_SIGNATURE, s3.sign(policy));
                out.put(PARAM_S3_BUCKET, S3Server.BUCKET);
                out.put(PARAM_S3_KEY, S3Server.ACCESS_KEY);
                return SUCCESS;
            case AMAZON_S3_GET_DOWNLOAD:
                out.put(PARAM_S3_URL, s3.signedUrl(str(in, PARAM_S3_KEY), now));
                return SUCCESS;
            case GROUP_CREATE:
                String groupId = str(in, PARAM_ROOM);
                if (groupId == null || group != null) {
                    return ERROR_ALREADY_TAKEN;
                }
                group = new Group(groupId);
                group.name = in.get(PARAM_ROOM_NAME);
                group.avatarTs = num(in, PARAM_AVATAR_UPDATE, 0) == 1 ? now : -1;
                group.members.add(me.id);
                group.members.addAll(strings(in, PARAM_USERS));
                groups.put(groupId, group);
                pushGroup(group, members(group), me.id, now);
                return SUCCESS;
            case GROUP_ADD_MEMBERS:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                group.members.addAll(strings(in, PARAM_USERS));
                pushGroup(group, members(group), me.id, now);
                return SUCCESS;
            case GROUP_REMOVE_MEMBER:
                String removed = str(in, PARAM_USER);
                if (!member || (removed != null && !group.members.contains(removed))) {
                    return ERROR_USER_NOT_EXIST;
                }
                leave(group, me.id, removed, now);
                return SUCCESS;
            case GROUP_UPDATE:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                group.name = in.get(PARAM_ROOM_NAME);
                if (num(in, PARAM_AVATAR_UPDATE, 0) == 1) {
                    group.avatarTs = now;
                }
                pushGroup(group, null, me.id, now);
                return SUCCESS;
            case GROUP_MUTE:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                Long till = group.mutedTill.get(me.id);
                if (till != null && till > now) {
                    return ERROR_ALREADY_TAKEN;
                }
                group.mutedTill.put(me.id, now + MUTE_DURATION);
                // the app reads the mute's length here
                out.put(PARAM_TIMESTAMP, MUTE_DURATION);
                return SUCCESS;
            case GROUP_FETCH:
                if (!member) {
                    return ERROR_USER_NOT_EXIST;
                }
                out.put(PARAM_USERS, members(group));
                put(out, PARAM_ROOM_NAME, group.name);
                out.put(PARAM_AVATAR_UPDATE, group.avatarTs);
                return SUCCESS;
            case GROUP_FETCH_ALL:
                List<String> rooms = new ArrayList<>();
                for (Group g : groups.values()) {
                    if (g.members.contains(me.id)) {
                        rooms.add(g.id);
                    }
                }
                out.put(PARAM_ROOMS, rooms);
                return SUCCESS;
            default:
                return ERROR_BAD_REQUEST;
        }
    }

    /**
     * A number that has an account keeps its user id; the code goes out by "SMS", printed here.
     */
    private byte register(String number, Map<Byte, Object> out) {
        if (number == null || !number.matches("\\d{6,15}")) {
            return ERROR_INVALID_NUMBER;
        }
        Account existing = byNumber.get(number);
        Registration registration = new Registration(number, existing != null ? existing.id : newId(),
                String.format("%04d", random.nextInt(10000)));
        String nexmoId = newId();
        registrations.put(nexmoId, registration);
        System.out.println("SMS to +" + number + ": your Wafer code is " + registration.code);
        out.put(PARAM_NEXMO_ID, nexmoId);
        out.put(PARAM_USER, registration.userId);
        out.put(PARAM_NEXMO_TRIES, NEXMO_TRIES);
        return SUCCESS;
    }

    /**
     * A new account takes over what was kept for its number as a non-member.
     */
    private byte verify(WebSocket conn, Session session, Map<Byte, Object> in) {
        String nexmoId = str(in, PARAM_NEXMO_ID);
        Registration registration = registrations.get(nexmoId);
        if (registration == null || !registration.userId.equals(str(in, PARAM_USER))
                || !registration.number.equals(str(in, PARAM_NUM)) || str(in, PARAM_PASS) == null) {
            return ERROR_BAD_REQUEST;
        }
        if (registration.tries <= 0) {
            return LIMIT_EXCEEDED;
        }
        if (!registration.code.equals(str(in, PARAM_NEXMO_CODE))) {
            registration.tries--;
            return ERROR_TOKEN_NOT_MATCH;
        }
        registrations.remove(nexmoId);
        Account account = accounts.get(registration.userId);
        if (account == null) {
            account = new Account(registration.userId, registration.number);
            accounts.put(account.id, account);
            byNumber.put(account.number, account);
            LinkedHashMap<String, Map<Byte, Object>> kept = queues.remove(account.number);
            if (kept != null) {
                queues.computeIfAbsent(account.id, k -> new LinkedHashMap<>()).putAll(kept);
            }
        }
        account.pass = str(in, PARAM_PASS);
        login(conn, session, account);
        return SUCCESS;
    }

    private void login(WebSocket conn, Session session, Account account) {
        session.user = account.id;
        session.sent.clear();
        WebSocket previous = online.put(account.id, conn);
        if (previous != null && previous != conn) {
            previous.close();
        }
        pushPresence(account);
    }

    /**
     * Contacts learn of the deletion through a profile push with avatar -2; groups see the user
     * leave.
     */
    private void deleteAccount(Account me, long now) {
        for (Group group : new ArrayList<>(groups.values())) {
            if (group.members.contains(me.id)) {
                leave(group, me.id, null, now);
            }
        }
        pushProfile(me, -2, now);
        accounts.remove(me.id);
        byNumber.remove(me.number);
        queues.remove(me.id);
        online.remove(me.id);
    }

    /**
     * removed is null when the member leaves on their own.
     */
    private void leave(Group group, String by, String removed, long now) {
        Map<Byte, Object> push = push(PUSH_ROOM_LEAVE, by, now);
        push.put(PARAM_ROOM, group.id);
        if (removed != null) {
            push.put(PARAM_USERS, List.of(removed));
        }
        for (String id : group.members) {
            if (!id.equals(by)) {
                queue(recipient(id), push);
            }
        }
        group.members.remove(removed != null ? removed : by);
        if (group.members.isEmpty()) {
            groups.remove(group.id);
        }
    }

    /**
     * Sends 54 with the member list, or 56 (name and avatar) when members is null.
     */
    private void pushGroup(Group group, List<String> members, String by, long now) {
        Map<Byte, Object> push = push(members != null ? PUSH_ROOM_ADD : PUSH_ROOM_UPDATE, by, now);
        push.put(PARAM_ROOM, group.id);
        put(push, PARAM_ROOM_NAME, group.name);
        push.put(PARAM_AVATAR_UPDATE, group.avatarTs);
        put(push, PARAM_USERS, members);
        for (String id : group.members) {
            if (!id.equals(by)) {
                queue(recipient(id), push);
            }
        }
    }

    private void pushProfile(Account account, long avatarTs, long now) {
        for (Account other : accounts.values()) {
            if (other != account && other.book.contains(account.number)) {
                queue(other.id, profile(push(PUSH_CONTACT_PROFILE, account.id, now), account, avatarTs));
            }
        }
    }

    private Map<Byte, Object> profile(Map<Byte, Object> out, Account account, long avatarTs) {
        out.put(PARAM_USER, account.id);
        out.put(PARAM_NUM, account.number);
        put(out, PARAM_PROFILE_NAME, account.name);
        put(out, PARAM_PROFILE_STATUS, account.status);
        out.put(PARAM_AVATAR_UPDATE, avatarTs);
        return out;
    }

    /**
     * 0 is online, else the time last seen, -1 when never seen.
     */
    private Map<Byte, Object> presence(Account account) {
        Map<Byte, Object> push = packet(PUSH_CONTACT_PRESENCE, newId());
        push.put(PARAM_USER, account.id);
        push.put(PARAM_PRESENCE, online.containsKey(account.id) ? 0L : account.lastSeen);
        return push;
    }

    private void pushPresence(Account account) {
        Map<Byte, Object> push = presence(account);
        for (String watcher : account.watchers) {
            send(online.get(watcher), push);
        }
    }

    /**
     * The request as the recipient gets it: from the sender, stamped, to be acked.
     */
    private Map<Byte, Object> relay(Map<Byte, Object> in, Account from, long now) {
        Map<Byte, Object> push = new LinkedHashMap<>(in);
        push.put(PARAM_USER, from.id);
        push.put(PARAM_TIMESTAMP, now);
        push.put(PARAM_ACK, (byte) 1);
        return push;
    }

    private Map<Byte, Object> push(byte type, String by, long now) {
        Map<Byte, Object> push = packet(type, newId());
        push.put(PARAM_USER, by);
        push.put(PARAM_TIMESTAMP, now);
        push.put(PARAM_ACK, (byte) 1);
        return push;
    }

    private void queue(String recipient, Map<Byte, Object> push) {
        if (recipient == null) {
            return;
        }
        String id = str(push, PARAM_PACKET_ID);
        queues.computeIfAbsent(recipient, k -> new LinkedHashMap<>()).put(id, push);
        WebSocket conn = online.get(recipient);
        if (conn != null) {
            send(conn, push);
            ((Session) conn.getAttachment()).sent.add(id);
        }
    }

    /**
     * Sends up to count kept pushes not yet sent in this session.
     */
    private byte poll(WebSocket conn, Session session, int count) {
        LinkedHashMap<String, Map<Byte, Object>> queue = queues.get(session.user);
        if (queue != null) {
            for (Map.Entry<String, Map<Byte, Object>> entry : queue.entrySet()) {
                if (session.sent.contains(entry.getKey())) {
                    continue;
                }
                if (count-- == 0) {
                    return HAS_MORE_OFFLINE_MSGS;
                }
                send(conn, entry.getValue());
                session.sent.add(entry.getKey());
            }
        }
        return SUCCESS;
    }

    /**
     * A user id, the id of a member with that number, a non-member's number, or null when unknown.
     */
    private String recipient(String to) {
        if (to == null || accounts.containsKey(to)) {
            return to;
        }
        Account account = byNumber.get(to);
        return account != null ? account.id : to.matches("\\d+") ? to : null;
    }

    private byte link(Map<Byte, Object> out, Object target) {
        if (target == null) {
            return ERROR_BAD_REQUEST;
        }
        String id = newId();
        links.put(id, target);
        out.put(PARAM_HTTP_RESOURCE_URL, id);
        return SUCCESS;
    }

    private void send(WebSocket conn, Map<Byte, Object> packet) {
        if (conn != null && conn.isOpen()) {
            conn.send(encoder.encodeAny(packet));
        }
    }

    private static Map<Byte, Object> packet(byte type, String id) {
        Map<Byte, Object> packet = new LinkedHashMap<>();
        packet.put(PARAM_TYPE, type);
        put(packet, PARAM_PACKET_ID, id);
        return packet;
    }

    private static List<String> members(Group group) {
        return new ArrayList<>(group.members);
    }

    private static void put(Map<Byte, Object> map, byte key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String str(Map<Byte, Object> map, byte key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    private static long num(Map<Byte, Object> map, byte key, long defVal) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defVal;
    }

    private static List<String> strings(Map<Byte, Object> map, byte key) {
        List<String> strings = new ArrayList<>();
        if (map.get(key) instanceof List) {
            for (Object value : (List<?>) map.get(key)) {
                if (value instanceof String) {
                    strings.add((String) value);
                }
            }
        }
        return strings;
    }
}
