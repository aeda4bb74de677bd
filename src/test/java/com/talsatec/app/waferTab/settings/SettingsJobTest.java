/*
 * Exercises the settings screen through a registered account: a profile rename that must skip a
 * blank name, a chosen message ringtone, and account deletion that returns the app to
 * registration. openSettings gives every test the same start. The Pool shadow captures what the
 * app's SoundPool loads, so the ringtone test can compare it with an asset.
 */
package com.talsatec.app.waferTab.settings;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.registeration.RegistrationFragment;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.models.Contact;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static com.norlelor.constants.WSResultCode.ERROR_USER_NOT_EXIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pool shadow replaces SoundPool.load for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobTest.Pool.class)
public class SettingsJobTest {

    /**
     * Registers the number, waits until the profile name Alice is acknowledged, marks the Realm
     * field upgrade done and opens the settings tab, waiting for its name row to exist.
     */
    private static TabActivity openSettings(String number) throws Exception {
        TestServer.registerApp(number);
        AtomicBoolean named = new AtomicBoolean();
        MainApplication.getConnection().setProfile("Alice", false, response -> named.set(true));
        // setProfile answers through a callback, so the flag turns that reply into a condition
        // await can poll.
        TestServer.await(named::get);
        MainApplication.getAppPreferences().markRealmFieldUpgradeCompleted();
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        tabs.findViewById(R.id.rl_inn_setting).performClick();
        TestServer.await(() -> tabs.findViewById(R.id.wafer_name_Layout) != null);
        return tabs;
    }

    @Test
    public void newNameReachesContactButEmptyNameIsRefused() throws Exception {
        Peer bob = new Peer("4915100000302", "Bob");
        // Bob lists the app's number as a contact before it registers, so the app's later profile
        // changes are pushed to him.
        bob.request(CONTACTS_ADD, PARAM_CONTACTS, Collections.singletonList("4915100000301"), PARAM_NEW_CONTACTS, (byte) 1);
        TabActivity tabs = openSettings("4915100000301");
        tabs.findViewById(R.id.wafer_name_Layout).performClick();
        TestServer.await(() -> tabs.findViewById(R.id.tv_edit_name) != null);
        EditText name = tabs.findViewById(R.id.tv_edit_name);
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        name.setText("Alice New");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The first push is the Alice set by openSettings; had the blank name been sent, the next
        // push would carry it instead of Alice New.
        assertEquals("Alice", bob.awaitPush(PUSH_CONTACT_PROFILE).get(PARAM_PROFILE_NAME));
        assertEquals("Alice New", bob.awaitPush(PUSH_CONTACT_PROFILE).get(PARAM_PROFILE_NAME));
    }

    /** Records the sound file SoundPool is asked to load. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Last descriptor passed to load, read by the ringtone test; null until a sound is loaded.
         */
        static AssetFileDescriptor loaded;

        @Implementation
        public int load(AssetFileDescriptor afd, int priority) {
            loaded = afd;
            // Returns a fixed sound id, since only the descriptor matters to the test.
            return 1;
        }
    }

    @Test
    public void chosenRingtoneSoundsForMessage() throws Exception {
        // Sets Robolectric's emulated clock to the real time before any message is made.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Peer bob = new Peer("4915100000312", "Bob");
        TabActivity tabs = openSettings("4915100000311");
        MainApplication.getConnection().updateContactList(Collections.singletonList(bob.number), null);
        // Waiting for Bob's Realm row ties his later message to a stored contact.
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(RealmDBHelper.getRealm(), bob.userId) != null);
        tabs.findViewById(R.id.tvNotification).performClick();
        TestServer.await(() -> tabs.findViewById(R.id.relative_single_sound) != null);
        tabs.findViewById(R.id.relative_single_sound).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listRing) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listRing);
        TestServer.await(() -> list.getChildCount() > 1);
        // Position 1 is the second tone; the list fills in asynchronously, hence the wait for more
        // than one child.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((AudioManager) tabs.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        bob.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER, MainApplication.getMyUserId(),
                PARAM_TEXT_MSG, "hi", PARAM_THUMB_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
        TestServer.await(() -> Pool.loaded != null);
        // Descriptors are compared by start offset within the asset package, since each openFd
        // returns a new object.
        assertEquals(tabs.getAssets().openFd("tones/soft_bell.mp3").getStartOffset(), Pool.loaded.getStartOffset());
    }

    @Test
    public void deletedAccountLeavesServerAndAppBackAtRegistration() throws Exception {
        Peer bob = new Peer("4915100000322", "Bob");
        TabActivity tabs = openSettings("4915100000321");
        tabs.findViewById(R.id.wafer_name_Layout).performClick();
        TestServer.await(() -> tabs.findViewById(R.id.tv_cancel_account) != null);
        tabs.findViewById(R.id.tv_cancel_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        // Two dialogs confirm in turn: tv_one on the first, then tv_two on the dialog shown next.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        TestServer.await(() -> tabs.isFinishing());
        // Asking the server about the deleted number must return user-not-exist.
        assertEquals(ERROR_USER_NOT_EXIST, ((Number) bob.request(ACCOUNT_CHECK, PARAM_NUM, "4915100000321").get(PARAM_CODE)).byteValue());
        // The finishing tabs activity started MainActivity, which is built from that intent to see
        // which screen it lands on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationFragment);
        assertNull(MainApplication.getAppPreferences().getUserId());
        assertEquals(0, RealmDBHelper.getRealm().where(Contact.class).count());
    }
}
