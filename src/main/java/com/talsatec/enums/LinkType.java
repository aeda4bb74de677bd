/*
 * Enum of link kinds; values caches the constant array once.
 */
package com.talsatec.enums;

public enum LinkType {
    NON,GROUP,PRIV,SHARE,CALL;
    public static final LinkType[] values = LinkType.values();
}
