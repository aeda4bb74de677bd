package com.talsatec.enums;

/**
 * The enum Forward tab.
 */
public enum ForwardTab {
    RECENT,CONTACT,GROUP;
    /**
     * Cached values() array shared by callers, which avoids a fresh copy per lookup.
     */
    public static final ForwardTab[] values = ForwardTab.values();
}
