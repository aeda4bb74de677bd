/*
 * Enum of socket message kinds; values caches the constant array once.
 */
package com.talsatec.enums;

public enum WSMessageType {
    ERROR, DATA, TOGGLE_LIKE, POKE, DELETE, DELIVERED, READ;
    public static final WSMessageType[] values = WSMessageType.values();
}
