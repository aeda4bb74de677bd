/*
 * Requests deletion of the account identified by the stored phone number. The number is read from
 * preferences each time getRequest runs, and the reply is left entirely to the listener.
 */
package com.norlelor.packets.account;

import com.talsatec.MainApplication;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSKey;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSDeleteAccount extends WSPacket {

    public WSDeleteAccount(OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_DELETE, onWSResponseListener);
    }

    @Override
    public void addSubParams() {

        String number = MainApplication.getAppPreferences().getNumber();
        addRequestParam(WSKey.PARAM_NUM, number);
    }
}
