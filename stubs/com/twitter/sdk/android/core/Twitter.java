// Stand-in for Twitter kit setup (Twitter can't be reached here).
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    public static void initialize(Context context) {
    }
}
