/*
 * Runs the app's contact sync against an in-memory contacts provider. It checks that the phone
 * contact who has an account gets one chat-action row, that a second sync adds none, and that the
 * row opens the chat with that contact. PhoneBook keeps every inserted row in one static list:
 * phoneContact seeds it, the app's sync reads and writes it through the resolver, and chatRows
 * filters it afterwards. The test first uploads the phone book so Bob is stored with isWafer set,
 * then syncRun binds the sync service as the system would and waits for its result.
 */
package com.talsatec.database.phone;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.talsatec.MainApplication;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneSyncJobTest {
    /**
     * Mimetype of the rows the sync adds, used by chatRows and by the view intent.
     */
    private static final String CHAT = "vnd.android.cursor.item/com.talsatec.chat";

    /** The phone's contacts store: Data rows (and raw contacts) as inserted, read back by mimetype or id. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so rows inserted through a fresh instance are seen by the instance Robolectric
         * registers; nothing here clears it.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // Ids are 1-based list positions: the third insert gets _ID 3 and a uri ending in /3.
            row.put(Data._ID, rows.size() + 1);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A numeric last segment asks for one row by id; Data.CONTENT_URI ends in a word, so
            // it returns every matching row.
            String id = uri.getLastPathSegment();
            for (ContentValues row : rows)
                if (row.containsKey(Data.MIMETYPE) && (args == null || Arrays.asList(args).contains(row.getAsString(Data.MIMETYPE)))
                        && (!TextUtils.isDigitsOnly(id) || id.equals(row.getAsString(Data._ID)))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void phoneContact(long id, String name, String number) {
        ContentValues row = new ContentValues();
        row.put(Data.CONTACT_ID, id);
        row.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        row.put(Data.DISPLAY_NAME, name);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        new PhoneBook().insert(Data.CONTENT_URI, row);
    }

    /** The system's sync manager runs the adapter that the manifest's sync service binds. */
    private static void syncRun(Application app) throws Exception {
        // The action the system uses to find sync adapters; the assertion checks that the manifest
        // maps it to PhoneSyncService.
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        assertEquals(PhoneSyncService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        PhoneSyncService service = Robolectric.buildService(PhoneSyncService.class, bind).create().get();
        AtomicReference<SyncResult> done = new AtomicReference<>();
        // The call below is made as the system uid, as when the sync manager starts a sync.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The callback only records the result; onFinished ends the wait below.
        ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
            @Override public void sendHeartbeat() { }
            @Override public void onFinished(SyncResult result) { done.set(result); }
        }, ContactsContract.AUTHORITY, new Account("Wafer", "com.talsatec"), new Bundle());
        TestServer.await(() -> done.get() != null);
        assertFalse(done.get().hasError());
    }

    private static List<ContentValues> chatRows() {
        List<ContentValues> chat = new ArrayList<>();
        for (ContentValues row : PhoneBook.rows)
            if (CHAT.equals(row.getAsString(Data.MIMETYPE)))
                chat.add(row);
        return chat;
    }

    @Test
    public void syncRunAddsMembersContactActions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Carl has a phone number but no peer account, so he must get no chat row.
        phoneContact(1, "Bob", "+4915100001502");
        phoneContact(2, "Carl", "+4915100001503");
        TestServer.registerApp("4915100001501");
        Peer bob = new Peer("4915100001502", "Bob");
        // Running the upload service directly sends the phone book, and the wait ends once Bob is
        // stored with isWafer set.
        Robolectric.buildIntentService(SyncContactsService.class, new Intent(app, SyncContactsService.class)).create().handleIntent();
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> {
            Contact contact = RealmContactDBHelper.getContactByWaferId(realm, bob.userId);
            return contact != null && contact.realmGet$isWafer();
        });

        syncRun(app);
        // A second run must not add a duplicate, which the count of one confirms.
        syncRun(app);
        List<ContentValues> chat = chatRows();
        assertEquals(1, chat.size());
        // DATA4 holds the number without the plus, DATA2 the display name.
        assertEquals("4915100001502", chat.get(0).getAsString(Data.DATA4));
        assertEquals("Bob", chat.get(0).getAsString(Data.DATA2));

        // the contacts app opens the row's action in the chat with Bob
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Data.CONTENT_URI, chat.get(0).getAsLong(Data._ID)), CHAT);
        assertEquals(ChatActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertFalse(chatActivity.isFinishing());
        assertEquals(true, MainApplication.isCurrentChatWith(bob.userId));
    }
}
