/*
 * Drives the registration flow through MainActivity's fragments against TestServer: country
 * picker, phone number, confirmation dialog, SMS code, then profile name and photo. Each test
 * starts from a fresh MainActivity after setUp grants the needed permissions and starts the
 * server. The helper methods press the same views a user would, and state() and screen() are
 * polled with TestServer.await because the server replies asynchronously. PhoneBook answers the
 * contacts query so that the contact sync has one number to match against the server.
 */
package com.talsatec.app.registeration;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSKey;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.views.wheel.WheelView;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmStaticDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Country;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.RegistrationState;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import io.realm.Realm;
import io.realm.RealmResults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {
    private MainActivity activity;

    /** The phone book: one contact, Bob. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Built with the caller's projection; adding by column name fills only columns in that
            // projection and skips the others.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the Data table's path returns Bob's row; any other URI gets an empty cursor,
            // and his number is stored in spaced international form.
            if (uri.getPath().equals(Data.CONTENT_URI.getPath()))
                cursor.newRow().add(Data.CONTACT_ID, 1L).add(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .add(Data.DISPLAY_NAME, "Bob").add(Phone.NUMBER, "+49 151 00000102");
            return cursor;
        }

        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Grants contact, storage and camera permissions up front so that the flows below are not
        // stopped by permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestServer.start();
        // On a fresh install MainActivity shows the registration screen, which every test begins
        // from.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newNumberRegistersThroughToContactsTab() throws Exception {
        // Bob is registered on the server before the sync runs, so his number can resolve to a
        // member.
        Peer bob = new Peer("4915100000102", "Bob");
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // The local number without country code; with Germany selected the full number becomes
        // 4915100000101.
        enterNumber("15100000101");
        awaitDialog(R.id.tv_one).findViewById(R.id.tv_one).performClick();
        // Waits for both the token state and the verification screen, since the two can change at
        // different moments.
        TestServer.await(() -> state() == RegistrationState.requestedToken && screen() instanceof VerifyNumberFragment);

        // Reads the code that the server issued for this number.
        enterCode(TestServer.smsCode("4915100000101"));
        TestServer.await(() -> state() == RegistrationState.profilePending && screen() instanceof CreateProfileFragment);
        // The activity only requests the sync service, so the test takes that intent and runs the
        // service itself.
        Intent sync = shadowOf(activity).getNextStartedService();
        assertEquals(SyncContactsService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncContactsService.class, sync).create().startCommand(0, 1);
        // Opens and closes a Realm on each poll and passes only when Bob's contact is a member
        // with his own user id.
        TestServer.await(() -> {
            Realm realm = RealmDBHelper.getRealm();
            Contact contact = RealmContactDBHelper.getContactByNumber(realm, bob.number);
            boolean wafer = contact != null && contact.realmGet$isWafer() && bob.userId.equals(contact.realmGet$waferId());
            realm.close();
            return wafer;
        });

        // photo from the camera
        activity.findViewById(R.id.iv_reg_userImage).performClick();
        awaitDialog(R.id.tv_one).findViewById(R.id.tv_one).performClick();
        // Takes the camera request the activity made, so the test can act as the camera for it.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Writes an 8 by 8 PNG to the path the app named in the intent's filePath extra.
        try (FileOutputStream out = new FileOutputStream(camera.intent.getStringExtra("filePath"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for that request, so the app picks up the file just written.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        setName("Alice");
        TestServer.await(() -> activity.isFinishing());
        assertEquals(RegistrationState.profileSet, state());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TabActivity.TAB.CONTACT, next.getSerializableExtra("whichtab"));
        // Bob reads the app's profile from the server; the name and a positive avatar update time
        // show that both were uploaded.
        Map<Byte, Object> alice = bob.request(WSApi.ACCOUNT_PROFILE_GET, WSKey.PARAM_USER,
                MainApplication.getAppPreferences().getUserId());
        assertEquals("Alice", alice.get(WSKey.PARAM_PROFILE_NAME));
        assertTrue(((Number) alice.get(WSKey.PARAM_AVATAR_UPDATE)).longValue() > 0);
    }

    @Test
    public void takenNumberWithWrongCodeStaysOnVerify() throws Exception {
        // Carol holds the number first, so the app treats it as taken and shows an extra dialog
        // with an understood button.
        new Peer("4915100000201", "Carol");
        enterNumber("15100000201");
        awaitDialog(R.id.understood).findViewById(R.id.understood).performClick();
        awaitDialog(R.id.tv_one).findViewById(R.id.tv_one).performClick();
        TestServer.await(() -> state() == RegistrationState.requestedToken && screen() instanceof VerifyNumberFragment);

        // Picks a code sure to be wrong: "4321" if the real code is "1234", and "1234" otherwise.
        enterCode("1234".equals(TestServer.smsCode("4915100000201")) ? "4321" : "1234");
        TestServer.await(() -> "Token does not match".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the state at requestedToken and the verification screen in place.
        assertEquals(RegistrationState.requestedToken, state());
        assertTrue(screen() instanceof VerifyNumberFragment);
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        enterNumber("15100000301");
        awaitDialog(R.id.tv_one).findViewById(R.id.tv_one).performClick();
        TestServer.await(() -> screen() instanceof VerifyNumberFragment);
        enterCode(TestServer.smsCode("4915100000301"));
        TestServer.await(() -> screen() instanceof CreateProfileFragment);

        // A name made only of spaces is refused at once; the checks follow without waiting, so the
        // refusal happens synchronously.
        setName("  ");
        assertEquals(activity.getString(R.string.val_name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(RegistrationState.profilePending, state());
        assertFalse(activity.isFinishing());
    }

    /**
     * Opens the country picker, turns the wheel to Germany's position in the country list,
     * confirms, then enters the local number and presses next.
     */
    private void enterNumber(String local) {
        activity.findViewById(R.id.ed_res_country_code).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.wv_country);
        RealmResults<Country> countries = RealmStaticDBHelper.getInstance().getCountryList();
        // The wheel is set by list index, so the index of Germany in the same country list is
        // used.
        wheel.setCurrentItem(countries.indexOf(countries.where().equalTo("isoCode", "DE").findFirst()));
        picker.findViewById(R.id.tv_done).performClick();
        ((TextView) activity.findViewById(R.id.ed_res_phone_number)).setText(local);
        activity.findViewById(R.id.bt_registration_next).performClick();
    }

    private static Dialog awaitDialog(int viewId) throws Exception {
        // Waits for a showing dialog that contains viewId, because an earlier dialog can still be
        // the latest one.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void enterCode(String code) {
        ((TextView) activity.findViewById(R.id.et_registration_code)).setText(code);
        activity.findViewById(R.id.bt_registration_join_wafer).performClick();
    }

    private void setName(String name) {
        ((TextView) activity.findViewById(R.id.ed_user_name)).setText(name);
        // The profile screen's next button has the same id as the number screen's, so this helper
        // only works once the profile screen shows.
        activity.findViewById(R.id.bt_registration_next).performClick();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RegistrationState state() {
        return MainApplication.getAppPreferences().getRegistrationState();
    }
}
