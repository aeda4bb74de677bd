/*
 * Decodes a server presence push for one user and turns its last-seen timestamp into display text.
 * The text is recorded in the caller-supplied map and broadcast. No request parameters are added.
 */
package com.norlelor.packets.push;

import com.talsatec.MainApplication;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.utils.AppUtils;
import com.norlelor.packets.WSPacket;

import java.util.Map;

public class WSPushContactPresence extends WSPacket {
    private Map<String, String> presenceMap;

    public WSPushContactPresence(String id, Map<String, String> map) {
        super((byte) 53, id);
        presenceMap = map;
    }

    @Override
    public void addSubParams() {

    }

    @Override
    public void onResponse() {
        String userId = getResponseField(String.class, (byte) 11);

        if (!AppUtils.isEmpty(userId)) {
            long lastSeenTs = getResponseField(Number.class, (byte) 25).longValue();
            String lastSeen = parseLastSeen(lastSeenTs);

            // The map comes from the constructor, so whoever built the packet sees the update
            // after each push.
            presenceMap.put(userId, lastSeen);
            MainApplication.sendBroadCast(AppBroadCastEvent.PRESENCE_UPDATE, userId, lastSeen);
        }
    }

    private String parseLastSeen(long lastSeenTs) {
        // Zero gives Online, a positive timestamp is formatted as a date, and a negative one gives
        // Offline; for example, -1 gives Offline.
        return lastSeenTs == 0 ? "Online"
                : lastSeenTs > 0 ? AppUtils.getFormattedDate(lastSeenTs)
                : "Offline";
    }
}
