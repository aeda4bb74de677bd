/*
 * Checks where MainActivity routes on launch. A fresh install shows RegistrationFragment and
 * leaves the state at initialState. A state of profileSet sends the app on to TabActivity, unless
 * the realmUpgraded preference is false, in which case it goes to WaferOptimization instead.
 */
package com.talsatec.app.activity;

import android.content.Context;
import android.content.Intent;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.registeration.RegistrationFragment;
import com.talsatec.app.upgrade.WaferOptimization;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.enums.RegistrationState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsRegistration() {
        // The runner builds the manifest's application class, so MainApplication's static
        // accessors used below are available.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationFragment);
        assertEquals(RegistrationState.initialState, MainApplication.getAppPreferences().getRegistrationState());
    }

    @Test
    public void registeredAccountRoutesToTabsOrUpgrade() {
        // The state is written directly to preferences, so no registration flow runs in this test.
        MainApplication.getAppPreferences().setRegistrationState(RegistrationState.profileSet);
        assertEquals(TabActivity.class.getName(), nextActivity());

        // commit() writes synchronously, so the next MainActivity built reads realmUpgraded as
        // false.
        RuntimeEnvironment.getApplication().getSharedPreferences("wafer_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("realmUpgraded", false).commit();
        assertEquals(WaferOptimization.class.getName(), nextActivity());
    }

    /**
     * Builds a fresh MainActivity each time, asserts that it finished, and returns the full class
     * name of the activity it started.
     */
    private String nextActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
