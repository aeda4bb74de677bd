/*
 * Asks whether a phone number is registered by sending it under PARAM_NUM. onResponse turns the
 * reply code into two flags the listener reads afterwards.
 */
package com.norlelor.packets.account;

import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSKey;
import com.norlelor.constants.WSResultCode;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSAccountCheckNumber extends WSPacket {

    private String phoneNumber;
    private boolean isAlreadyTaken;
    private boolean isNewReg;

    public WSAccountCheckNumber(String mobileNumber, OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_CHECK, onWSResponseListener);
        this.phoneNumber = mobileNumber;
    }

    @Override
    public void addSubParams() {
        addRequestParam(WSKey.PARAM_NUM, phoneNumber);
    }

    @Override
    public void onResponse() {
        // Both flags stay false on success or any other code. For example, ERROR_USER_NOT_EXIST
        // (57) sets only isNewReg.
        isAlreadyTaken = getResponseCode() == WSResultCode.ERROR_ALREADY_TAKEN;
        isNewReg = getResponseCode() == WSResultCode.ERROR_USER_NOT_EXIST;
    }

    /**
     * Replaces the base check with the cached flag, which is false until onResponse runs.
     */
    @Override
    public boolean isAlreadyTaken() {
        return isAlreadyTaken;
    }

    public boolean isNewReg() {
        return isNewReg;
    }
}
