// Stand-in for Facebook's login manager (sign-in can't be reached here): every login reports an error to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        fail();
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        fail();
    }

    public void logOut() {
    }

    /**
     * Both login calls end here, and the error reaches the callback within the call itself; the
     * library opens a login screen and answers later through the CallbackManager.
     */
    private void fail() {
        if (callback != null) callback.onError(new FacebookException("Facebook sign-in can't be reached"));
    }
}
