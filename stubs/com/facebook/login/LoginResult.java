// Stand-in for Facebook's login result (sign-in can't be reached here, so none is ever made).
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
