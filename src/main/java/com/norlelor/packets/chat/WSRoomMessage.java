/*
 * Builds and handles group-chat packet 63, which carries one operation chosen by messageType: a
 * message with its media fields, a like toggle, or a delete. For outgoing packets, addSubParams
 * writes the type ordinal and then the parameters for that operation. When a response arrives,
 * onResponse first fills in the type and group from the response if the constructor left them
 * unset. It then checks that the group and its sending member are stored locally, and asks the
 * connection to refetch the group if either is missing. Known groups are dispatched to a handler
 * that updates Realm, and shouldAck then reports whether an incoming message was stored.
 */
package com.norlelor.packets.chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.enums.WSMessageType;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.notification.NotificationType;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WSRoomMessage extends WSPacket {

    /**
     * Set once an incoming message has been stored. For DATA packets shouldAck returns this flag,
     * so a message that was not stored is not acknowledged.
     */
    private boolean messageProcessed = false;
    private Message realmMessage;
    private String groupId;
    private WSMessageType messageType;
    private String ackId;
    private boolean isLiked;
    private boolean forceLiked;

    /**
     * Outgoing message: the packet id is the message's own id, which lets onResponseMsg mark that
     * same stored message SENT when the server answers.
     */
    public WSRoomMessage(Message realmMessage) {
        super((byte) 63, realmMessage.realmGet$msgId());
        this.realmMessage = realmMessage;
        this.groupId = realmMessage.realmGet$groupId();
        this.messageType = WSMessageType.DATA;
    }

    /**
     * Sets only the packet id. messageType and groupId stay null, so onResponse reads them from
     * response fields 30 and 6.
     */
    public WSRoomMessage(String ackId) {
        super((byte) 63, ackId);
    }

    /**
     * Uses a fresh UUID as the packet id; ackId names the message the operation refers to, and
     * addParamsAck sends it under key 61.
     */
    public WSRoomMessage(String groupId, String ackId, WSMessageType messageType) {
        super((byte) 63, AppUtils.getUUID4());
        this.groupId = groupId;
        this.messageType = messageType;
        this.ackId = ackId;
    }

    /**
     * Like toggle on the message ackId; addParamsToggleLike sends both flags as byte 1 or 0.
     */
    public WSRoomMessage(String groupId, String ackId, boolean isLiked, boolean forceLiked) {
        super((byte) 63, AppUtils.getUUID4());
        this.groupId = groupId;
        this.isLiked = isLiked;
        this.forceLiked = forceLiked;
        this.ackId = ackId;
        this.messageType = WSMessageType.TOGGLE_LIKE;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 30, messageType.ordinal());
        // Types other than DATA, TOGGLE_LIKE and DELETE send only the ordinal above.
        switch (messageType) {
            case DATA:
                addParamsMsg();
                break;
            case TOGGLE_LIKE:
                addParamsToggleLike();
                break;
            case DELETE:
                addParamsAck();
                break;
        }
    }

    private void addParamsMsg() {
        addRequestParam((byte) 6, groupId);
        addRequestParam((byte) 15, MainApplication.getAppPreferences().getDisplayName());
        // A null thumbnail is sent as byte 0 rather than omitted.
        if (realmMessage.realmGet$msgThumb() == null)
            addRequestParam((byte) 36, (byte) 0);
        else
            addRequestParam((byte) 36, realmMessage.realmGet$msgThumb());
        // Media and sticker messages send byte 0 in place of text, so only plain messages carry
        // msgText.
        if (realmMessage.isMediaMsg())
            addRequestParam((byte) 33, (byte) 0);
        else if (realmMessage.hasSticker())
            addRequestParam((byte) 33, (byte) 0);
        else
            addRequestParam((byte) 33, realmMessage.realmGet$msgText());

        addRequestParam((byte) 37, parseValueForWsApi(realmMessage.realmGet$msgSticker()));
        addRequestParam((byte) 31, parseValueForWsApi(realmMessage.realmGet$msgSketch()));
        addRequestParam((byte) 32, parseValueForWsApi(realmMessage.realmGet$msgPhoto()));
        // The audio and video fields carry the message id when the message has that media.
        // Otherwise they carry "false", which parseValueForWsApi turns into byte 0.
        addRequestParam((byte) 34, parseValueForWsApi(realmMessage.hasAudio() ? realmMessage.realmGet$msgId() : Boolean.FALSE.toString()));
        addRequestParam((byte) 35, parseValueForWsApi(realmMessage.hasVideo() ? realmMessage.realmGet$msgId() : Boolean.FALSE.toString()));
        // durations are sent in seconds
        int audioDur = (int) (realmMessage.realmGet$audioDur() / 1000);
        // Integer division truncates: a stored 4500 ms becomes 4, and anything under 1000 ms
        // becomes 0.
        int videoDur = (int) (realmMessage.realmGet$videoDur() / 1000);
        addRequestParam((byte) 100, audioDur);
        addRequestParam((byte) 101, videoDur);
    }

    private void addParamsAck() {
        addRequestParam((byte) 6, groupId);
        addRequestParam((byte) 61, ackId);
    }

    /**
     * Sends the same group and target id as a delete, followed by the two like flags.
     */
    private void addParamsToggleLike() {
        addParamsAck();
        addRequestParam((byte) 28, isLiked ? (byte) 1 : (byte) 0);
        addRequestParam((byte) 29, forceLiked ? (byte) 1 : (byte) 0);
    }

    @Override
    public void onResponse() {
        // A type left null by the ackId-only constructor comes from field 30. The index is checked
        // against the enum's range, so a negative or too-large byte leaves the type null.
        if (messageType == null) {
            Byte typeIndex = getResponseField(Byte.class, (byte) 30);
            WSMessageType[] types = WSMessageType.values();
            if (typeIndex != null && typeIndex >= 0 && typeIndex < types.length)
                messageType = types[typeIndex];
        }
        // With no usable type, the packet is marked processed and nothing else happens; shouldAck
        // then uses the superclass rule because messageType is still null.
        if (messageType == null) {
            messageProcessed = true;
            return;
        }
        if (groupId == null)
            groupId = getResponseField(String.class, (byte) 6);

        String contactId = getResponseField(String.class, (byte) 11);
        boolean invalidGroup = false;
        Realm realm = RealmDBHelper.getRealm();
        Contact groupInfo = null;
        Contact contact = null;
        // A group id that is not stored locally, or a sender that is not a member of that group,
        // marks the packet invalid. A null groupId skips these checks and goes straight to the
        // handler.
        if (groupId != null) {
            groupInfo = RealmContactDBHelper.getContactByWaferId(realm, groupId);
            if (groupInfo == null) {
                invalidGroup = true;
            } else if (contactId != null) {
                contact = RealmGroupChatHelper.getGroupMember(groupInfo, contactId);
                if (contact == null)
                    invalidGroup = true;
            }
        }
        if (invalidGroup) {
            // unknown group or member: refresh the group info instead of handling the message
            WSManager connection = MainApplication.getAuthenticatedConnection();
            if (connection != null)
                connection.fetchGroupInfo(groupId, null);
            // The Realm is closed on both paths: here directly, and below in finally so that a
            // failing handler still releases it.
            realm.close();
        } else {
            try {
                switch (messageType) {
                    case DATA:
                        onResponseMsg(realm, groupInfo, contact);
                        break;
                    case TOGGLE_LIKE:
                        onResponseLike(realm);
                        break;
                    case DELETE:
                        onResponseDelete(realm);
                        break;
                }
            } finally {
                realm.close();
            }
        }

    }

    @Override
    public boolean shouldAck() {
        // Only DATA packets depend on processing. For them shouldAck returns messageProcessed,
        // which stays false for a reply to our own send and for a pushed message without a known
        // sender.
        if (messageType == null || messageType != WSMessageType.DATA)
            return super.shouldAck();
        else
            return messageProcessed;
    }

    private void onResponseMsg(Realm realm, Contact groupInfo, Contact contact) {
        // Code 101 marks a message pushed from another member. Any other code answers our own
        // send. A pushed message that names no sender is not stored, and so not acked.
        if (getResponseCode() != 101){
            RealmMessageDBHelper.updateMsgStatus(realm, getId(), MessageStatus.SENT);
        } else if (contact != null) {
            // Durations arrive in seconds and are stored in milliseconds, so 4 becomes 4000.
            long serverTs = getResponseField(Number.class, (byte) 24).longValue();
            long audioDur = getResponseField(Number.class, (byte) 100).intValue() * 1000;
            long videoDur = getResponseField(Number.class, (byte) 101).intValue() * 1000;
            String text = parseValueForApp(getResponseField((byte) 33));
            String sketchUrl = parseValueForApp(getResponseField((byte) 31));
            String stickerUrl = parseValueForApp(getResponseField((byte) 37));
            String photoUrl = parseValueForApp(getResponseField((byte) 32));
            String audioUrl = parseValueForApp(getResponseField((byte) 34));
            String videoUrl = parseValueForApp(getResponseField((byte) 35));
            // the thumbnail is either raw bytes or a number meaning "no thumbnail"
            Object thumbByteArray = getResponseField((byte) 36);
            byte[] msgThumb = !(thumbByteArray instanceof Number) ? (byte[]) thumbByteArray : null;
            // The stored message reuses the packet id as its id and is attributed to the sender's
            // chatWithId; its groupId is set just after.
            Message msg = MessageBuilder.create(contact.chatWithId(), getId(),
                    text, sketchUrl, stickerUrl, photoUrl, audioUrl, videoUrl, msgThumb,
                    serverTs, audioDur, videoDur
            );
            msg.realmSet$groupId(groupId);
            // If AppUtils.isWaferUser is false for the group's chatWithId, the status is set
            // locally to DELIVERY_SENT. Otherwise a delivery report is sent after insertion, when
            // a connection is available.
            boolean isWafer = AppUtils.isWaferUser(groupInfo.chatWithId());
            if (!isWafer)
                msg.realmSet$msgStatus(MessageStatus.DELIVERY_SENT.ordinal());
            boolean hasMsg = msg.hasText();
            RealmMessageDBHelper.insertMessage(realm, msg);
            messageProcessed = true;

            if(isWafer) {
                WSManager connection = MainApplication.getAuthenticatedConnection();
                if(connection != null)
                    connection.sendDeliveryReport(contact.chatWithId(), getId(), groupId);
            }
            // A notification is shown only when the server timestamp falls today, that group's
            // chat is not open, offline polling is not running and the group's notifications are
            // not hidden. Its text is "Sender: text", or the sent_you_message string when the
            // message has no text.
            if (DateUtils.isToday(serverTs) && !MainApplication.isCurrentChatWith(groupId)
                    && !MainApplication.getConnection().isOfflineMessagePolling()
                    && !groupInfo.shouldHideGroupNotification()) {
                MainApplication application = MainApplication.getInstance();
                Context context = application.getApplicationContext();
                StringBuilder message = new StringBuilder();
                message.append(contact.realmGet$displayName()).append(": ");
                if (hasMsg)
                    message.append(text);
                else
                    message.append(context.getString(R.string.sent_you_message));
                NotificationHandler.sendNotification(groupInfo, message, NotificationType.GROUP_CHAT);
            }
        }
    }

    private void onResponseLike(Realm realm) {
        String toUserId;
        // Code 101 is a like pushed by another member: the target id, the flags and the acting
        // user come from the response, and a flag missing there keeps its constructor value. Any
        // other code answers our own toggle, which is credited to our user id.
        if (101 == getResponseCode()){
            ackId = getResponseField(String.class, (byte) 61);
            Number forceLikedR = getResponseField(Number.class, (byte) 29);
            if (forceLikedR != null)
                forceLiked = forceLikedR.byteValue() == 1;
            Number isLikedR = getResponseField(Number.class, (byte) 28);
            if (isLikedR != null)
                isLiked = isLikedR.byteValue() == 1;
            toUserId = getResponseField(String.class, (byte) 11);
        } else {
            toUserId = MainApplication.getMyUserId();
        }
        // Nothing is stored without a target message id. A missing server timestamp falls back to
        // the device's current time.
        if (!AppUtils.isEmpty(ackId)) {
            long serverTs = ((Number) getResponseField(Number.class, (byte) 24,
                    System.currentTimeMillis())).longValue();
            RealmMessageDBHelper.updateLikes(realm, toUserId, ackId, serverTs, forceLiked, isLiked);
        }
    }

    private void onResponseDelete(Realm realm) {
        // The constructor's ackId takes priority; response field 61 is used only when
        // AppUtils.isEmpty reports the ackId empty.
        if (AppUtils.isEmpty(ackId))
            ackId = getResponseField(String.class, (byte) 61);
        MessageStatus status;
        // A pushed delete (code 101) came from another member and is recorded as RECEIVER_DELETED;
        // the reply to our own delete records SENDER_DELETED.
        if (101 != getResponseCode())
            status = MessageStatus.SENDER_DELETED;
        else
            status = MessageStatus.RECEIVER_DELETED;
        RealmMessageDBHelper.deleteMessageById(realm, ackId, status);
    }

    // the server expects byte 0 instead of "false"
    private Object parseValueForWsApi(String src) {
        // The match ignores case, so "FALSE" also becomes byte 0. A null src does not match and is
        // returned as null.
        return Boolean.FALSE.toString().equalsIgnoreCase(src) ? (byte) 0 : src;
    }

    // maps a missing value or byte 0 back to "false"
    private String parseValueForApp(Object src) {
        // Example: null or Byte 0 gives "false", and Byte 5 gives "5". A byte[] is decoded with
        // the platform's default charset, and any other object uses toString.
        String result;
        if (src == null) {
            result = Boolean.FALSE.toString();
        } else if (src instanceof Byte) {
            if ((byte) src == 0) {
                result = Boolean.FALSE.toString();
            } else {
                result = String.valueOf(src);
            }
        } else if (src instanceof String) {
            result = (String) src;
        } else if (src instanceof byte[]) {
            result = new String((byte[]) src);
        } else {
            result = src.toString();
        }
        return result;
    }
}
