/*
 * Persists account identity, registration progress, one-time upgrade and sync flags, user settings
 * and a pending-reload room set in one private preferences file, reached through the shared
 * instance that getInstance returns. Every getter supplies its own default when its key has never
 * been written, so a fresh install reads initPending, null or empty strings and per-setting
 * booleans. Most writes use apply, which updates the in-memory values at once and queues the disk
 * write; setAccountPassword with commit and clearAllData write synchronously instead. The room-set
 * methods are synchronized so their read-copy-write steps do not interleave on the same instance.
 */
package com.talsatec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.enums.RegistrationState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Account, registration and settings values, kept in one SharedPreferences file.
 */
public class AppPreferences {

    /**
     * Every key below lives in this one file; renaming it or any key string leaves values already
     * stored unread, so getters fall back to their defaults.
     */
    private static final String PREF_NAME = "wafer_preferences";

    private static final String KEY_REGISTRATION_STATE = "registrationState";
    private static final String KEY_REALM_UPGRADED = "realmUpgraded";
    private static final String KEY_REALM_FIELD_UPGRADED = "realmFieldUpgraded";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_PASSWORD = "accountPassword";
    private static final String KEY_NEXMO_ID = "nexmoId";
    private static final String KEY_TOKEN_ATTEMPTS = "tokenAttemptsAllowed";
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_PROFILE_STATUS = "profileStatus";
    private static final String KEY_COUNTRY_ISO = "countryISOCode";
    private static final String KEY_COUNTRY_CODE = "countryCode";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_PUSH_TOKEN = "pushToken";
    private static final String KEY_NOTIFICATION_SYNC_PENDING = "notificationSyncPending";
    private static final String KEY_CONTACT_SYNC_NEEDED = "contactSyncToServerNeeded";
    private static final String KEY_INITIAL_CONTACT_SYNC = "initialContactSync";
    private static final String KEY_VOICE_CALL = "voiceCallEnabled";
    private static final String KEY_MEDIA_AUTO_SAVE = "mediaAutoSave";
    private static final String KEY_SINGLE_NOTIFICATION = "singleChatNotification";
    private static final String KEY_GROUP_NOTIFICATION = "groupChatNotification";
    private static final String KEY_SINGLE_NOTIFICATION_PATH = "singleNotificationPath";
    private static final String KEY_GROUP_NOTIFICATION_PATH = "groupNotificationPath";
    private static final String KEY_TEMP_GROUP_NAME = "tempGroupName";
    private static final String KEY_ROOMS_FOR_RELOAD = "roomsForReload";
    private static final String KEY_ANALYTICS_PREFIX = "analytics_";

    /**
     * Held statically; getInstance swaps it when the application context differs, and older
     * references still read and write the same named file.
     */
    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance; comparing with
     * getApplicationContext rather than the passed context lets any Activity or Service get the
     * same instance.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        // one instance per application, so a new application (a test's) gets its own preferences
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new AppPreferences(context.getApplicationContext());

