/*
 * Keeps a single WebSocket session to a chat server: outgoing packets are BERT-encoded into binary
 * frames, and incoming frames are decoded into maps and turned back into WSPacket objects. The
 * public request methods build a packet and pass it to sendPacket, which stores it in requestQueue
 * under its id so that onBinaryMessage can hand the reply to that same packet. Frames that match
 * no stored packet are handled as pushes, chosen by their type. onConnected authenticates verified
 * installs, and onAuthenticated(String) resets session state and queues background work that
 * resends pending messages and receipts. onDisconnected clears the session and reconnects unless
 * disconnect() set loggedOut.
 */
package com.norlelor;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.velvaTra.amazonS3.AmazonS3;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketExtension;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.talrato.bert.Bert;
import com.talrato.bert.BertDecoder;
import com.talrato.bert.BertEncoder;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.RegistrationState;
import com.talsatec.enums.WSMessageType;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.listeners.WSConnectionListener;
import com.norlelor.packets.DefaultWSPacket;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.account.WSAccountAuthenticate;
import com.norlelor.packets.account.WSAccountCheckNumber;
import com.norlelor.packets.account.WSAccountRegister;
import com.norlelor.packets.account.WSAccountVerify;
import com.norlelor.packets.account.WSDeleteAccount;
import com.norlelor.packets.account.WSPollOfflineMessages;
import com.norlelor.packets.account.WSSetProfile;
import com.norlelor.packets.amazons3.WSRequestS3Credentials;
import com.norlelor.packets.amazons3.WSRequestSignedUrl;
import com.norlelor.packets.chat.WSPrivMessage;
import com.norlelor.packets.chat.WSRoomMessage;
import com.norlelor.packets.chat.WSShareMessage;
import com.norlelor.packets.contacts.WSContactFetchProfile;
import com.norlelor.packets.contacts.WSPresenceSubscription;
import com.norlelor.packets.contacts.WSSyncContacts;
import com.norlelor.packets.group.push.WSPushGroupMember;
import com.norlelor.packets.group.push.WSPushLeaveGroup;
import com.norlelor.packets.group.push.WSPushUpdateGroup;
import com.norlelor.packets.group.request.WSAddGroupMembers;
import com.norlelor.packets.group.request.WSCreateGroup;
import com.norlelor.packets.group.request.WSFetchAllGroups;
import com.norlelor.packets.group.request.WSFetchGroupInfo;
import com.norlelor.packets.group.request.WSRemoveGroupMember;
import com.norlelor.packets.group.request.WsMuteGroup;
import com.norlelor.packets.group.request.WsUpdateGroupProfile;
import com.norlelor.packets.nonwafer.WSNonWaferCallUrl;
import com.norlelor.packets.nonwafer.WSNonWaferMessageUrl;
import com.norlelor.packets.notification.WSNotificationSettings;
import com.norlelor.packets.notification.WSPrivNotification;
import com.norlelor.packets.notification.WSRoomNotification;
import com.norlelor.packets.push.WSPushContactPresence;
import com.norlelor.packets.push.WSPushContactProfile;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.talsatec.utils.Logger.debug;
import static com.norlelor.packets.WSPacket.getResponseField;

/**
 * Registered as the listener on every socket that initWSConnection creates, so all socket
 * callbacks for every connection reach the one shared instance.
 */
public class WSManager extends WebSocketAdapter {
    private static final String TAG = "WSManager";

    /**
     * Passed to setPingInterval. Since onPongFrame clears profilesFetching, a duplicate profile
     * fetch is suppressed for at most about one 16-second ping cycle.
     */
    private static final long PING_INTERVAL = 16 * 1000L;
    /**
     * 10,000 ms, used both as the factory's connection timeout and as the timeout given to
     * createSocket.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * Buffer size, in bytes, of the shared encoder that sendPacket(WebSocket, WSPacket) uses for
     * every outgoing frame.
     */
    private static final int bufferSize = 65536;

    /**
     * Set by pollForOfflineMsg before the poll is sent, whether or not the send succeeds, and
     * cleared only by markOfflinePulled.
     */
    private boolean offlineMessagePolling = false;

    /**
     * Set by disconnect(). While it is true, initWSConnection(false) does nothing and
     * onDisconnected broadcasts a presence update instead of reconnecting. initWSConnection(true)
     * clears it again.
     */
    private boolean loggedOut = false;

    /**
     * Null until onAuthenticated(String) stores it, and reset to null in onDisconnected.
     * isAuthenticated and the push handling in onBinaryMessage both depend on it being set.
     */
    private String myUserId; // my user Id which we receive from response to authentication

