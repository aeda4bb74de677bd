/*
 * Builds and handles private-chat packets of type 60. Constructors choose a message type, and
 * addSubParams writes the type's enum ordinal in field 30 followed by the fields that type needs.
 * onResponse handles both the server's reply to this client's own packet and server pushes. It
 * fills any missing type, user and group from the response, resolves the peer contact in Realm,
 * then dispatches to one handler per type, which updates message status, likes or deletions or
 * raises notifications. For DATA packets shouldAck returns messageProcessed instead of the base
 * decision, tying the acknowledgement to the message having been stored.
 */
package com.norlelor.packets.chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.action.KnockReceiverDialog;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.enums.MessageStatus;
import com.talsatec.enums.WSMessageType;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.notification.NotificationType;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WSPrivMessage extends WSPacket {

  private static String TAG = "WSPrivMessage";

  private String userId;               //@param for unicast: which user do we target?
  private String groupId;               //@param for multicast: which group id do we target?
  /**
   * Null only after the id-only constructor; onResponse then reads it from field 30.
   */
  private WSMessageType messageType;
  private Message message;
  /**
   * Set after an inbound DATA message is inserted, or when no type can be resolved; shouldAck
   * reads it for DATA packets.
   */
  private boolean messageProcessed = false;
  private boolean isLiked;
  /**
   * Id of the message being acknowledged, liked or deleted, separate from this packet's own id.
   */
  private String ackId;
  private boolean forceLiked;

  /**
   * Reuses the message's msgId as the packet id, so the reply's getId() finds the stored row that
   * onResponseMsg marks SENT.
   */
  public WSPrivMessage(Message message) {
    super(Byte.valueOf((byte) 60), message.realmGet$msgId());
    this.message = message;
    this.userId = message.realmGet$user();
    this.messageType = WSMessageType.DATA;
  }

  /**
   * For incoming packets known only by id; messageType, userId and groupId stay null until
   * onResponse reads fields 30, 11 and 6.
   */
  public WSPrivMessage(String id) {
    super(Byte.valueOf((byte) 60), id);
  }

  /**
   * Gets a fresh random packet id; used for types without an ack target, such as POKE.
   */
  public WSPrivMessage(String userId, WSMessageType messageType) {
    super(Byte.valueOf((byte) 60), AppUtils.getUUID4());
    this.userId = userId;
    this.messageType = messageType;
  }

  public WSPrivMessage(String userId, String uuid, WSMessageType toggleLike) {
    super(Byte.valueOf((byte) 60), AppUtils.getUUID4());
    this.userId = userId;
    this.messageType = toggleLike;
    this.ackId = uuid;
  }

  /**
   * Same as the previous constructor but adds a group id, which addParamsAck sends as field 6 when
   * non-empty.
   */
  public WSPrivMessage(String userId, String ackId, WSMessageType type, String groupId) {
    super(Byte.valueOf((byte) 60), AppUtils.getUUID4());
    this.groupId = groupId;
    this.userId = userId;
    this.messageType = type;
    this.ackId = ackId;
  }

  /**
   * Like toggle: the two flags travel as 1/0 bytes in fields 28 and 29 via addParamsToggleLike.
   */
  public WSPrivMessage(String userId, String ackId, boolean isLiked, boolean forceLiked) {
    super(Byte.valueOf((byte) 60), AppUtils.getUUID4());
    this.userId = userId;
    this.ackId = ackId;
    this.isLiked = isLiked;
    this.forceLiked = forceLiked;
    this.messageType = WSMessageType.TOGGLE_LIKE;
  }

  @Override
  public void addSubParams() {
    // Field 30 always goes first; a type without a case below sends only this field.
    addRequestParam((byte) 30, (int) messageType.ordinal());
    switch (messageType) {
      case DATA:
        addParamsMsg();
        break;
      case POKE:
        addParamsUser();
        break;
      case READ:
        addParamsAck();
        break;
      case TOGGLE_LIKE:
        addParamsToggleLike();
        break;
      case DELETE:
        addParamsAck();
        break;
      case DELIVERED:
        addParamsAck();
        break;
    }
  }

  /**
   * Media and sticker messages send a zero byte instead of text. The receiver's parseValueForApp
   * turns that zero byte into "false".
   */
  private void addParamsMsg() {
    addRequestParam((byte) 11, userId);
    addRequestParam((byte) 15, MainApplication.getAppPreferences().getDisplayName());
    if (message.realmGet$msgThumb() != null) {
      addRequestParam((byte) 36, message.realmGet$msgThumb());
    } else {
      // A missing thumbnail is sent as byte 0; the receiver treats any Number in field 36 as no
      // thumbnail.
      addRequestParam((byte) 36, (byte) 0x0);
    }
    if (message.isMediaMsg()) {
      addRequestParam((byte) 33, (byte) 0x0);
    } else if (message.hasSticker()) {
      addRequestParam((byte) 33, (byte) 0x0);
    } else {
      addRequestParam((byte) 33, message.realmGet$msgText());
    }
    addRequestParam((byte) 37, parseValueForWsApi(message.realmGet$msgSticker()));
    addRequestParam((byte) 31, parseValueForWsApi(message.realmGet$msgSketch()));
    addRequestParam((byte) 32, parseValueForWsApi(message.realmGet$msgPhoto()));
    // Audio and video send the message id when present, else "false", which parseValueForWsApi
    // turns into byte 0.
    addRequestParam((byte) 34, parseValueForWsApi(message.hasAudio() ? message.realmGet$msgId() : "false"));
    addRequestParam((byte) 35, parseValueForWsApi(message.hasVideo() ? message.realmGet$msgId() : "false"));

    // Durations are stored in milliseconds but sent as whole seconds: 2500 ms goes out as 2, and
    // the receiver multiplies back to 2000, so fractions are lost.
    int audioDur = (int) (message.realmGet$audioDur() / 1000);
    int videoDur = (int) (message.realmGet$videoDur() / 1000);

    addRequestParam((byte) 100, audioDur);
    addRequestParam((byte) 101, videoDur);
  }

  private void addParamsUser() {
    addRequestParam((byte) 11, userId);
  }

  /**
   * The group id is added only when non-empty; user id and ack id are always sent.
   */
  private void addParamsAck() {
    if (AppUtils.isNonEmpty(groupId)) {
      addRequestParam((byte) 6, groupId);
    }
    addRequestParam((byte) 11, userId);
    addRequestParam((byte) 61, ackId);
  }

  private void addParamsToggleLike() {
    addParamsAck();
    addRequestParam((byte) 29, (forceLiked ? (byte) 0x1 : 0x0));
    addRequestParam((byte) 28, !isLiked ? (byte) 0x0 : (byte) 0x1);
  }

  @Override
  public void onResponse() {
    // Packets built from an id alone learn their type here. The index is checked against the enum
    // range, so an unknown value leaves the type null.
    if (messageType == null) {
      Byte typeIndex = getResponseField(Byte.class, (byte) 30);
      WSMessageType[] types = WSMessageType.values();
      if (typeIndex != null && typeIndex >= 0 && typeIndex < types.length) {
        messageType = types[typeIndex];
      }
    }
    // Without a type nothing can be dispatched, so it returns before opening Realm.
    if (messageType == null) {
      messageProcessed = true;
      return;
    }
    // User and group come from the response only when no constructor set them.
    if (userId == null) {
      userId = getResponseField(String.class, (byte) 11);
    }
    if (groupId == null) {
      groupId = getResponseField(String.class, (byte) 6);
    }
    // One Realm instance per response, passed to every handler and closed in the finally block
    // even if a handler throws.
    Realm realm = RealmDBHelper.getRealm();
    try {

    Contact contact = null;
    boolean isFetchContact = false;

    // A known contact is used as found. The fixed all-zero id maps to the admin contact. An
    // unknown id that isWaferUser accepts triggers a profile fetch. Any other id is saved as a
    // non-Wafer contact, and handling continues with a null contact.
    if (userId != null) {
      contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, userId);

      if (contact != null) {
      } else if ("00000000000000000000000000000000".equalsIgnoreCase(userId)) {
        contact = RealmContactDBHelper.getAdminContact(realm);
      } else if (AppUtils.isWaferUser(userId)) {
        isFetchContact = true;
      } else {
        RealmContactDBHelper.saveNonWaferContact(realm, userId);
      }
    }

    // While a profile is being fetched no type handler runs, so a DATA message is not stored and
    // messageProcessed stays false.
    if (isFetchContact) {
      WSManager connection = MainApplication.getAuthenticatedConnection();
      if (connection != null) {
        connection.getProfile(userId, null);
      }
    } else {
      switch (messageType) {
        case DATA:
          onResponseMsg(realm, contact);
          break;
        case POKE:
          onResponsePoke(contact);
          break;
        case READ:
          onResponseReadReport(realm);
          break;
        case TOGGLE_LIKE:
          onResponseLike(realm);
          break;
        case DELETE:
          onResponseDelete(realm);
          break;
        case DELIVERED:
          onResponseDeliveryReport(realm);
          break;
      }
    }
    } finally {
      realm.close();
    }
  }

  @Override
  public boolean shouldAck() {
    if (messageType != null && messageType == WSMessageType.DATA) {
      // Don't acknowledge until the message was saved in DB.
      return messageProcessed;
    }

    // Otherwise, acknowledge as usual.
    return super.shouldAck();
  }

  /**
   * A non-push DATA response is the reply to this client's own send. It marks the stored row SENT
   * and logs an event chosen by whether the peer is a Wafer user.
   */
  private void onResponseMsg(Realm realm, Contact contact) {

    if (!isServerPush()) {
      RealmMessageDBHelper.updateMsgStatus(realm, getId(), MessageStatus.SENT);
      Logger.logEvent(AppUtils.isWaferUser(userId) ? AnalyticsEvent.MESSAGE : AnalyticsEvent.LIMITLESS_MESSAGE, null);
    } else { // inbound
      // Field 24 is a millisecond timestamp (later passed to DateUtils.isToday); fields 100 and
      // 101 arrive in seconds and are scaled back to milliseconds.
      long ts = getResponseField(Number.class, (byte) 24).longValue();
      long audioDur = getResponseField(Number.class, (byte) 100).intValue() * 1000;
      long videoDur = getResponseField(Number.class, (byte) 101).intValue() * 1000;

      String text = parseValueForApp(getResponseField((byte) 33));
      String sketch = parseValueForApp(getResponseField((byte) 31));
      String sticker = parseValueForApp(getResponseField((byte) 37));
      String photo = parseValueForApp(getResponseField((byte) 32));
      String audio = parseValueForApp(getResponseField((byte) 34));
      String video = parseValueForApp(getResponseField((byte) 35));
      byte[] thumb = null;

      // A numeric thumbnail field means the sender had none, so thumb stays null.
      Object thumbParsed = getResponseField((byte) 36);
      if (!(thumbParsed instanceof Number)) {
        thumb = (byte[]) thumbParsed;
      }

      final Message receiveMessage = MessageBuilder.create(userId, getId(), text, sketch, sticker, photo, audio, video, thumb, ts, audioDur, videoDur);

      // Only non-admin Wafer users get a delivery report; for everyone else the status is set to
      // DELIVERY_SENT up front, so no report is pending.
      boolean sendDelivery = AppUtils.isWaferUser(userId) && !contact.isAdmin();

      if (!sendDelivery) {
        receiveMessage.realmSet$msgStatus(MessageStatus.DELIVERY_SENT.ordinal());
      }

      boolean hasText = receiveMessage.hasText();


      RealmMessageDBHelper.insertMessage(realm, receiveMessage);

      // Set right after the insert, so shouldAck acknowledges only messages already saved.
      messageProcessed = true;

      if (sendDelivery) {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection != null) {
          connection.sendDeliveryReport(userId, getId(), null);
        }
      }
      // Notifies only for messages timestamped today, outside the open chat and not during offline
      // polling. Text messages show their text; other messages show a generic string.
      if (DateUtils.isToday(ts)
          && !MainApplication.isCurrentChatWith(userId)
          && !MainApplication.getConnection().isOfflineMessagePolling()) {
        Context context = MainApplication.getInstance().getApplicationContext();
        String notificationText = hasText ? text : context.getString(R.string.sent_you_message);

        NotificationHandler.sendNotification(contact, notificationText, NotificationType.PRIV_CHAT);
      }
    }
  }


  /**
   * For a push, the ack id and flags come from fields 61, 29 and 28, each flag unchanged when its
   * field is absent, and the liker is the sender. For the reply to this client's own toggle, the
   * liker is this user and the constructor's flags are used. Nothing is stored without an ack id,
   * and the timestamp falls back to the current time.
   */
  private void onResponseLike(Realm realm) {
    String likedId = null;
    if (isServerPush()) {
      this.ackId = getResponseField(String.class, (byte) 61);
      Number tempForceLike = getResponseField(Number.class, (byte) 29);
      if (tempForceLike != null) {
        forceLiked = tempForceLike.byteValue() == 0x1;
      }
      Number tempLike = getResponseField(Number.class, (byte) 28);
      if (tempLike != null) {
        isLiked = tempLike.byteValue() == 0x1;
      }
      likedId = this.userId;
    } else {
      likedId = MainApplication.getMyUserId();
    }
    if (!AppUtils.isEmpty(ackId)) {
      Number ts = (Number) getResponseField(Number.class, (byte) 24, Long.valueOf(System.currentTimeMillis()));
      RealmMessageDBHelper.updateLikes(realm, likedId, ackId, ts.longValue(), forceLiked, isLiked);
    }
  }

  /**
   * Only pushes with a resolved contact react: a dialog on the UI thread when an activity is
   * current, otherwise a notification.
   */
  private void onResponsePoke(Contact contact) {
    if (contact != null && isServerPush()) {
      final String userName = contact.realmGet$displayName();
      final String userId = contact.chatWithId();
      final BaseActivity activity = MainApplication.getInstance().getCurrentActivity();
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            new KnockReceiverDialog(activity, userId, userName).show();
          }
        });
      } else {
        NotificationHandler.sendNotification(userId, userName, "just Knocked to you! ", NotificationType.KNOCK);
      }
    }
  }

  private void onResponseDelete(Realm realm) {
    if (AppUtils.isEmpty(ackId)) {
      ackId = getResponseField(String.class, (byte) 61);
    }
    // Response code 101 maps to RECEIVER_DELETED; any other code maps to SENDER_DELETED.
    MessageStatus serverStatus = 101 != getResponseCode() ? MessageStatus.SENDER_DELETED : MessageStatus.RECEIVER_DELETED;

    RealmMessageDBHelper.deleteMessageById(realm, ackId, serverStatus);
  }

  /**
   * A push means the peer confirmed delivery (DELIVERED, server time). Otherwise it echoes this
   * client's own report and stores DELIVERY_SENT.
   */
  private void onResponseDeliveryReport(Realm realm) {
    if (AppUtils.isEmpty(ackId)) {
      ackId = getResponseField(String.class, (byte) 61);
    }

    long serverTsInMillis;
    MessageStatus serverStatus;

    if (isServerPush()) {
      serverStatus = MessageStatus.DELIVERED;
      serverTsInMillis = getResponseField(Number.class, (byte) 24).longValue();
    } else {
      serverStatus = MessageStatus.DELIVERY_SENT;
      // Local time for reports sent by this client
      serverTsInMillis = System.currentTimeMillis();
    }
    RealmMessageDBHelper.updateMsgStatus(realm, ackId, serverStatus, userId, Long.valueOf(serverTsInMillis));
  }

  /**
   * Same split as delivery reports: a push stores READ_BY_RECEIVER with server time, this client's
   * own report stores READ_SENT.
   */
  private void onResponseReadReport(Realm realm) {
    if (AppUtils.isEmpty(ackId)) {
      ackId = getResponseField(String.class, (byte) 61);
    }

    long serverTsInMillis;
    MessageStatus serverStatus;

    if (isServerPush()) {
      serverStatus = MessageStatus.READ_BY_RECEIVER;
      serverTsInMillis = getResponseField(Number.class, (byte) 24).longValue();
    } else {
      serverStatus = MessageStatus.READ_SENT;
      // Local time for reports sent by this client
      serverTsInMillis = System.currentTimeMillis();
    }
    RealmMessageDBHelper.updateMsgStatus(realm, ackId, serverStatus, userId, Long.valueOf(serverTsInMillis));
  }

  /**
   * Maps "false" in any letter case to byte 0 and passes every other value, null included, through
   * unchanged; for example "FALSE" becomes 0 and "abc" stays "abc".
   */
  private Object parseValueForWsApi(String value) {

    Object finalValue = null;

    if ("false".equalsIgnoreCase(value)) {
      finalValue = Byte.valueOf((byte) 0);
    } else {
      finalValue = value;
    }

    return finalValue;
  }

  /**
   * Reverses parseValueForWsApi for incoming fields. Null or byte 0 becomes "false", other bytes
   * their number text (1 becomes "1"), byte arrays are decoded with the platform default charset,
   * and other objects use toString.
   */
  private String parseValueForApp(Object value) {

    String finalValue;

    if (value == null) {
      finalValue = String.valueOf("false");
    } else if (value instanceof Byte) {
      byte boolAsByte = (Byte) value;
      if (boolAsByte == 0) {
        finalValue = Boolean.FALSE.toString();
      } else {
        finalValue = String.valueOf(value);
      }
    } else {
      if (value instanceof String) {
        finalValue = (String) value;
      } else if (value instanceof byte[]) {
        finalValue = new String((byte[]) value);
      } else {
        finalValue = value.toString();
      }
    }
    return finalValue;
  }
}
