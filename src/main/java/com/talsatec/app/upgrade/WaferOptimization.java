/*
 * Runs a one-time local database upgrade behind a progress dialog, then opens the tab screen on
 * the recent chats tab. onCreate registers a receiver for contact sync results, and onResume
 * starts a poll that calls checkSyncStatus and repeats every second while it returns true. Each
 * call acts on the shared upgradeStatus field, which sync results from the broadcast receiver also
 * write. The receiverRegistered flag makes sure the receiver is unregistered exactly once.
 */
package com.talsatec.app.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppProgressDialog;
import com.norlelor.WSManager;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;

/**
 * Upgrades the local Realm database and starts a contact sync before opening the tab screen.
 **/
public class WaferOptimization extends FragmentActivity {
    private Handler uiHandler;
    private AppProgressDialog loadingDialog;
    private FileHandler fileHandler;
    private AppPreferences preferences;
    /**
     * Starts at BEGIN_UPGRADE on each new instance; the persisted flag checked in initializeRealm
     * decides whether the database is reset.
     */
    private UpgradeStatus upgradeStatus = UpgradeStatus.BEGIN_UPGRADE;
    /**
     * True between registerReceiver and the first unregisterReceiver, since Android throws
     * IllegalArgumentException when a receiver is unregistered twice.
     */
    private boolean receiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wafer_optimization);
        fileHandler = MainApplication.getFileHandler();
        preferences = MainApplication.getAppPreferences();
        uiHandler = new Handler();
        loadingDialog = new AppProgressDialog(this);
        loadingDialog.setDialogMsg(AppProgressDialog.Type.WAFER_OPTIMIZATION);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.CONTACTS_SYNC.name());
        registerReceiver(mBroadCastReceiver, intentFilter);
        receiverRegistered = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAppUpgrade();
    }

    private void startAppUpgrade() {
        // Dropping any pending run first keeps a resume from starting a second, parallel poll.
        uiHandler.removeCallbacks(checkSyncStatus);
        checkSyncStatus.run();
    }

    private void onContactSyncCompleted() {
        unregisterReceiver(mBroadCastReceiver);
        receiverRegistered = false;
        upgradeStatus = UpgradeStatus.CONTACT_SYNC_COMPLETED;
    }

    private void onContactSyncFailed() {
        upgradeStatus = UpgradeStatus.CONTACT_SYNC_FAILED;
    }

    private final Runnable checkSyncStatus = new Runnable() {
        @Override
        public void run() {
            if (checkSyncStatus())
                uiHandler.postDelayed(this, 1000);
        }
    };

    private boolean checkSyncStatus() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        // The message shows CONNECTING while there is no authenticated connection, and the
        // optimization text otherwise.
        if (upgradeStatus != UpgradeStatus.UPGRADE_COMPLETE) {
            AppProgressDialog.Type type = (connection == null) ? AppProgressDialog.Type.CONNECTING :
                    AppProgressDialog.Type.WAFER_OPTIMIZATION;
            loadingDialog.setDialogMsg(type);
        }
        boolean isRunning = true;
        // Cases have no break, so execution runs from the matching case through every later one:
        // from BEGIN_UPGRADE it initializes Realm, passes 1 to updateMyContact when the user's
        // local profile file exists and 0 otherwise, starts the sync, starts it again when
        // connected, completes and returns false. Only CONTACT_SYNC_COMPLETED reaches default and
        // returns true.
        switch (upgradeStatus) {
            case BEGIN_UPGRADE:
                initializeRealm();
            case REALM_UPGRADED:
                File file = fileHandler.getLocalFile(Directory.profile, preferences.getUserId());
                RealmContactDBHelper.updateMyContact(file.exists() ? 1L : 0L);
                initializeContactSync();
            case CONTACT_SYNC_FAILED:
                if (connection != null) {
                    initializeContactSync();
                }
            case UPGRADE_COMPLETE:
                markUpgradeComplete();
                isRunning = false;
            default:
                break;
        }

        return isRunning;
    }

    private final BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is keyed by the action name. Its first entry is parsed with
            // Boolean.valueOf, so only "true" in any letter case counts as success, and anything
            // else, null included, counts as failure.
            ArrayList<String> dataList = intent.getStringArrayListExtra(intent.getAction());
            String response = dataList.get(0);
            if (Boolean.valueOf(response)) {
                onContactSyncCompleted();
            } else {
                onContactSyncFailed();
            }
        }
    };

    private void initializeRealm() {
        Realm.init(this);
        // Both branches end at REALM_UPGRADED. The reset runs only while the preference flag is
        // unset, and markUpgradeComplete sets that flag.
        if (preferences.isRealmUpgraded()) {
            upgradeStatus = UpgradeStatus.REALM_UPGRADED;
        } else {
            RealmDBHelper.resetRealm();
            upgradeStatus = UpgradeStatus.REALM_UPGRADED;
        }
    }

    private void markUpgradeComplete() {
        // mark upgrade complete status to preference
        preferences.markRealmUpgraded();
        loadingDialog.dismiss();
        launchTabActivity();
        // The tab screen replaces this one, so Back does not come here to run the upgrade again.
        finish();
    }

    private void launchTabActivity() {
        Intent intent = new Intent(this, TabActivity.class);
        intent.putExtra("whichtab", TabActivity.TAB.RECENT_CHAT);
        // If a TabActivity is already in the task, the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void initializeContactSync() {
        startService(new Intent(this, SyncContactsService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        // Skipped when onContactSyncCompleted has already unregistered the receiver.
        if (receiverRegistered) {
            unregisterReceiver(mBroadCastReceiver);
            receiverRegistered = false;
        }
    }
}