    /**
     * Ids of users and groups whose profile or group-info fetch has been sent. Entries are never
     * removed one at a time: the whole set is cleared on each pong, on authentication and on
     * disconnect.
     */
    private Set<String> profilesFetching = new LinkedHashSet<>();

    /**
     * Packets waiting for a reply, keyed by packet id. It is only touched under the instance lock,
     * and it is emptied by disconnect() and onDisconnected, so replies that arrive after that are
     * treated as unmatched frames.
     */
    private Map<String, WSPacket> requestQueue = new HashMap<>();
    /**
     * Last composing type sent for each contact or group id; shouldSendComposingStatus compares
     * against it to skip repeats.
     */
    private Map<String, WSNotificationType> composingStatus = new HashMap<>();
    /**
     * Presence text for each user id. It is passed to WSPushContactPresence for incoming type 53
     * pushes and read when deciding whether to send composing notifications.
     */
    private Map<String, String> presenceMap = new HashMap<>();

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static WSManager wsManager;
    /**
     * Current socket. onConnected replaces it, and onDisconnected sets it to null, but only when
     * the socket that closed is this one.
     */
    private WebSocket mWSSocket;

    /**
     * Told about authentication in onAuthenticated(String) when it is set.
     */
    private WSConnectionListener connectionListener;

    private final AmazonS3 amazonS3 = AmazonS3.getInstance();

    /**
     * Encodes the LinkedHashMap<Byte, Object> returned by getRequest into frame bytes. It is
     * shared state, so it is used only inside the synchronized sendPacket(WebSocket, WSPacket).
     */
    private BertEncoder bertEncoder = Bert.setupEncoder().
            withBufferSize(bufferSize).
            withEncodeStringAsBinary(true).
            withEncodeMapAsPropList(false).
            withEncodeMapKeysAsAtom(false).
            withEncodeMapKeysAsString(false);

    /**
     * Values stored under each listed key are decoded as strings instead of raw binary, and any
     * decoded map is limited to 100 elements.
     */
    private BertDecoder bertDecoder = Bert.setupDecoder().
            withDecodeAtomAsString(true).
            withDecodePropListsAsMap(true).
            withDecodeMapKeysAsString(false).
            withMaxMapElements(100).
            addBinaryValuesAsStringForKey((byte) 10).
            addBinaryValuesAsStringForKey((byte) 70).
            addBinaryValuesAsStringForKey((byte) 11).
            addBinaryValuesAsStringForKey((byte) 6).
            addBinaryValuesAsStringForKey((byte) 5).
            addBinaryValuesAsStringForKey((byte) 18).
            addBinaryValuesAsStringForKey((byte) 15).
            addBinaryValuesAsStringForKey((byte) 71).
            addBinaryValuesAsStringForKey((byte) 40).
            addBinaryValuesAsStringForKey((byte) 41).
            addBinaryValuesAsStringForKey((byte) 42).
            addBinaryValuesAsStringForKey((byte) 43).
            addBinaryValuesAsStringForKey((byte) 44).
            addBinaryValuesAsStringForKey((byte) 45).
            addBinaryValuesAsStringForKey((byte) 61).
            addBinaryValuesAsStringForKey((byte) 19).
            addBinaryValuesAsStringForKey((byte) 7).
            addBinaryValuesAsStringForKey((byte) 6).
            addBinaryValuesAsStringForKey((byte) 62).
            addBinaryValuesAsStringForKey((byte) 90);

    /**
     * Private so that getInstance is the only way to get a manager.
     */
    private WSManager() {
        //to prevent instantiation
    }

    /**
     * Synchronized so that two threads calling this for the first time still end up sharing one
     * instance.
     */
    public synchronized static WSManager getInstance() {
        if (wsManager == null) {
            wsManager = new WSManager();
        }
        return wsManager;
    }

    /**
     * Holds a single listener; each call replaces the previous one.
     */
    public void setWSListener(WSConnectionListener listener) {
        connectionListener = listener;
    }

    /* AccountCheckNumber */

    public void accountCheckNumber(String countryAndIsoCode,
                                   OnWSResponseListener onWSResponseListener) {
        WSPacket pkt = new WSAccountCheckNumber(countryAndIsoCode, onWSResponseListener);
        // The result of sendPacket is discarded, so the caller learns of failure only through the
        // listener, if the packet reports one.
        sendPacket(pkt);
    }

    /* Register */

