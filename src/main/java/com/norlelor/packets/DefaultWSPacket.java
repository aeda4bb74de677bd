/*
 * Concrete WSPacket built from just a type and id, with no listener, extra parameters or response
 * handling.
 */
package com.norlelor.packets;

public class DefaultWSPacket extends WSPacket {
    public DefaultWSPacket(Byte packetType, String packetId) {
        super(packetType, packetId);
    }
}
