/*
 * Routes the user by the stored registration state each time the activity resumes. Registration,
 * number verification and profile creation are shown as fragments in the container. Once
 * registration is complete, it hands off to the tab screen or the upgrade screen and finishes. A
 * cleanup state first wipes the connection, databases, preferences and media, then restarts at the
 * initial state. The fragment field remembers which step is shown, so resuming on the same step
 * does not replace it.
 */
package com.talsatec.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.registeration.CreateProfileFragment;
import com.talsatec.app.registeration.RegistrationFragment;
import com.talsatec.app.registeration.VerifyNumberFragment;
import com.talsatec.app.upgrade.WaferOptimization;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.asyncTasks.CheckVersionAsyncTask;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmStaticDBHelper;
import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

public class MainActivity extends BaseActivity {

    private Fragment fragment;
    private AppPreferences preferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        preferences = MainApplication.getAppPreferences();
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen with back also drops the WebSocket connection.
        super.onBackPressed();

        MainApplication.getInstance().closeConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-evaluated on every resume, so state changes made by the step fragments take effect
        // when the user returns here.
        changeFragment();
    }

    public void changeFragment() {
        // After cleanUpAccount the state is initialState, so the switch below shows the
        // registration fragment; clearing the field forces a new fragment even if one of that type
        // was showing.
        if (preferences.getRegistrationState() == RegistrationState.cleanup) {
            fragment = null;
            cleanUpAccount();
        }

        // The connection is started on each routing pass, including right after cleanup closed it.
        MainApplication.getConnection().initWSConnection(true);

        switch (preferences.getRegistrationState()) {
            // Falls through: after the download event is logged and the state moves to
            // initialState, the initialState branch shows the registration fragment.
            case initPending:
                preferences.setRegistrationState(RegistrationState.initialState);
                Logger.logEvent(AnalyticsEvent.DOWNLOAD, Boolean.TRUE.toString());
            case initialState: {
                // Each instanceof check skips the replacement when the same step is already on
                // screen.
                if (!(fragment instanceof RegistrationFragment)) {
                    fragment = new RegistrationFragment();
                    changeFragment(fragment);
                }
            }
            break;

            case requestedToken:
            case verifiedNumber: {
                if (!(fragment instanceof VerifyNumberFragment)) {
                    fragment = new VerifyNumberFragment();
                    changeFragment(fragment);
                }
            }
            break;

            case profilePending:
            case contactSyncPending: {
                if (!(fragment instanceof CreateProfileFragment)) {
                    fragment = new CreateProfileFragment();
                    changeFragment(fragment);
                }
            }
            break;

            case contactSynced:
            case profileSet:
            case groupsFetch:
            case groupsFetched:
                // Without the upgrade flag the upgrade screen runs first; either way this activity
                // then finishes.
                if (preferences.isRealmUpgraded())
                    launchTabActivity();
                else
                    startActivity(new Intent(this, WaferOptimization.class));

                finish();
                break;
        }
    }

    private void launchTabActivity() {
        if (AppUtils.isConnectingToInternet())
            new CheckVersionAsyncTask().execute();

        // A null field means no step fragment was shown by this activity, as when an already
        // registered user opens the app, so recent chats open; after registration is completed
        // here, contacts open instead.
        TabActivity.TAB whichTab = fragment == null ? TabActivity.TAB.RECENT_CHAT : TabActivity.TAB.CONTACT;
        Intent intent = new Intent(MainActivity.this, TabActivity.class);
        intent.putExtra("whichtab", whichTab);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void cleanUpAccount() {
        // Closes the connection and this activity's Realm before the Realm helpers are reset, then
        // clears preferences and media and sets the state back to initialState for the routing
        // switch.
        MainApplication.getInstance().closeConnection();

        closeRealm();
        RealmStaticDBHelper.reset();
        RealmDBHelper.reset();
        MainApplication.getAppPreferences().clearAllData(this);
        MainApplication.getFileHandler().deleteAllMedia();
        preferences.setRegistrationState(RegistrationState.initialState);
    }

    private void changeFragment(Fragment nextFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Callers assign the incoming fragment to the field first, so this tag is the new
        // fragment's simple class name, and the replacement is stored under that tag.
        String currentFragentName = fragment.getClass().getSimpleName();
        Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragentName);
        if (currentFragment != null && fragment.isAdded())
            fragmentTransaction.remove(fragment);

        fragmentTransaction.replace(R.id.container, nextFragment, currentFragentName);
        // Allows state loss because the swap runs from onResume; a plain commit after the state
        // has been saved would throw.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