    public void startAccountRegistration(String code, OnWSResponseListener onWSResponseListener) {
        WSPacket pkt = new WSAccountRegister(code, onWSResponseListener);
        sendPacket(pkt);
    }

    /* AccountVerify */

    public boolean verifyAccount(String code, OnWSResponseListener onWSResponseListener) {
        WSPacket pkt = new WSAccountVerify(code, onWSResponseListener);
        // Methods that return a boolean pass on sendPacket's result: true only when the socket was
        // open and the frame was handed to it, and false when offline or not yet open.
        return sendPacket(pkt);
    }

    /* Set Profile */

    public boolean setProfile(String name, boolean hasPicture,
                              OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSSetProfile(name, hasPicture, onWSResponseListener);
        return sendPacket(wsPacket);
    }

    public boolean updateGroupProfile(boolean hasPicture, String roomId,
                                      String groupName, OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WsUpdateGroupProfile(hasPicture, roomId,
                groupName, onWSResponseListener);
        return sendPacket(wsPacket);
    }

    /* Remove group member */

    public void removeGroupMember(String roomId, @Nullable String userId,
                                  OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSRemoveGroupMember(roomId, userId, onWSResponseListener);
        // userId may be null; it is passed to the packet unchanged.
        sendPacket(wsPacket);
    }


     /* Create Room */

    public boolean createGroup(boolean hasPicture, String groupId,
                               String groupName, List<String> groupMembers,
                               OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSCreateGroup(hasPicture, groupId, groupName, groupMembers,
                onWSResponseListener);
        return sendPacket(wsPacket);
    }

    /* add new members */

    public void addNewGroupMembers(String roomId, List<String> list,
                                   OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSAddGroupMembers(roomId, list, onWSResponseListener);
        sendPacket(wsPacket);
    }

    /* mute group*/

    public void muteGroup(String roomId, OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WsMuteGroup(roomId, onWSResponseListener);
        sendPacket(wsPacket);
    }

    /* Non Wafer Call Url */

    public boolean nonWaferCallUrl(String recipientNumber,
                                   OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSNonWaferCallUrl(recipientNumber, onWSResponseListener);
        return sendPacket(wsPacket);
    }

    /* Non Wafer Message Url */

    public boolean nonWaferMessageUrl(String room, String recipientNumber,
                                      OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSNonWaferMessageUrl(room, recipientNumber, onWSResponseListener);
        return sendPacket(wsPacket);
    }

    /* Notification Settings */

    public void registerToken(String token, OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSNotificationSettings(token, onWSResponseListener);
        // Sent from a background task, so the calling thread never waits on the socket and no send
        // result is returned.
        sendPacketAsync(wsPacket);
    }

    /* Request S3 Credentials */

    public void getS3UploadParams(OnWSResponseListener onWSResponseListener) {
        WSPacket packet = new WSRequestS3Credentials(onWSResponseListener);
        sendPacketAsync(packet);
    }

    /* Poll Offline Messages */

    public void pollForOfflineMsg() {
        // Marked before sending, so isOfflineMessagePolling reports true even if the send then
        // fails.
        offlineMessagePolling = true;
        WSPacket wsPacket = new WSPollOfflineMessages();
        sendPacketAsync(wsPacket);
    }

    /* Sync Contacts */

    public boolean updateContactList(List<String> idList, OnWSResponseListener onWSResponseListener) {
        WSPacket wsPacket = new WSSyncContacts(idList, onWSResponseListener);
        return sendPacket(wsPacket);
    }

    /* Get Aws Resource Url */

    public boolean getAWSResourceUrl(String fileId, OnWSResponseListener onWSResponseListener) {
        WSRequestSignedUrl packet = new WSRequestSignedUrl(fileId, onWSResponseListener);
        return sendPacket(packet);
    }

    /* Send Message */

    public void sendMessage(Message message) {
        // Group messages go out as room packets and everything else as private packets. The same
        // path is used to resend pending messages after authentication.
        WSPacket packet = message.isGroup() ? new WSRoomMessage(message) : new WSPrivMessage(message);
        sendPacket(packet);
    }

    /* Share Message */

    public boolean shareMessage(Message message, OnWSResponseListener onWSResponseListener) {
        WSPacket packet = new WSShareMessage(message, onWSResponseListener);
        return sendPacket(packet);
    }

    public void deleteAccount(OnWSResponseListener onWSResponseListener) {
        WSPacket pkt = new WSDeleteAccount(onWSResponseListener);
        sendPacket(pkt);
    }

    /* Like or unlike message */

