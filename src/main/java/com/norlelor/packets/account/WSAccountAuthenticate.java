/*
 * Logs in with stored credentials: it sends the saved user id and password, a token type and a
 * device version. On success, it tells the shared connection which user is authenticated. On
 * ERROR_USER_PASS_INVALID, it wipes the session: closes the connection, sets registration state to
 * cleanup, and relaunches MainActivity from the current activity so the user can register again.
 * Other codes only reach the listener.
 */
package com.norlelor.packets.account;

import android.content.Intent;

import com.talsatec.MainApplication;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.norlelor.WSManager;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSApiValues;
import com.norlelor.constants.WSKey;
import com.norlelor.constants.WSResultCode;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSAccountAuthenticate extends WSPacket {

    public WSAccountAuthenticate(OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_AUTHENTICATE, onWSResponseListener);
    }

    @Override
    public void addSubParams() {

        AppPreferences preferences = MainApplication.getAppPreferences();
        addRequestParam(WSKey.PARAM_USER, preferences.getUserId());
        addRequestParam(WSKey.PARAM_PASS, preferences.getAccountPassword());
        addRequestParam(WSKey.PARAM_PUSH_TOKEN_TYPE, WSApiValues.GOOGLE_TOKEN);
        // Sent as an int, the same value WSAccountVerify sends.
        addRequestParam(WSKey.PARAM_DEVICE_VERSION, 20);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            AppPreferences preferences = MainApplication.getAppPreferences();
            WSManager connection = MainApplication.getConnection();
            connection.onAuthenticated(preferences.getUserId());
        } else if (getResponseCode() == WSResultCode.ERROR_USER_PASS_INVALID) {
            clearAllData();
        }
    }
    private void clearAllData() {

        MainApplication mainApplication = MainApplication.getInstance();

        mainApplication.closeConnection();

        AppPreferences appPreferences = MainApplication.getAppPreferences();
        appPreferences.setRegistrationState(RegistrationState.cleanup);

        final BaseActivity currentActivity = mainApplication.getCurrentActivity();
        if(currentActivity != null){
            // Launch MainActivity for register
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.finish();
                    Intent i = new Intent(currentActivity, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
                    // MainActivity in the task instead of stacking a new instance.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    currentActivity.startActivity(i);

                }
            });
        }
    }


}
