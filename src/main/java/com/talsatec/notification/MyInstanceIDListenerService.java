/*
 * Handles Firebase token refreshes by storing a new non-empty token, marking notification sync as
 * pending, passing the token to Adjust and the server, then starting MyFcmListenerService.
 */
package com.talsatec.notification;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talsatec.MainApplication;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static void sendToken(String token) {
        // The token reaches the server only when an authenticated connection exists; the
        // pending-sync flag is set before this either way.
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection != null) {
            connection.registerToken(token, null);
        }
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (AppUtils.isEmpty(refreshedToken))
            return;

        AppPreferences appPreferences = AppPreferences.getInstance(this);
        // An unchanged token is ignored, so repeated refresh callbacks cause no extra
        // registration.
        if (refreshedToken.equals(appPreferences.getPushSubscriptionToken()))
            return;

        appPreferences.setPushSubscriptionToken(refreshedToken);
        appPreferences.markNotificationSyncPending(true);

        Adjust.setPushToken(refreshedToken);
        sendToken(refreshedToken);

        Intent intent = new Intent(this, MyFcmListenerService.class);
        startService(intent);
    }
}
