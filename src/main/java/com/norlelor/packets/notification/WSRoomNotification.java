/*
 * Sends a group notification made of the type ordinal and the group id. A server push is decoded
 * into sender, group and type. The result is broadcast as a Composing that carries the group id,
 * under the group typing event.
 */
package com.norlelor.packets.notification;

import com.talsatec.MainApplication;
import com.talsatec.database.models.Composing;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.utils.AppUtils;
import com.norlelor.packets.WSPacket;

public class WSRoomNotification extends WSPacket {
    private String groupId;
    private WSNotificationType type;

    public WSRoomNotification(String packetId) {
        super((byte) 64, packetId);
    }

    public WSRoomNotification(String groupId, WSNotificationType type) {
        super((byte) 64, AppUtils.getUUID4());
        this.groupId = groupId;
        this.type = type;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 38, type.ordinal());
        addRequestParam((byte) 6, groupId);
    }

    @Override
    public void onResponse() {
        if (isServerPush()) {
            final String userId = getResponseField(String.class, (byte) 11);
            final String groupId = getResponseField(String.class, (byte) 6);

            // Both the sender and the group must be present; a push missing either one is dropped.
            if (!AppUtils.isEmpty(userId) && !AppUtils.isEmpty(groupId)) {
                int ordinal = getResponseField(Number.class, (byte) 38, WSNotificationType.ERROR.ordinal()).intValue();

                // An out-of-range ordinal is ignored here, not mapped to ERROR. Any in-range type
                // is broadcast, including ERROR when the field is absent.
                if (ordinal >= 0 && ordinal < WSNotificationType.values.length) {
                    boolean isCreating = WSNotificationType.values[ordinal].isCreating();
                    Composing composing = new Composing(groupId, userId, isCreating);

                    MainApplication.sendBroadCast(AppBroadCastEvent.CHAT_EVENT_GROUP_TYPING, composing);
                }
            }
        }
    }
}
