package com.talsatec.enums;

import com.adjust.sdk.AdjustEvent;

@SuppressWarnings("unused")
public enum AnalyticsEvent {
    DOWNLOAD, TOKEN_VERIFIED, INSTALLED, LIMITLESS_MESSAGE, MESSAGE, DELETE_ACCOUNT, RE_INSTALL;

    public static final String TAG = AnalyticsEvent.class.getSimpleName();
    /**
     * Cached copy of values(), because each values() call allocates a new array. All callers share
     * this array, so writing into it affects every user.
     */
    public static final AnalyticsEvent[] values = AnalyticsEvent.values();

    /**
     * Get adjust event for this event.
     *
     * @return {@link AdjustEvent} built from the respective tracker id
     * (null tracker id when none is mapped).
     */
    public AdjustEvent getAdjustEvent() {
        return new AdjustEvent(getAdjustTracker());
    }

    /**
     * @return adjust event tracker id, or null when none is mapped
     */
    private String getAdjustTracker() {
        String res;
        // DELETE_ACCOUNT has no case here. It falls to default and yields a null tracker id.
        switch (this) {
            case DOWNLOAD:
                res = "d0ceyl";
                break;
            case MESSAGE:
                res = "bkgisp";
                break;
            case TOKEN_VERIFIED:
                res = "w4iw85";
                break;
            case INSTALLED:
                res = "lvyldv";
                break;
            case RE_INSTALL:
                res = "lafh4o";
                break;
            case LIMITLESS_MESSAGE:
                res = "b3a7ai";
                break;
            default:
                res = null;
                break;
        }
        return res;
    }
}
