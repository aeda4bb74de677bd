/*
 * Starts registration for a phone number. On success, it stores the returned user id with the
 * number, the verification id and the allowed number of code attempts. It then sets registration
 * state to requestedToken; WSAccountVerify later reads the stored id and number.
 */
package com.norlelor.packets.account;

import com.talsatec.MainApplication;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSKey;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSAccountRegister extends WSPacket {

    private String number;

    public WSAccountRegister(String number, OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_REGISTER, onWSResponseListener);

        this.number = number;
    }

    @Override
    public void addSubParams() {
        addRequestParam(WSKey.PARAM_NUM, number);
    }

    @Override

    public void onResponse() {
        if (isSuccess()) {
            String nexmoId = getResponseField(String.class, WSKey.PARAM_NEXMO_ID);
            String id = getResponseField(String.class, WSKey.PARAM_USER);
            // The reply must carry a Byte under PARAM_NEXMO_TRIES. If the value is missing or
            // another type, the typed lookup returns null and intValue throws.
            int tries = getResponseField(Byte.class, WSKey.PARAM_NEXMO_TRIES).intValue();

            AppPreferences preferences = MainApplication.getAppPreferences();
            preferences.setAccountCredentials(id, number);
            preferences.setNexmoId(nexmoId);
            preferences.setMaxTokenVerificationAttemptsAllowed(tries);
            preferences.setRegistrationState(RegistrationState.requestedToken);
        }
    }
}
