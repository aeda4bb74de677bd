/*
 * Orders the registration steps; the checks compare ordinals, so the declared order is the rule.
 */
package com.talsatec.enums;

/**
 * The enum Registration state.
 */
public enum RegistrationState {
    initPending,/*0*/
    initialState, requestedToken, verifiedNumber, profilePending,/*4*/
    profileSet, groupsFetch, groupsFetched, cleanup,/*8*/
    contactSyncPending, contactSynced;/*10*/
    public static final RegistrationState[] values = RegistrationState.values();

    public boolean isFreshInstall() {
        return ordinal() < profileSet.ordinal();
    }

    public boolean isVerified() {
        // True only for ordinals 3 to 7, verifiedNumber through groupsFetched; from cleanup on
        // this is false, while isProfileSet stays true.
        return ordinal() >= verifiedNumber.ordinal() && ordinal() < cleanup.ordinal();
    }

    public boolean isProfileSet() {
        return ordinal() >= profileSet.ordinal();
    }
}
