/*
 * Names the in-app broadcast event kinds; values caches the constants once, since values() copies
 * the array on every call.
 */
package com.talsatec.enums;

///< broadcast events
public enum AppBroadCastEvent {
    PRESENCE_UPDATE, MESSAGE_DELETED, CONTACTS_SYNC,
    PROFILE_UPLOADED, PROFILE_SET, PROFILE_UPLOAD_FAILED,
    CHAT_EVENT_GROUP_TYPING, CHAT_EVENT_TYPING, NETWORK_CHANGE;

    public static final AppBroadCastEvent[] values = AppBroadCastEvent.values();
}