    public void sendToggleLike(String chatWithId, String messageId, String groupId, boolean isLiked, boolean forceLiked) {
        WSPacket packet;
        // A null or empty groupId falls through to the one-to-one branch.
        if (groupId != null && !groupId.isEmpty()) {
            //group
            packet = new WSRoomMessage(chatWithId, messageId, isLiked, forceLiked);
            sendPacket(packet);
        } else {
            //1-1
            packet = new WSPrivMessage(chatWithId, messageId, isLiked, forceLiked);
            sendPacket(packet);
        }
    }

    /* Delete message related */

    public boolean sendDeleteMessage(String chatWithId, String messageId, boolean isGroup) {
        WSPacket packet;
        if (isGroup) {
            //group
            packet = new WSRoomMessage(chatWithId, messageId, WSMessageType.DELETE);
        } else {
            //1-1
            packet = new WSPrivMessage(chatWithId, messageId, WSMessageType.DELETE);
        }
        return sendPacket(packet);
    }

    /* Message Receipts */

    public void sendDeliveryReport(String chatWithId, String messageId, String groupId) {
        // Delivery reports are sent from a background task, while read reports in sendReadReport
        // are sent on the caller's thread.
        WSPacket packet = new WSPrivMessage(chatWithId, messageId, WSMessageType.DELIVERED, groupId);
        sendPacketAsync(packet);
    }

    public void sendReadReport(String chatWithId, String messageId, String groupId) {
        WSPacket packet = new WSPrivMessage(chatWithId, messageId, WSMessageType.READ, groupId);
        sendPacket(packet);
    }

    /* Send Notifications */

    // MAKE CALL NOTIFICATION
    public void sendCallRequest(String eonId, WSNotificationType type, String payload, OnWSResponseListener onWSResponseListener) {
        // Only this notification path takes a response listener; composing notifications are built
        // without one and are not queued.
        WSPacket packet = new WSPrivNotification(eonId, type, payload, onWSResponseListener);
        sendPacket(packet);
    }

    /**
     * Sends whether the user started or stopped composing a message.
     *
     * @param originalEonId id of the contact or group
     * @param isClosedGroup whether the chat is a group
     * @param isSending     true when composing started, false when it stopped
     */
    public void sendUserComposing(String originalEonId, boolean isClosedGroup, boolean isSending) {
        // Both branches pass through shouldSendComposingStatus, so a repeated start or stop is not
        // sent again.
        if (isSending) {
            sendUserStartedComposing(originalEonId, isClosedGroup);
        } else {
            sendUserStoppedComposing(originalEonId, isClosedGroup);
        }
    }

    private void sendUserStartedComposing(String originalEonId, boolean isGroup) {
        // Worked case for an online contact: the first CREATING is sent, a second CREATING is
        // skipped, and a following PAUSED is sent.
        if (shouldSendComposingStatus(originalEonId, isGroup, WSNotificationType.CREATING)) {
            WSPacket packet;
            if (isGroup) {
                packet = new WSRoomNotification(originalEonId, WSNotificationType.CREATING);
            } else {
                packet = new WSPrivNotification(originalEonId, WSNotificationType.CREATING);
            }
            // Uses the socket-level send directly, so the packet is not added to requestQueue and
            // no reconnect is tried. If the socket is not open, the notification is dropped.
            sendPacket(mWSSocket, packet);
        }
    }

    private void sendUserStoppedComposing(String originalEonId, boolean isGroup) {
        if (shouldSendComposingStatus(originalEonId, isGroup, WSNotificationType.PAUSED)) {
            WSPacket packet;
            if (isGroup) {
                packet = new WSRoomNotification(originalEonId, WSNotificationType.PAUSED);
            } else {
                packet = new WSPrivNotification(originalEonId, WSNotificationType.PAUSED);
            }
            sendPacket(mWSSocket, packet);
        }
    }

    /**
     * Composing status is only sent when the presence is online and the
     * status differs from the one sent last.
     */
    private boolean shouldSendComposingStatus(String originalEonId, boolean isGroup, WSNotificationType type) {
        boolean shouldSend = false;
        // a group has no presence of its own: its composing state goes to the members online
        String presence = isGroup ? "Online" : presenceMap.get(originalEonId);
        // A contact with no recorded presence never gets a composing notification.
        if (!AppUtils.isEmpty(presence)) {
            boolean isOnline = "Online".endsWith(presence);
            if (isOnline) {
                WSNotificationType composingStatus = this.composingStatus.get(originalEonId);
                if (composingStatus == null || composingStatus != type) {
                    // The new type is recorded before the send, whatever the send's outcome turns
                    // out to be.
                    this.composingStatus.put(originalEonId, type);
                    shouldSend = true;
                }
            }
        }
        return shouldSend;
    }

