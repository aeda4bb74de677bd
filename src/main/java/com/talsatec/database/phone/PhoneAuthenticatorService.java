package com.talsatec.database.phone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class PhoneAuthenticatorService extends Service {
    // Instance field that stores the authenticator object
    private PhoneAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Create a new authenticator object
        mAuthenticator = new PhoneAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before any onBind, so mAuthenticator is set here. Every bind shares its
        // binder.
        return mAuthenticator.getIBinder();
    }
}
