// Stand-in for uploaded Twitter media (Twitter can't be reached here, so none is ever made).
package com.twitter.sdk.android.core.models;

public class Media {
    public String mediaIdString;

    private Media() {
    }
}
