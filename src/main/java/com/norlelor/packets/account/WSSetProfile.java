/*
 * Sends the profile name, the stored status and number, and an avatar-updated flag. On success, it
 * saves a name passing AppUtils.isNonEmpty as the display name and updates the user's own contact
 * record. It completes registration if it was waiting on the profile, and logs whether the avatar
 * changed. The contact update gets the current time when the avatar changed and 0 otherwise.
 */
package com.norlelor.packets.account;

import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSApiValues;
import com.norlelor.constants.WSKey;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

public class WSSetProfile extends WSPacket {

    private String profileName;
    private boolean avatarUpdated = false;

    public WSSetProfile(String profileName, boolean avatarUpdated, OnWSResponseListener onWSResponseListener) {
        super(WSApi.ACCOUNT_PROFILE_SET, onWSResponseListener);

        this.profileName = profileName;
        this.avatarUpdated = avatarUpdated;
    }

    @Override
    public void addSubParams() {
        AppPreferences preferences = MainApplication.getAppPreferences();

        String status = preferences.getProfileStatus();
        String number = preferences.getNumber();
        // Booleans go out as WSApiValues bytes; the int is cast back to byte below so the map
        // holds a Byte rather than an Integer.
        int avatarUpdated = this.avatarUpdated ? WSApiValues.TRUE : WSApiValues.FALSE;

        addRequestParam(WSKey.PARAM_NUM, number);
        addRequestParam(WSKey.PARAM_PROFILE_NAME, profileName);
        addRequestParam(WSKey.PARAM_PROFILE_STATUS, status);
        addRequestParam(WSKey.PARAM_AVATAR_UPDATE, (byte) avatarUpdated);
    }

    @Override
    public void onResponse() {
        if (isSuccess()) {
            AppPreferences preferences = MainApplication.getAppPreferences();
            // A name failing this check keeps the existing display name.
            if (AppUtils.isNonEmpty(profileName)) {
                preferences.setWaferDisplayName(profileName);
            }

            RealmContactDBHelper.updateMyContact(avatarUpdated ? System.currentTimeMillis() : 0);
            // Only profilePending advances to profileSet, so later profile edits leave the
            // registration state alone.
            if (preferences.getRegistrationState() == RegistrationState.profilePending) {
                preferences.markRealmUpgraded();
                preferences.setRegistrationState(RegistrationState.profileSet);
            }
            Logger.logEvent(AnalyticsEvent.INSTALLED, String.valueOf(avatarUpdated));
        }

    }
}
