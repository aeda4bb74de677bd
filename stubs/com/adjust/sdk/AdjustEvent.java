// Stand-in for Adjust's event (analytics service that can't be reached here).
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /** An event without a token can't be tracked. */
    public boolean isValid() {
        return eventToken != null && !eventToken.isEmpty();
    }
}
