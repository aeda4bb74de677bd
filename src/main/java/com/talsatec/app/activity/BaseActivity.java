/*
 * Base for the app's activities. It registers itself as the application's current activity while
 * in front and clears that reference on pause and destroy. It keeps a lazily opened Realm instance
 * that is closed on destroy. Between onStart and onStop it receives contact-sync and
 * profile-picture broadcasts and turns them into calls to overridable hooks, which here only log
 * or do nothing.
 */
package com.talsatec.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.Logger;

import io.realm.Realm;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {
    /**
     * Per-instance tag taken from the runtime subclass name, used in log output and in the
     * application's current-activity logging.
     */
    public String TAG = getClass().getSimpleName();
    private Realm realm;

    protected void onProfilePicUpload(boolean uploaded, boolean profileSet, String waferId) {
        Logger.debug(TAG, "onProfilePicUpload: " + uploaded + " set: " + profileSet + " id: " + waferId);
    }

    protected void onContactSyncCompleted() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().setCurrentActivity(this);
    }

    /**
     * Opened on first use and reused until closeRealm nulls the field, after which the next call
     * opens a fresh instance.
     */
    public Realm getRealm() {
        if (realm == null)
            realm = RealmDBHelper.getRealm();

        return realm;
    }

    protected void closeRealm() {
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    public void executeTransaction(Realm.Transaction transaction) {
        getRealm().executeTransaction(transaction);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.CONTACTS_SYNC.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_SET.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_UPLOADED.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_UPLOAD_FAILED.name());
        // Registered here and unregistered in onStop, so the hooks fire only while the activity is
        // visible.
        registerReceiver(mBroadCastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that a paused activity no longer counts as the current
        // one.
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mBroadCastReceiver);
    }

    @Override
    protected void onDestroy() {
        closeRealm();
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        // The pointer is cleared only when it still refers to this activity, so a newer activity
        // that has already registered itself is left in place.
        Activity currActivity = MainApplication.getInstance().getCurrentActivity();
        if (this.equals(currActivity))
            MainApplication.getInstance().setCurrentActivity(null);
    }

    /**
     * The crop size is the screen width reported by ScreenResolution.
     */
    public int getCropSize() {
        final ScreenResolution r = new ScreenResolution(this);

        return r.getWidth();
    }

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action strings are enum names, so valueOf maps them back. The three profile events
            // read the first list entry, which requires the sender to have passed at least one
            // value.
            final AppBroadCastEvent evt = AppBroadCastEvent.valueOf(intent.getAction());
            final ArrayList<String> data = intent.getStringArrayListExtra(intent.getAction());

            switch (evt) {
                case PROFILE_UPLOAD_FAILED:
                    onProfilePicUpload(false, false, data.get(0));
                    break;

                case PROFILE_UPLOADED:
                    onProfilePicUpload(true, false, data.get(0));
                    break;

                case PROFILE_SET:
                    onProfilePicUpload(true, true, data.get(0));
                    break;

                case CONTACTS_SYNC:
                    onContactSyncCompleted();
                    break;
            }
        }
    };

    /**
     * The default only logs; subclasses override it to react to call notifications.
     */
    public void onCallEvent(final WSNotificationType notificationType, final String paylad, final String userId) {
        Logger.debug(TAG, "onCallEvent: " + notificationType + " paylad: " + paylad + " userid: " + userId);
    }
}
