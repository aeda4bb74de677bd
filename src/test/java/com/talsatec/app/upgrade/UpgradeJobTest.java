/*
 * Tests the launch path taken after an upgrade and the app's version check. start() returns the
 * activity MainActivity hands on to; openTabs builds TabActivity from that intent while holding
 * back its background tasks, then runs them on real threads, so the version check answers only
 * after the tabs have shown. Version documents are set on the S3 stub, and the voice_call flag
 * each one carries changes a preference that the test waits on to know the check has finished.
 */
package com.talsatec.app.upgrade;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.testing.TestServer;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUpdatePopUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {
    /**
     * The application that the runner creates from the manifest.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app at MainActivity and returns the screen it hands on to. */
    private Intent start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the tabs from the start; the version check answers once they show, as on a device. */
    private void openTabs() {
        // Tasks are collected instead of run while TabActivity is set up, and the override is
        // cleared with null before they start.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(TabActivity.class, start()).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each held task runs on its own thread, outside Robolectric's main looper.
        for (Runnable task : background)
            new Thread(task).start();
    }

    private static long updatePopUps() {
        // Counts every AppUpdatePopUp shown so far in the test, so the total grows across openTabs
        // calls instead of resetting.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AppUpdatePopUp).count();
    }

    @Test
    public void pendingUpgradePassesThroughWaferOptimizationToTabs() throws Exception {
        TestServer.registerApp("4915100001601");
        // A false realmUpgraded flag sends the launch through WaferOptimization.
        app.getSharedPreferences("wafer_preferences", Context.MODE_PRIVATE).edit().putBoolean("realmUpgraded", false).commit();
        Intent next = start();
        assertEquals(WaferOptimization.class.getName(), next.getComponent().getClassName());
        WaferOptimization optimization = Robolectric.buildActivity(WaferOptimization.class, next).setup().get();

        // WaferOptimization starts the contact sync, finishes, opens the RECENT_CHAT tab, sets the
        // flag back to true and leaves the user's own contact stored.
        assertEquals(SyncContactsService.class.getName(), shadowOf(optimization).getNextStartedService().getComponent().getClassName());
        assertTrue(optimization.isFinishing());
        Intent tabs = shadowOf(optimization).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(TabActivity.TAB.RECENT_CHAT, tabs.getSerializableExtra("whichtab"));
        assertTrue(MainApplication.getAppPreferences().isRealmUpgraded());
        assertNotNull(RealmContactDBHelper.getContactByWaferId(RealmDBHelper.getRealm(), MainApplication.getMyUserId()));
    }

    @Test
    public void olderInstalledVersionShowsUpdatePopUpAndCurrentShowsNothing() throws Exception {
        TestServer.registerApp("4915100001611");
        AppPreferences preferences = MainApplication.getAppPreferences();
        openTabs();
        // With the server's default document, voice calls end up on and no update dialog appears.
        TestServer.await(preferences::isVoiceCallEnabled);
        assertEquals(0, updatePopUps());

        // Version 1.3.0 with force_upgrade set shows one dialog that has no later option and
        // cannot be cancelled; voice_call false gives the wait below its signal.
        TestServer.s3.setVersionDocument("{\"version\":\"1.3.0\",\"force_upgrade\":true,\"voice_call\":false}");
        openTabs();
        TestServer.await(() -> !preferences.isVoiceCallEnabled());
        assertEquals(1, updatePopUps());
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, popUp.findViewById(R.id.tv_update_later).getVisibility());
        assertFalse(shadowOf(popUp).isCancelable());

        // a fourth part also makes a newer version; a part that is not a number offers nothing
        TestServer.s3.setVersionDocument("{\"version\":\"1.2.9.1\",\"voice_call\":true}");
        openTabs();
        TestServer.await(preferences::isVoiceCallEnabled);
        assertEquals(2, updatePopUps());
        // 1.2.9-beta contains a part that is not a number, so no dialog appears and the total
        // stays at two.
        TestServer.s3.setVersionDocument("{\"version\":\"1.2.9-beta\",\"voice_call\":false}");
        openTabs();
        TestServer.await(() -> !preferences.isVoiceCallEnabled());
        assertEquals(2, updatePopUps());
    }
}
