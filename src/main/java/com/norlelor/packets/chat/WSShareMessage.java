/*
 * Asks the server to create a share for a stored message. addSubParams sends the message content
 * as DATA-type packet 65, whose id is the message id. On success, onResponse turns the returned
 * share id into a link and saves it on that message.
 */
package com.norlelor.packets.chat;

import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.LinkType;
import com.talsatec.enums.WSMessageType;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

public class WSShareMessage extends WSPacket {

    private Message message;

    public WSShareMessage(Message message, OnWSResponseListener callback) {
        super((byte) 65, message.realmGet$msgId(), callback);
        this.message = message;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 30, WSMessageType.DATA.ordinal());
        // A null thumbnail, and the text of media or sticker messages, are sent as byte 0, the
        // same placeholder used for other absent values.
        if (message.realmGet$msgThumb() == null)
            addRequestParam((byte) 36, (byte) 0);
        else
            addRequestParam((byte) 36, message.realmGet$msgThumb());
        if (message.isMediaMsg())
            addRequestParam((byte) 33, (byte) 0);
        else if (message.hasSticker())
            addRequestParam((byte) 33, (byte) 0);
        else
            addRequestParam((byte) 33, message.realmGet$msgText());

        addRequestParam((byte) 37, parseValueForWsApi(message.realmGet$msgSticker()));
        addRequestParam((byte) 31, parseValueForWsApi(message.realmGet$msgSketch()));
        addRequestParam((byte) 32, parseValueForWsApi(message.realmGet$msgPhoto()));
        // Audio and video carry the message id when that media is present; otherwise "false"
        // becomes byte 0.
        addRequestParam((byte) 34, parseValueForWsApi(message.hasAudio() ? message.realmGet$msgId() : Boolean.FALSE.toString()));
        addRequestParam((byte) 35, parseValueForWsApi(message.hasVideo() ? message.realmGet$msgId() : Boolean.FALSE.toString()));
        // Durations are sent as stored in the message, with no unit conversion here.
        addRequestParam((byte) 100, message.realmGet$audioDur());
        addRequestParam((byte) 101, message.realmGet$videoDur());
    }

    // the server expects byte 0 instead of "false"
    private Object parseValueForWsApi(String src) {
        // The match ignores case, and a null src is returned unchanged.
        return Boolean.FALSE.toString().equalsIgnoreCase(src) ? (byte) 0 : src;
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            String shareId = getResponseField(String.class, (byte) 45);
            final String shareLink = MessageBuilder.getHTTPResourceUrl(shareId, LinkType.SHARE);
            Realm realm = RealmDBHelper.getRealm();
            // The packet id is the message id, so the stored message is looked up by it; if it is
            // no longer stored, nothing is written.
            final Message message = RealmMessageDBHelper.getMessageById(realm, getId());
            if (message != null) {
                // Realm only allows changes to a managed object inside a write transaction, so the
                // link is set there.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        message.realmSet$shareLink(shareLink);
                    }
                });
            }
            // The Realm is closed whether or not the message was found; a failed response never
            // opens one.
            realm.close();
        }
    }
}
