// Stand-in for a posted tweet (Twitter can't be reached here, so none is ever made).
package com.twitter.sdk.android.core.models;

public class Tweet {
    private Tweet() {
    }
}