    /* Send Poke */

    public boolean sendPoke(String chatWithId) {
        // Returns sendPacket's result directly, so false means the poke was not handed to an open
        // socket.
        WSPacket packet = new WSPrivMessage(chatWithId, WSMessageType.POKE);
        return sendPacket(packet);
    }

    /* Fetching Group and User Profile */

    public void getProfile(String eonUserId, OnWSResponseListener onWSResponseListener) {
        // Skips an id whose fetch is already recorded until the set is next cleared. As a result,
        // a second caller's listener is not invoked for that fetch.
        if (!profilesFetching.contains(eonUserId)) {
            profilesFetching.add(eonUserId);
            WSPacket packet = new WSContactFetchProfile(eonUserId, onWSResponseListener);
            sendPacketAsync(packet);
        }
    }

    public void fetchGroupInfo(String groupId, OnWSResponseListener onWSResponseListener) {
        // Shares profilesFetching with getProfile, so a user id and a group id that were equal
        // would suppress each other.
        if (!profilesFetching.contains(groupId)) {
            profilesFetching.add(groupId);
            WSFetchGroupInfo packet = new WSFetchGroupInfo(groupId, onWSResponseListener);
            sendPacketAsync(packet);
        }
    }

    /**
     * Called only from onAuthenticated() when the registration state is groupsFetch, with no
     * response listener.
     */
    private void fetchAllGroups(OnWSResponseListener onWSResponseListener) {
        WSFetchAllGroups packet = new WSFetchAllGroups(onWSResponseListener);
        sendPacket(packet);
    }

    /* User presence subscription */

    public void setPresenceSubscription(String eonUserId, boolean subscribe,
                                        OnWSResponseListener onWSResponseListener) {
        WSPacket packet = new WSPresenceSubscription(eonUserId, subscribe, onWSResponseListener);
        sendPacket(packet);
    }

    /* Utility Functions */

    public synchronized void initWSConnection(boolean forceConnect) {
        // forceConnect ignores loggedOut; either way, loggedOut is cleared before connecting.
        if(forceConnect || !loggedOut) {
            loggedOut = false;
            // Does nothing when offline, or when a socket is already created, connecting or open,
            // so repeated calls don't open parallel sockets.
            if (AppUtils.isConnectingToInternet() && !isSocketValid()) {
                try {
                    WebSocketFactory webSocketFactory = new WebSocketFactory();
                    webSocketFactory.setConnectionTimeout(CONNECTION_TIMEOUT);
                    // The endpoint is read from the wafer.ws.url system property, with a built-in
                    // fallback.
                    mWSSocket = webSocketFactory.createSocket(System.getProperty("wafer.ws.url", "wss://chat.example/c2s/ws"), CONNECTION_TIMEOUT);
                    mWSSocket.setPingInterval(PING_INTERVAL);
                    mWSSocket.addListener(this);
                    // Asks for per-message deflate; inflate failures are reported to
                    // onMessageDecompressionError.
                    mWSSocket.addExtension(WebSocketExtension.PERMESSAGE_DEFLATE);
                    // Returns at once; the outcome arrives later through this adapter's callbacks.
                    mWSSocket.connectAsynchronously();
                } catch (Exception e) {
                    // Failures here are only logged, and mWSSocket may keep its previous value.
                    debug(TAG, "initWSConnection", e);
                }
            }
        }
    }

    public void disconnect() {
        debug(TAG, "disconnect called");
        // Set before the socket closes so that onDisconnected sees it and does not reconnect.
        loggedOut = true;
        synchronized (this) {
            // Queued packets are dropped without their responses being processed.
            requestQueue.clear();
        }
        if (isSocketValid()) {
            mWSSocket.disconnect();
        }
    }

    /**
     * CREATED counts as valid, so initWSConnection won't replace a socket that exists but has not
     * yet started connecting.
     */
    public boolean isSocketValid() {
        boolean socketValid = false;
        if (mWSSocket != null) {
            switch (mWSSocket.getState()) {
                case CREATED:
                case CONNECTING:
                case OPEN:
                    socketValid = true;
                    break;
                case CLOSING:
                case CLOSED:
                default:
                    break;
            }
        }
        return socketValid;
    }

