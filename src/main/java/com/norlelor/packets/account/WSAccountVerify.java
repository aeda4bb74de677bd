/*
 * Submits the verification code with the stored user id, number and verification id, plus a newly
 * generated password. Every reply counts as one attempt. On success, it saves that password as the
 * account password, advances registration to verifiedNumber, tells the shared WSManager the user
 * is authenticated, and logs an analytics event.
 */
package com.norlelor.packets.account;

import com.talsatec.MainApplication;
import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSApiValues;
import com.norlelor.constants.WSKey;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSAccountVerify extends WSPacket {

    private String code;
    private String pass;
    private final AppPreferences preferences;

    public WSAccountVerify(String code, OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_VERIFY, onWSResponseListener);

        this.code = code;
        // Generated once per packet, so resending the same packet reuses it and the saved password
        // matches the one sent.
        this.pass = AppUtils.getLongUUID4();
        preferences = MainApplication.getAppPreferences();
    }

    @Override
    public void addSubParams() {

        addRequestParam(WSKey.PARAM_USER, preferences.getUserId());
        addRequestParam(WSKey.PARAM_NUM, preferences.getNumber());
        addRequestParam(WSKey.PARAM_NEXMO_ID, preferences.getNexmoId());
        addRequestParam(WSKey.PARAM_NEXMO_CODE, code);
        addRequestParam(WSKey.PARAM_PASS, pass);
        addRequestParam(WSKey.PARAM_PUSH_TOKEN_TYPE, WSApiValues.GOOGLE_TOKEN);
        addRequestParam(WSKey.PARAM_DEVICE_VERSION, 20);
    }

    @Override

    public void onResponse() {

        // Runs before the success check, so failing codes also use up an attempt. A missing reply
        // does not, because processResponse skips onResponse.
        preferences.markNexmoAttempt();

        if (isSuccess()) {
            preferences.markRealmUpgraded();
            preferences.setAccountPassword(pass, true);
            preferences.setRegistrationState(RegistrationState.verifiedNumber);

            WSManager connection = WSManager.getInstance();
            connection.onAuthenticated(preferences.getUserId());

            // isSuccess is true inside this branch, so the logged value is always "true".
            Logger.logEvent(AnalyticsEvent.TOKEN_VERIFIED, String.valueOf(isSuccess()));
        }
    }
}
