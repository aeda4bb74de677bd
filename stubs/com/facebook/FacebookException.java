// Stand-in for Facebook's error (sign-in and sharing can't be reached here).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