    /**
     * CONNECTING counts as connected. A packet sent during that state is queued, but the
     * socket-level send returns false because isOpen() is still false.
     */
    private boolean isConnected() {
        boolean connected = false;
        if (mWSSocket != null) {
            switch (mWSSocket.getState()) {
                case CONNECTING:
                case OPEN:
                    connected = true;
                    break;
                default:
                    break;
            }
        }
        return connected;
    }

    public boolean isAuthenticated() {
        // Requires both a connecting or open socket and a non-empty user id from authentication.
        return isConnected() && AppUtils.isNonEmpty(myUserId);
    }

    private synchronized void addMessageToRequestQ(WSPacket pkt) {
        // Recreates the map if it is ever null, so put cannot throw here.
        if (requestQueue == null) {
            requestQueue = new HashMap<>();
        }
        requestQueue.put(pkt.getId(), pkt);
    }

    /**
     * Returns null when no packet with that id is waiting, and onBinaryMessage takes that as a
     * push.
     */
    private synchronized WSPacket removeMessageFromRequestQ(String packetId) {
        WSPacket packet = null;
        if (requestQueue != null) {
            packet = requestQueue.remove(packetId);
        }
        return packet;
    }

    private void ackReceivedMessage(WebSocket websocket, WSPacket packet) {
        if (packet.shouldAck()) {
            // The acknowledgement reuses the received packet's id under packet type 90. It goes
            // out through the socket-level send, so it is not queued for a reply.
            WSPacket ackPacket = new DefaultWSPacket((byte) 90, packet.getId());
            sendPacket(websocket, ackPacket);
        }
    }

    private void sendPacketAsync(final WSPacket pkt) {
        // Runs on the application's file handler, so the send happens off the caller's thread.
        submitTask(new Runnable() {
            @Override
            public void run() {
                sendPacket(pkt);
            }
        });
    }

    /**
     * Offline: returns false and does nothing. Not connected: starts a forced connection, calls
     * processResponse before any response is set on the packet, and returns false. Connected:
     * queues the packet and then sends it.
     */
    private boolean sendPacket(WSPacket pkt) {
        boolean sent = false;
        if (AppUtils.isConnectingToInternet()) {
            if (!isConnected()) {
                initWSConnection(true);
                pkt.processResponse();
            } else {
                // The packet is queued before sending so a fast reply can find it. If the send
                // then fails, the packet stays queued until a disconnect clears it.
                addMessageToRequestQ(pkt);
                sent = sendPacket(mWSSocket, pkt);
            }
        }
        return sent;
    }

    /*
    This method is called by several threads and hence need to be synchronized
     */
    @SuppressWarnings("unchecked")
    private synchronized boolean sendPacket(WebSocket websocket, WSPacket pkt) {
        // The lock also serialises use of the shared bertEncoder buffer.
        boolean sent;
        if (websocket != null && websocket.isOpen()) {
            LinkedHashMap<Byte, Object> packet = pkt.getRequest();
            // For packet types 21 and 22, only a label is logged and the request map itself is
            // not.
            switch (pkt.packetType) {
                case 21:
                    debug(TAG, "verify with server");
                    break;
                case 22:
                    debug(TAG, "authenticating with server");
                    break;
                default:
                    debug(TAG, "Sending packet: " + packet);
                    break;
            }
            byte[] request = bertEncoder.encodeAny(packet);
            websocket.sendBinary(request);
            sent = true;
        } else {
            sent = false;
        }
        return sent;
    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        super.onPongFrame(websocket, frame);
        // Lets profiles and group info be fetched again after each pong.
        profilesFetching.clear();
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        // Adopts the connected socket so that later sends and the check in onDisconnected use it.
        mWSSocket = websocket;
        AppPreferences preferences = MainApplication.getAppPreferences();
        RegistrationState state = preferences.getRegistrationState();
        // Only verified installs authenticate. The packet has no listener, and sendPacket queues
        // it because the socket is now open.
        if (state.isVerified()) {
            sendPacket(new WSAccountAuthenticate(null));
            MainApplication.sendBroadCast(AppBroadCastEvent.PRESENCE_UPDATE);
        }
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        // A socket that closes after a newer one was opened leaves the newer session alone.
        if (mWSSocket != websocket) {
            return;
        }
        // Clears all per-session state so that a reconnect starts fresh.
        myUserId = null;
        presenceMap.clear();
        composingStatus.clear();
        synchronized (this) {
            requestQueue.clear();
        }
        profilesFetching.clear();
        mWSSocket = null;

        // After an explicit disconnect, only a presence update is broadcast. Otherwise it
        // reconnects when online, using forceConnect false so that a disconnect() arriving in the
        // meantime wins.
        if (loggedOut) {
            MainApplication.sendBroadCast(AppBroadCastEvent.PRESENCE_UPDATE);
        } else if (AppUtils.isConnectingToInternet()) {
            initWSConnection(false);
        }
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        // Logged only
        debug(TAG, "handleCallbackError: " + cause);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        // Only logged; recovery, if any, happens through onDisconnected.
        debug(TAG, "onError: " + cause.getError(), cause);
    }

