/*
 * Fetches queued offline messages in batches of pullCount, 20 by default, without a listener. A
 * HAS_MORE_OFFLINE_MSGS reply makes the connection poll again, and any other reply code marks
 * offline messages as pulled. A missing reply skips onResponse, so neither call happens.
 */
package com.norlelor.packets.account;

import com.talsatec.MainApplication;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSKey;
import com.norlelor.constants.WSResultCode;
import com.norlelor.packets.WSPacket;

public class WSPollOfflineMessages extends WSPacket {

    private static final int POLL_COUNT = 20;
    private int pullCount;


    public WSPollOfflineMessages() {
        this(POLL_COUNT);
    }

    public WSPollOfflineMessages(int pullCount) {
        super(WSApi.MSG_POLL_OFFLINE, AppUtils.getUUID4());
        this.pullCount = pullCount;
    }

    @Override
    public void addSubParams() {
        addRequestParam(WSKey.PARAM_COUNT, pullCount);
    }

    @Override
    public void onResponse() {

        WSManager connection = MainApplication.getConnection();

        if (getResponseCode() == WSResultCode.HAS_MORE_OFFLINE_MSGS) {
            connection.pollForOfflineMsg();
        } else {
            connection.markOfflinePulled();
        }

    }
}