        return instance;
    }

    public RegistrationState getRegistrationState() {
        // The state is stored as its enum ordinal and read back by indexing
        // RegistrationState.values, so reordering or inserting constants changes what an existing
        // install reads, and a stored number past the end of the array throws.
        return RegistrationState.values[prefs.getInt(KEY_REGISTRATION_STATE, RegistrationState.initPending.ordinal())];
    }

    public void setRegistrationState(RegistrationState state) {
        prefs.edit().putInt(KEY_REGISTRATION_STATE, state.ordinal()).apply();
    }

    public boolean isRealmUpgraded() {
        return prefs.getBoolean(KEY_REALM_UPGRADED, false);
    }

    /**
     * Only ever sets true; nothing here resets it except clearAllData.
     */
    public void markRealmUpgraded() {
        prefs.edit().putBoolean(KEY_REALM_UPGRADED, true).apply();
    }

    public boolean isRealmFieldUpgradeCompleted() {
        return prefs.getBoolean(KEY_REALM_FIELD_UPGRADED, false);
    }

    /**
     * Like markRealmUpgraded, this only sets true and only clearAllData undoes it.
     */
    public void markRealmFieldUpgradeCompleted() {
        prefs.edit().putBoolean(KEY_REALM_FIELD_UPGRADED, true).apply();
    }

    public void setAccountCredentials(String userId, String number) {
        // Both values go through one editor, so they are written together.
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_NUMBER, number).apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, null);
    }

    public String getNumber() {
        return prefs.getString(KEY_NUMBER, null);
    }

    /**
     * @param commit true writes synchronously, so the password is on disk before the caller goes on
     */
    public void setAccountPassword(String password, boolean commit) {
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_PASSWORD, password);
        // apply queues the disk write and returns at once; either way later getters in this
        // process see the new value immediately.
        if (commit)
            editor.commit();
        else
            editor.apply();
    }

    public String getAccountPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    public void setNexmoId(String nexmoId) {
        prefs.edit().putString(KEY_NEXMO_ID, nexmoId).apply();
    }

    public String getNexmoId() {
        return prefs.getString(KEY_NEXMO_ID, null);
    }

    public void setMaxTokenVerificationAttemptsAllowed(int attempts) {
        prefs.edit().putInt(KEY_TOKEN_ATTEMPTS, attempts).apply();
    }

    /**
     * The attempts left: WSAccountRegister stores the allowed count and each verify uses one.
     */
    public int getMaxTokenVerificationAttemptsAllowed() {
        // Defaults to zero, so before any count is stored no attempts remain.
        return prefs.getInt(KEY_TOKEN_ATTEMPTS, 0);
    }

    public void markNexmoAttempt() {
        // Read then write with no lock: 3 becomes 2, and from 0 it becomes -1, since nothing here
        // stops it below zero.
        setMaxTokenVerificationAttemptsAllowed(getMaxTokenVerificationAttemptsAllowed() - 1);
    }

    public void setWaferDisplayName(String displayName) {
        prefs.edit().putString(KEY_DISPLAY_NAME, displayName).apply();
    }

    public String getDisplayName() {
        // Defaults to an empty string, not null like most string getters here.
        return prefs.getString(KEY_DISPLAY_NAME, "");
    }

    public String getProfileStatus() {
        return prefs.getString(KEY_PROFILE_STATUS, AppConstants.DEFAULT_WAFER_STATUS);
    }

    public void setCountryISOCode(String isoCode) {
        prefs.edit().putString(KEY_COUNTRY_ISO, isoCode).apply();
    }

    public String getCountryISOCode() {
        return prefs.getString(KEY_COUNTRY_ISO, null);
    }

    public void setCountryCode(String countryCode) {
        prefs.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    public String getCountryCode() {
        return prefs.getString(KEY_COUNTRY_CODE, null);
    }

    public void setLanguage(String language) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply();
    }

    public String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, AppConstants.DEF_LANGUAGE);
    }

    public void setPushSubscriptionToken(String token) {
        prefs.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public String getPushSubscriptionToken() {
        return prefs.getString(KEY_PUSH_TOKEN, null);
    }

    public void markNotificationSyncPending(boolean pending) {
        prefs.edit().putBoolean(KEY_NOTIFICATION_SYNC_PENDING, pending).apply();
    }

    public boolean isNotificationSyncPending() {
        return prefs.getBoolean(KEY_NOTIFICATION_SYNC_PENDING, false);
    }

    public void setContactSyncToServerNeeded(boolean needed) {
        prefs.edit().putBoolean(KEY_CONTACT_SYNC_NEEDED, needed).apply();
    }

    public boolean isContactSyncToServerNeeded() {
        return prefs.getBoolean(KEY_CONTACT_SYNC_NEEDED, false);
    }

    /**
     * True until the first contact sync succeeds.
     */
    public boolean isInitialContactSync() {
        return prefs.getBoolean(KEY_INITIAL_CONTACT_SYNC, true);
    }

    public void markInitialContactSyncComplete() {
        prefs.edit().putBoolean(KEY_INITIAL_CONTACT_SYNC, false).apply();
    }

    public void setVoiceCallEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VOICE_CALL, enabled).apply();
    }

    public boolean isVoiceCallEnabled() {
        // Off until enabled, whereas media auto-save and both notification toggles below default
        // to on.
        return prefs.getBoolean(KEY_VOICE_CALL, false);
    }

    public void setMediaAutoSave(boolean autoSave) {
        prefs.edit().putBoolean(KEY_MEDIA_AUTO_SAVE, autoSave).apply();
    }

    public boolean isMediaAudioSave() {
        // Reads the key written by setMediaAutoSave, defaulting to true.
        return prefs.getBoolean(KEY_MEDIA_AUTO_SAVE, true);
    }

    public void setSingleNotificationSound(boolean enabled) {
        prefs.edit().putBoolean(KEY_SINGLE_NOTIFICATION, enabled).apply();
    }

    public boolean isSingleChatNotification() {
        return prefs.getBoolean(KEY_SINGLE_NOTIFICATION, true);
    }

    public void setGroupChatNotification(boolean enabled) {
        prefs.edit().putBoolean(KEY_GROUP_NOTIFICATION, enabled).apply();
    }

    public boolean isGroupChatNotification() {
        return prefs.getBoolean(KEY_GROUP_NOTIFICATION, true);
    }

    public void setSingleNotificationPath(String path) {
        prefs.edit().putString(KEY_SINGLE_NOTIFICATION_PATH, path).apply();
    }

    public String getSingleNotificationPath() {
        // Both chat kinds fall back to the same AppConstants.NOTIFICATION_SOUND until a path is
        // stored.
        return prefs.getString(KEY_SINGLE_NOTIFICATION_PATH, AppConstants.NOTIFICATION_SOUND);
    }

    public void setGroupNotificationPath(String path) {
        prefs.edit().putString(KEY_GROUP_NOTIFICATION_PATH, path).apply();
    }

    public String getGroupNotificationPath() {
        return prefs.getString(KEY_GROUP_NOTIFICATION_PATH, AppConstants.NOTIFICATION_SOUND);
    }

    public void setTempGroupName(String groupName) {
        prefs.edit().putString(KEY_TEMP_GROUP_NAME, groupName).apply();
    }

    public String getTempGroupName() {
        return prefs.getString(KEY_TEMP_GROUP_NAME, null);
    }

    /**
     * Merges the ids into the stored set, so an id already pending is kept once; the whole set is
     * rewritten on each call.
     */
    public synchronized void saveGroupsForReload(List<String> groupIds) {
        Set<String> rooms = getRoomsForReload();
        rooms.addAll(groupIds);
        prefs.edit().putStringSet(KEY_ROOMS_FOR_RELOAD, rooms).apply();
    }

    /**
     * A copy: the set SharedPreferences returns must not be changed.
     */
    public synchronized Set<String> getRoomsForReload() {
        // An absent key yields an empty set, never null.
        return new HashSet<>(prefs.getStringSet(KEY_ROOMS_FOR_RELOAD, new HashSet<String>()));
    }

    /**
     * Removing an id that is not pending leaves the set unchanged but still rewrites it; sharing
     * the instance lock with saveGroupsForReload keeps a concurrent add from being lost between
     * the read and the write.
     */
    public synchronized void markGroupLoaded(String groupId) {
        Set<String> rooms = getRoomsForReload();
        rooms.remove(groupId);
        prefs.edit().putStringSet(KEY_ROOMS_FOR_RELOAD, rooms).apply();
    }

    public boolean isAnalyticsEventMarked(AnalyticsEvent event) {
        // The key is the prefix plus the enum constant's name, so renaming a constant forgets its
        // mark while reordering the enum does not.
        return prefs.getBoolean(KEY_ANALYTICS_PREFIX + event.name(), false);
    }

    public void markAnalyticsEvent(AnalyticsEvent event) {
        // Only ever sets true, so an event stays marked until clearAllData.
        prefs.edit().putBoolean(KEY_ANALYTICS_PREFIX + event.name(), true).apply();
    }

    /**
     * Wipes every stored value, as on a fresh install.
     */
    public void clearAllData(Context context) {
        // Clears the same named file that prefs reads, with commit so the wipe is on disk before
        // returning; the context argument is used rather than the stored one.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
