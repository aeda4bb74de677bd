// Stand-in for Facebook's access token (sign-in can't be reached here): there is never a current token.
package com.facebook;

public class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
