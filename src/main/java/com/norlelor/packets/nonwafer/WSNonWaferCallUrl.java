/*
 * Builds a request that carries a phone number and, when the reply reports success, keeps the
 * resource path from that reply so the caller can read it through the getter.
 */
package com.norlelor.packets.nonwafer;

import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSNonWaferCallUrl extends WSPacket {
    private final String number;

    private String httpResourcePath;

    public WSNonWaferCallUrl(String number, OnWSResponseListener onWSResponseListener){
        super((byte) 67, onWSResponseListener);
        this.number = number;
    }

    @Override
    public void addSubParams() {
        addRequestParam((byte) 10, number);
    }

    @Override
    public void onResponse() {
        // On failure the path is not set, so the getter returns null.
        if(isSuccess())
            httpResourcePath = getResponseField(String.class, (byte) 45);
    }

    public String getHttpResourcePath() {
        return httpResourcePath;
    }
}
