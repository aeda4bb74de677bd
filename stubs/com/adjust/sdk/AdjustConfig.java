// Stand-in for Adjust's config (analytics service that can't be reached here).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public void setDefaultTracker(String defaultTracker) {
    }

    public void setEventBufferingEnabled(boolean enabled) {
    }

    public void setSendInBackground(boolean enabled) {
    }
}
