/*
 * Enum of socket notification kinds; isCreating returns a boxed Boolean, true only for CREATING.
 */
package com.talsatec.enums;

public enum WSNotificationType {
    ERROR, CREATING, PAUSED,
    CALL_INITIATE, CALL_ACCEPTED, CALL_DECLINED, CALL_DATA, CALL_ENDED;

    public static final WSNotificationType[] values = WSNotificationType.values();

    public Boolean isCreating() {
        return this == CREATING;
    }
}
