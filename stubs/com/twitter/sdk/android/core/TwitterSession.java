// Stand-in for a Twitter user session (sign-in can't be reached here, so none is ever made).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private TwitterSession() {
    }
}
