/*
 * Application subclass that holds process-wide singletons and exposes them through static
 * accessors, all backed by a static self reference set in onCreate. onCreate sets up preferences
 * and the app typeface, then crash reporting. It then initialises Realm and the contact observer
 * depending on the stored registration state, configures attribution tracking and starts a
 * background preload of native media libraries. The lazily created handler, preferences and
 * WebSocket manager fields are shared by the static getters. The current activity and the open
 * chat partner are tracked here so other code can ask whether the UI is in front or a given chat
 * is open. The static helpers only work after onCreate has run, because until then the instance is
 * null.
 */
package com.talsatec;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velvaTra.FileHandler;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Composing;
import com.talsatec.database.tasks.ContactObserver;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.RegistrationState;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppTypeFace;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameFilter;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class MainApplication extends MultiDexApplication {

    private static final String TAG = "MainApplication";
    /**
     * Set once in onCreate; every static accessor below dereferences it.
     */
    private static MainApplication mainApp;
    private AppPreferences preferences;
    /**
     * Set by activities in onCreate and onResume and cleared when they pause or are destroyed;
     * read through isForeGround and getCurrentActivity.
     */
    private BaseActivity currentActivity;
    /**
     * Id of the chat currently open, compared case-insensitively by isCurrentChatWith; null or
     * empty means no chat is open.
     */
    private String currentChatPerson;
    private ContactObserver contactObserver;

    private NotificationHandler notificationHandler;
    private FileHandler fileHandler;

    private WSManager wsManager; //singleton instance

    //Custom font
    private Typeface typeFaceTrebuchetMS;

    public static MainApplication getInstance() {
        return mainApp;
    }

    public static String getMyUserId() {
        return getAppPreferences().getUserId();
    }

    /**
     * Uses the enum name as both the intent action and the extra key, so receivers filtering on
     * that action read the payload back under the same name.
     */
    public static void sendBroadCast(AppBroadCastEvent evt, Composing composing) {
        Intent intent = new Intent(evt.name());
        intent.putExtra(evt.name(), composing);
        getInstance().sendBroadcast(intent);
    }

    /**
     * The list extra is added only when at least one value is passed, so otherwise a receiver gets
     * null from getStringArrayListExtra; for example sendBroadCast(PROFILE_SET, "42") sends action
     * PROFILE_SET carrying the list ["42"].
     */
    public static void sendBroadCast(AppBroadCastEvent evt, String... value) {
        Intent intent = new Intent(evt.name());
        if (value != null && value.length > 0)
            intent.putStringArrayListExtra(evt.name(), new ArrayList<String>(Arrays.asList(value)));
        getInstance().sendBroadcast(intent);
    }

    //Chat Object
    public static boolean isCurrentChatWith(String chattingWith) {
        // Returns false when no chat is set; otherwise it matches ignoring case, so "Abc" and
        // "abc" count as the same chat.
        String currChat = getInstance().currentChatPerson;
        return AppUtils.isNonEmpty(currChat) && currChat.equalsIgnoreCase(chattingWith);
    }

    public static void setCurrentChatWith(String chatWith) {
        getInstance().currentChatPerson = chatWith;
    }

    public static FileHandler getFileHandler() {
        return getInstance().getFileHandlerImpl();
    }

    public static NotificationHandler getNotificationHandler() {
        return getInstance().getNotificationHandlerImpl();
    }

    public static AppPreferences getAppPreferences() {
        return getInstance().getAppPreferencesImpl();
    }

    public static WSManager getConnection() {
        return getInstance().getConnectionImpl();
    }

    /**
     * Returns null when offline or not yet authenticated, so callers have to check the result
     * before use.
     */
    public static WSManager getAuthenticatedConnection() {
        return getInstance().getAuthenticatedConnectionImpl();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the static helpers work for everything called later in this method.
        mainApp = this;

        preferences = AppPreferences.getInstance(getApplicationContext());
        typeFaceTrebuchetMS = AppTypeFace.getAppTypeface(this);

        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();

        // Initialize Fabric with crashlytics.
        Fabric.with(this, crashlyticsKit);

        // A fresh install has no old database to migrate, so it is marked as already upgraded and
        // goes straight to Realm initialisation below.
        final RegistrationState regState = preferences.getRegistrationState();
        if (regState.isFreshInstall())
            preferences.markRealmUpgraded();

        // Realm is initialised only once the stored data is marked upgraded; otherwise the
        // database is left untouched here. The contact observer and the message repair run only
        // for users whose profile is already set.
        if (preferences.isRealmUpgraded()) {
            Realm.init(this);
            if (regState.isProfileSet()) {
                startContactChangeListener();
                RealmMessageDBHelper.fixBrokenMessages();
            }
        }

        String environment;
        if ("production".equals("development")) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }

        // The tracking SDK is started with the token, default tracker and environment chosen
        // above; events are sent immediately rather than buffered, and also while the app is in
        // the background.
        AdjustConfig config = new AdjustConfig(
                this,
                "ADJUST_APP_TOKEN",
                environment);
        config.setDefaultTracker("ADJUST_DEFAULT_TRACKER");
        config.setEventBufferingEnabled(false);
        config.setSendInBackground(true);
        Adjust.onCreate(config);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Forwards activity resume and pause to the tracking SDK so it can measure sessions.
        registerActivityLifecycleCallbacks(new AdjustActivityLifecycleCallbacks());
        preloadFFmpeg();
    }

    /**
     * Runs the loads of the FFmpeg filter, grabber and recorder natives and the peer-connection
     * library as a task handed to the file handler. Each load has its own try block, so one
     * failing load only logs its stack trace and the others still run.
     */
    private void preloadFFmpeg() {
        getFileHandlerImpl().submitTask(new Runnable() {
            @Override
            public void run() {
                try {
                    FFmpegFrameFilter.tryLoad();
                } catch (FrameFilter.Exception e) {
                    e.printStackTrace();
                }
                try {
                    FFmpegFrameGrabber.tryLoad();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    FFmpegFrameRecorder.tryLoad();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                //preloading libjingle_peerconnection_so
                try {
                    System.loadLibrary("jingle_peerconnection_so");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only resume and pause forward to the tracking SDK; the other callbacks are required by the
     * interface and do nothing.
     */
    private final class AdjustActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override
        public void onActivityStarted(Activity activity) { }
        @Override
        public void onActivityResumed(Activity activity) { Adjust.onResume(); }
        @Override
        public void onActivityPaused(Activity activity) { Adjust.onPause(); }
        @Override
        public void onActivityStopped(Activity activity) { }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override
        public void onActivityDestroyed(Activity activity) { }
    }

    public void startContactChangeListener() {
        final ContactObserver cObserver = getContactObserver();
        // notifyForDescendants is false, so the observer fires for changes reported on the
        // contacts URI itself but not for narrower descendant URIs.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, cObserver);
    }

    /**
     * Creates the observer on first use and returns the same one afterwards, so onTerminate
     * unregisters the instance that was registered.
     */
    public ContactObserver getContactObserver() {
        if (contactObserver == null)
            contactObserver = new ContactObserver();

        return contactObserver;
    }

    /**
     * A tracked activity that is finishing counts as not in the foreground.
     */
    public boolean isForeGround() {
        return currentActivity != null && !currentActivity.isFinishing();
    }

    /**
     * Returns null rather than a finishing activity, so callers never receive an activity that is
     * on its way out.
     */
    public BaseActivity getCurrentActivity() {
        return isForeGround() ? currentActivity : null;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        Logger.debug(TAG, "setCurrentActivity: " + (currentActivity == null ? "null" : currentActivity.TAG));
        this.currentActivity = currentActivity;
    }

    /**
     * These lazy getters fetch each singleton on the first call and return the cached field
     * afterwards.
     */
    public FileHandler getFileHandlerImpl() {
        if (fileHandler == null)
            fileHandler = FileHandler.getInstance();

        return fileHandler;
    }

    public NotificationHandler getNotificationHandlerImpl() {
        if (notificationHandler == null)
            notificationHandler = NotificationHandler.getInstance();

        return notificationHandler;
    }

    private AppPreferences getAppPreferencesImpl() {
        if (preferences == null)
            preferences = AppPreferences.getInstance(getApplicationContext());

        return preferences;
    }

    public Typeface getAppTypeFace() {
        return typeFaceTrebuchetMS;
    }

    @Override
    public void onTerminate() {
        // The observer is non-null only if startContactChangeListener or getContactObserver ran,
        // so unregistering is skipped otherwise.
        if (contactObserver != null)
            getContentResolver().unregisterContentObserver(contactObserver);

        Logger.debug(TAG, "terminating main app");
        closeConnection();

        super.onTerminate();
    }

    /**
     * Shares the wsManager field with getAuthenticatedConnectionImpl and closeConnection, so all
     * three act on one manager.
     */
    private WSManager getConnectionImpl() {
        if (wsManager == null)
            wsManager = WSManager.getInstance();

        return wsManager;
    }

    public WSManager getAuthenticatedConnectionImpl() {
        WSManager manager = null;

        // Even when the manager is not authenticated it is still created and cached, but null is
        // returned to the caller.
        if (AppUtils.isConnectingToInternet()) {
            if (wsManager == null)
                wsManager = WSManager.getInstance();

            if (wsManager.isAuthenticated())
                manager = wsManager;
        }

        return manager;
    }

    public void closeConnection() {
        // Does nothing when no connection was ever requested.
        if (wsManager != null)
            wsManager.disconnect();
    }

    public void setLanguage(String langCode) {
        Resources res = getResources();

        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Lower-casing with an English locale keeps the conversion independent of the device
        // language, e.g. "EN" becomes "en"; resources read from this object after
        // updateConfiguration use the new locale.
        conf.locale = new Locale(langCode.toLowerCase(Locale.ENGLISH));
        res.updateConfiguration(conf, dm);
    }
}