    /**
     * Logs failures to decompress a received message.
     */
    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause,
                                            byte[] compressed) throws Exception {
        debug(TAG, "onMessageDecompressionError", cause);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {

        // Refreshes this thread's Realm view so that processing reads the latest data, then closes
        // it straight away.
        if (MainApplication.getAppPreferences().getRegistrationState().isVerified()) {
            //each thread will have its own realm instance, so always keep on refreshing on new messages
            Realm realm = RealmDBHelper.getRealm();
            realm.refresh();
            realm.close();
        }

        // Every decoded frame is cast to a Map, so a frame that does not decode to a map throws
        // here.
        Map received = (Map) bertDecoder.decodeAny(binary);
        debug(TAG, "Received: " + received);

        // The string under key 19 is used as the id for matching queued requests; a null id
        // matches nothing.
        String packetId = getResponseField(String.class, received, (byte) 19, null);
        WSPacket sentPkt = removeMessageFromRequestQ(packetId);
        // The type defaults to -1 when key 8 is missing, which ends in the DefaultWSPacket
        // fallback.
        byte packetType = getResponseField(Byte.class, received, (byte) 8, (byte) -1);
        String user = getResponseField(String.class, received, (byte) 11, null);
        if (sentPkt == null) {
            // Push packets from other users are only handled once authenticated
            if (myUserId != null && !myUserId.equals(user)) {
                // Frames whose key-11 value equals our own user id skip this switch.
                switch (packetType) {
                    case 53:
                        sentPkt = new WSPushContactPresence(packetId, presenceMap);
                        break;
                    case 54:
                        sentPkt = new WSPushGroupMember(packetId);
                        break;
                    case 55:
                        sentPkt = new WSPushLeaveGroup(packetId);
                        break;
                    case 56:
                        sentPkt = new WSPushUpdateGroup(packetId);
                        break;
                    case 60:
                        sentPkt = new WSPrivMessage(packetId);
                        break;
                    case 61:
                        sentPkt = new WSPrivNotification(packetId);
                        break;
                    case 63:
                        sentPkt = new WSRoomMessage(packetId);
                        break;
                    case 64:
                        sentPkt = new WSRoomNotification(packetId);
                        break;
                    default:
                        break;
                }
            }
            // Type 52 is handled whether or not the session is authenticated and whoever the
            // sender is.
            switch (packetType) {
                case 52:
                    sentPkt = new WSPushContactProfile(packetId);
                    break;
                default:
                    break;
            }
            // Falls back to a DefaultWSPacket so that every frame still gets processResponse and
            // the acknowledgement check.
            if (sentPkt == null) {
                sentPkt = new DefaultWSPacket(packetType, packetId);
            }
        }

        // The response is attached before processing, and the acknowledgement is sent after
        // processing finishes.
        sentPkt.setResponse(received);
        sentPkt.processResponse();
        ackReceivedMessage(websocket, sentPkt);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) throws Exception {
        debug(TAG, "onTextMessage: " + text);
    }

    public void onAuthenticated(String id) {
        // Clears the per-session maps before storing the new id so that no state from an earlier
        // session leaks in.
        presenceMap.clear(); // To initialize them based on new data
        composingStatus.clear();

        /*
        It may happen that we are requesting same profile multiple times if some other activity
        make API call for same profile.
         */
        profilesFetching.clear();
        myUserId = id;

        if (connectionListener != null) {
            connectionListener.onAuthenticated();
        }

        // Background follow-up work runs only once the Realm upgrade is marked as done.
        if (MainApplication.getAppPreferences().isRealmUpgraded()) {
            // Post-authentication work runs as a background task
            submitTask(new Runnable() {
                @Override
                public void run() {
                    onAuthenticated();
                }
            });
        }
    }

    // Runs as a background task after authentication
    private void onAuthenticated() {
        // Runs on the file handler thread, so the synchronous sendPacket calls below block only
        // that thread.
        amazonS3.getS3UploadParams();
        AppPreferences preferences = MainApplication.getAppPreferences();
        if (preferences.getRegistrationState().isProfileSet()) {
            // Offline messages are polled only once the profile has been set.
            pollForOfflineMsg();
        }

        // Register the push token if it is not synced yet
        if (preferences.isNotificationSyncPending()) {
            // Registered with a null listener, so the outcome of the registration is not observed
            // here.
            registerToken(preferences.getPushSubscriptionToken(), null);
        }

        if (preferences.isContactSyncToServerNeeded()) {
            MainApplication application = MainApplication.getInstance();
            Intent syncContactsService = new Intent(application, SyncContactsService.class);
            application.startService(syncContactsService);
        }

        MainApplication.sendBroadCast(AppBroadCastEvent.PRESENCE_UPDATE);
        // Pending messages are sent before pending receipts, and both happen after the presence
        // broadcast.
        sendPendingPackets();
        sendPendingReceipts();
        reloadMigratedRooms();

        if (preferences.getRegistrationState() == RegistrationState.groupsFetch) {
            fetchAllGroups(null);
        }
    }

    /**
     * This method is delegated to send all pending packets
     */
    private void sendPendingPackets() {
        // Sends every pending message while its Realm is open, then closes it; each send depends
        // on the socket being open.
        Realm realm = RealmDBHelper.getRealm();
        RealmResults<Message> pendingMessages = RealmMessageDBHelper.getPendingMessages(realm);
        for (Message pendingMessage : pendingMessages) {
            sendMessage(pendingMessage);
        }
        realm.close();
    }

    /**
     * This method is delegated to send all pending receipts
     */
    private void sendPendingReceipts() {
        Realm realm = RealmDBHelper.getRealm();
        RealmResults<Message> pendingReceipts = RealmMessageDBHelper.getPendingReceipts(realm);
        for (Message pendingReceipt : pendingReceipts) {
            // RECEIVED entries are sent as delivery reports and READ_REPORT_TO_SEND entries as
            // read reports; all other statuses are skipped.
            switch (pendingReceipt.getStatus()) {
                case RECEIVED:
                    sendDeliveryReport(pendingReceipt.realmGet$user(),
                            pendingReceipt.realmGet$msgId(),
                            pendingReceipt.realmGet$groupId());
                    break;
                case READ_REPORT_TO_SEND:
                    sendReadReport(pendingReceipt.realmGet$user(),
                            pendingReceipt.realmGet$msgId(),
                            pendingReceipt.realmGet$groupId());
                    break;
            }
        }
        realm.close();
    }

    /**
     * Reloads the rooms marked for reload.
     * This will fetch only one group's info at a time
     */
    public void reloadMigratedRooms() {
        // Handles one group per call. A group that is already stored locally is marked loaded, and
        // the method recurses to the next one. This ends only if markGroupLoaded removes the id
        // from the set returned by getRoomsForReload. A group that is missing is fetched, and it
        // is marked loaded on success or when the server reports it unavailable. The callback does
        // not start the next room, so later rooms wait for the next call.
        if (isAuthenticated()) {
            final AppPreferences preferences = MainApplication.getAppPreferences();
            final Set<String> rooms = preferences.getRoomsForReload();
            if (!rooms.isEmpty()) {
                final String groupId = rooms.iterator().next();
                final Realm realm = RealmDBHelper.getRealm();
                // Only fetch the group profile if the contact isn't stored locally yet
                boolean groupAvailable = RealmContactDBHelper.getContactByWaferId(realm, groupId) != null;
                realm.close();
                if (groupAvailable) {
                    preferences.markGroupLoaded(groupId);
                    reloadMigratedRooms();
                } else {
                    fetchGroupInfo(groupId, new OnWSResponseListener() {
                        @Override
                        public void onWSResponse(WSPacket packet) {
                            WSFetchGroupInfo groupInfo = (WSFetchGroupInfo) packet;
                            if (groupInfo.isSuccess() || groupInfo.isGroupUnAvailable()) {
                                // Any other failure leaves the group listed, so it is retried the
                                // next time this method is called.
                                preferences.markGroupLoaded(groupId);
                            }
                        }
                    });
                }
            }
        }
    }

    public void markOfflinePulled() {
        // Clears the flag that pollForOfflineMsg set.
        offlineMessagePolling = false;
    }

    public boolean isOfflineMessagePolling() {
        return offlineMessagePolling;
    }

    public AmazonS3 getAmazonS3() {
        return amazonS3;
    }

    private void submitTask(Runnable runnable) {
        // Background tasks from this class all run on the application's file handler.
        MainApplication.getFileHandler().submitTask(runnable);
    }
}
