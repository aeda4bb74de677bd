/*
 * Kinds of notification that NotificationHandler posts; only GROUP_CHAT counts as a group.
 */
package com.talsatec.notification;

public enum NotificationType {
    KNOCK,
    PRIV_CHAT,
    GROUP_CHAT,
    CALL;

    public boolean isGroup() {
        return this == GROUP_CHAT;
    }

    public boolean isPriv() {
        return this == PRIV_CHAT;
    }

    public boolean isKnock() {
        return this == KNOCK;
    }

    public boolean isCall() {
        return this == CALL;
    }
}
