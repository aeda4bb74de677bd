/*
 * Shared base for the app's fragments: it loads the app preferences on create, listens while
 * started for contact-sync and profile-picture broadcasts and turns them into overridable
 * callbacks, and hands out a Realm. The receiver is registered in onStart and removed in onStop,
 * so subclasses get these callbacks only between those two calls. getRealm prefers an activity's
 * Realm and opens its own only as a fallback, which onDestroy then closes.
 */
package com.talsatec.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.talsatec.MainApplication;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.Logger;

import io.realm.Realm;

import java.util.ArrayList;

/**
 * This is the super class for all {@link Fragment}.All initialisation code of a Fragment like getting single ton class instance goes here.
 */

public abstract class BaseFragment extends Fragment {

    /**
     * Set from getClass(), so it holds the concrete subclass name rather than BaseFragment.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Realm opened by this fragment only when no activity can supply one; it is the only instance
     * closeRealm closes.
     */
    private Realm realm;

    protected AppPreferences preferences;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = MainApplication.getAppPreferences();
    }

    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.CONTACTS_SYNC.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_SET.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_UPLOADED.name());
        intentFilter.addAction(AppBroadCastEvent.PROFILE_UPLOAD_FAILED.name());
        getContext().registerReceiver(mBroadCastReceiver, intentFilter);
    }

    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(mBroadCastReceiver);
    }

    public void onDestroy() {
        closeRealm();
        super.onDestroy();
    }

    public void onPermissionStatusChange(boolean isGranted, int permissionCode) {

    }

    /**
     * Returns the hosting BaseActivity's Realm, else the current foreground activity's Realm, else
     * a Realm this fragment opens once and caches; borrowed Realms belong to their activity and
     * only the cached one is closed in onDestroy.
     */
    public Realm getRealm() {
        Realm realm = null;
        if (getActivity() instanceof BaseActivity)
            realm = ((BaseActivity) getActivity()).getRealm();
        else if (MainApplication.getInstance().isForeGround())
            realm = MainApplication.getInstance().getCurrentActivity().getRealm();
        else {
            if (this.realm == null)
                this.realm = RealmDBHelper.getRealm();
            realm = this.realm;
        }
        return realm;
    }

    protected void onProfilePicUpload(boolean isUploaded, boolean profileSet, String waferId) {
        Logger.debug(TAG, "onProfilePicUpload: " + isUploaded + " profileSet: " + profileSet + " fileKey: " + waferId);
    }

    protected void onContactSyncCompleted() {

    }

    private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // valueOf cannot fail here because the filter built in onStart admits only these four
            // action names. The payload is a string list stored under the action name itself, and
            // for the profile events its first element is passed on as the id.
            AppBroadCastEvent broadCastEvent = AppBroadCastEvent.valueOf(intent.getAction());
            ArrayList<String> result = intent.getStringArrayListExtra(intent.getAction());
            switch (broadCastEvent) {
                case PROFILE_UPLOAD_FAILED:
                    onProfilePicUpload(false, false, result.get(0));
                    break;
                case PROFILE_UPLOADED:
                    onProfilePicUpload(true, false, result.get(0));
                    break;
                case PROFILE_SET:
                    onProfilePicUpload(true, true, result.get(0));
                    break;
                case CONTACTS_SYNC:
                    onContactSyncCompleted();
                    break;
            }
        }
    };

    private void closeRealm() {
        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    public int getCropSize() {
        return 200;
    }
}
