/*
 * Sends a notification token along with a fixed second parameter. When the reply reports success,
 * it clears the flag in app preferences that marks notification sync as pending.
 */
package com.norlelor.packets.notification;

import com.talsatec.MainApplication;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSNotificationSettings extends WSPacket {
    private String token;

    public WSNotificationSettings(String token, OnWSResponseListener onWSResponseListener){
        super((byte) 70, onWSResponseListener);
        this.token = token;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 50, token);
        addRequestParam((byte) 51, (byte) 2);
    }

    @Override
    public void onResponse() {
        // On failure the pending flag stays as it was.
        if(isSuccess())
            MainApplication.getAppPreferences().markNotificationSyncPending(false);
    }
}
