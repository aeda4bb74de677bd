package com.talsatec.enums;

/**
 * <p>States for call session.</p>
 */
public enum CallState {
    /**
     * Names only. This enum makes no ordinal comparisons, so its order carries no meaning here.
     */
    INIT, HANDSHAKE, ACCEPTED, STARTED, DECLINED, COMPLETED
}
