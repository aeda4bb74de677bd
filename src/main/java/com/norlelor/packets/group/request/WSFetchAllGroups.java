/*
 * Asks the server for every group the user belongs to (packet type 86). On success it marks
 * registration as having fetched its groups and, if the list in response field 3 is not empty,
 * saves it and asks the authenticated connection to reload those rooms.
 */
package com.norlelor.packets.group.request;

import com.talsatec.MainApplication;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import java.util.List;

public class WSFetchAllGroups extends WSPacket {

    public WSFetchAllGroups(OnWSResponseListener onResponseListener) {
        super((byte) 86, onResponseListener);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            AppPreferences appPreferences = MainApplication.getAppPreferences();
            // The state is set before the list is checked, so an empty reply still counts as
            // groups fetched.
            appPreferences.setRegistrationState(RegistrationState.groupsFetched);
            List groupList = getResponseField(List.class, (byte) 3);
            if (!groupList.isEmpty()) {
                appPreferences.saveGroupsForReload(groupList);
                WSManager instance = MainApplication.getAuthenticatedConnection();
                // With no authenticated connection the list stays saved, but no reload is started
                // here.
                if (instance != null) {
                    instance.reloadMigratedRooms();
                }

            }

        }
    }
}
