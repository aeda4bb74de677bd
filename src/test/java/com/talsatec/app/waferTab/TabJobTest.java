/*
 * Robolectric tests that drive the tab screen end to end against the test server, with Peer
 * objects playing other users. Every test first calls startTabs, which refills the PhoneBook
 * provider, registers an account, sets its profile, builds TabActivity and runs the contact sync
 * service by hand. The tests then work the contacts list, the profile screen, the chat list or the
 * settings tab. Peers write through the server with send. All waiting goes through
 * TestServer.await, which polls a condition rather than sleeping.
 */
package com.talsatec.app.waferTab;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.contact.ContactListAdapter;
import com.talsatec.app.waferTab.contact.SectionedListItem;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.app.waferTab.settings.SettingFragment;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabJobTest {

    /** The device's phone book: rows of contact id, name and number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so every provider instance Robolectric creates serves the same rows. startTabs
         * clears and refills it, so each test sees only its own entries. Each row is {contact id,
         * display name, number}.
         */
        public static final List<Object[]> rows = new ArrayList<>();

        /**
         * Ignores uri, selection, args and sort, and returns every row. Values are placed by
         * position into the caller's projection, and MatrixCursor.addRow throws unless there are
         * exactly as many values as columns. The sync's projection must therefore have seven
         * columns, starting with id, mime type, name and number.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every row is typed as a phone item, so the sync reads all of them as phone numbers.
            for (Object[] row : rows)
                cursor.addRow(new Object[]{row[0], ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, row[1], row[2], null, null, null});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods do nothing, because the
         * tests only read from it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A registered account with a profile opens the tabs, which start the contact sync; it runs against the server. */
    private TabActivity startTabs(String number, Peer[] members, Object[]... phoneBook) throws Exception {
        // Both contact permissions are granted up front, so the app's permission checks pass under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook.rows.clear();
        // List.of rejects null elements, so passing a null row throws NullPointerException here.
        PhoneBook.rows.addAll(List.of(phoneBook));
        // Registers the provider under the contacts authority, so the app's queries on
        // ContactsContract URIs reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        TestServer.registerApp(number);
        AtomicBoolean profileSet = new AtomicBoolean();
        // setProfile answers asynchronously, so its callback sets a flag that TestServer.await
        // polls. The tabs are built only after the server has confirmed the profile.
        MainApplication.getConnection().setProfile("Me", false, response -> profileSet.set(true));
        TestServer.await(profileSet::get);
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Robolectric records started services but does not run them. The test checks that the
        // recorded intent names SyncContactsService, then runs that intent in-line with
        // handleIntent.
        Intent sync = shadowOf(tabs).getNextStartedService();
        assertEquals(SyncContactsService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncContactsService.class, sync).create().handleIntent();
        // messages from members the app doesn't know yet wait on the server for the next session
        for (Peer member : members)
            TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(tabs.getRealm(), member.userId) != null);
        return tabs;
    }

    /**
     * Clicks the contacts tab, waits for the list to be inflated, then waits until the adapter
     * holds more than rows entries and at least two children are laid out. The count includes the
     * footer. In the first test, passing 6 waits for seven entries: B, Bob, C, Carl, ?, Ann and
     * the footer.
     */
    private ListView openContacts(TabActivity tabs, int rows) throws Exception {
        tabs.findViewById(R.id.rl_inn_contact).performClick();
        TestServer.await(() -> tabs.findViewById(R.id.contacts_list) != null);
        ListView list = tabs.findViewById(R.id.contacts_list);
        // Requiring two laid-out children keeps getChildAt(1), which callers click next, from
        // being null.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > rows && list.getChildCount() > 1);
        return list;
    }

    @Test
    public void contactsTabShowsMembersAndNonMembersInSections() throws Exception {
        // Bob's number matches the peer, so he syncs as a member. Carl has a full number but no
        // account. Ann's number has no country code.
        TabActivity tabs = startTabs("4915100000101", new Peer[]{new Peer("4915100000102", "Bob")}, new Object[]{1L, "Bob", "+4915100000102"},
                new Object[]{2L, "Carl", "+4915100000103"}, new Object[]{3L, "Ann", "030 1234567"});
        ListView list = openContacts(tabs, 6);
        // The footer makes the list wrap ContactListAdapter in a HeaderViewListAdapter. Unwrapping
        // it gives the items alone.
        ContactListAdapter adapter = (ContactListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // members (*) and non-members by letter, numbers without a country code last
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            SectionedListItem item = adapter.getItem(i);
            // Section items have no contact and add their section label. Contact items add the
            // display name, with a star when realmGet$isWafer is true.
            items.add(item.contact == null ? item.section : item.contact.realmGet$displayName() + (item.contact.realmGet$isWafer() ? "*" : ""));
        }
        assertEquals("[B, Bob*, C, Carl, ?, Ann]", items.toString());
        // These positions go through the wrapping adapter. Position 4 is the "?" header, whose
        // sort key label explains the missing country code. Position 6 lies past the six items, so
        // it is the footer, which counts three contacts.
        assertEquals("Country code missing", text(list.getAdapter().getView(4, null, list), R.id.sort_key));
        assertEquals("3 contacts", text(list.getAdapter().getView(6, null, list), R.id.tv_contact_count_footer));

        // Child 1 is Bob, under the B header at 0. The click only records a ProfileActivity
        // intent, so the test builds the activity from it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        assertEquals("Bob", text(profile.getWindow().getDecorView(), R.id.tv_firstname));
        assertEquals("Wafer name: Bob", text(profile.getWindow().getDecorView(), R.id.tv_wafer));
        ListView numbers = profile.findViewById(R.id.contact_type_list);
        assertEquals("+4915100000102", text(numbers.getAdapter().getView(0, null, numbers), R.id.tv_phone_number));

        // a number without country code asks first, then opens the phone book's editor
        list.performItemClick(list.getChildAt(5), 5, 5);
        // Child 5 is Ann's row, the last item before the footer.
        ProfileActivity ann = Robolectric.buildActivity(ProfileActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        numbers = ann.findViewById(R.id.contact_type_list);
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.iv_edit_number).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        assertEquals(Intent.ACTION_EDIT, shadowOf(ann).getNextStartedActivity().getAction());

        // The await passes once the tab switch has put SettingFragment into the frame holder.
        tabs.findViewById(R.id.rl_inn_setting).performClick();
        TestServer.await(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.frame_holder) instanceof SettingFragment);
    }

    @Test
    public void messageOnTabsPutsItsChatOnTopWithUnreadCount() throws Exception {
        Peer bob = new Peer("4915100000202", "Bob"), dave = new Peer("4915100000203", "Dave");
        TabActivity tabs = startTabs("4915100000201", new Peer[]{bob, dave}, new Object[]{1L, "Bob", "+4915100000202"}, new Object[]{2L, "Dave", "+4915100000203"});
        RecyclerView list = tabs.findViewById(R.id.rv_chat_list);
        // Bob writes first and Dave second, so Dave's chat is newest and on top. Bob's second
        // message moves his chat back to the top with two unread, while Dave's row keeps one.
        send(bob, "hi");
        send(dave, "yo");
        TestServer.await(() -> list.getChildCount() > 1 && "Dave".equals(text(list.getChildAt(0), R.id.tv_chat_row_username)));
        send(bob, "there?");
        TestServer.await(() -> "Bob".equals(text(list.getChildAt(0), R.id.tv_chat_row_username)));
        assertEquals("(2)", text(list.getChildAt(0), R.id.tv_chat_row_badge));
        assertEquals("there?", text(list.getChildAt(0), R.id.tv_chat_row_last_message));
        assertEquals("(1)", text(list.getChildAt(1), R.id.tv_chat_row_badge));
    }

    @Test
    public void swipedRowTapOnlyClosesItAndItsDeleteRemovesTheChat() throws Exception {
        Peer eve = new Peer("4915100000402", "Eve");
        TabActivity tabs = startTabs("4915100000401", new Peer[]{eve}, new Object[]{1L, "Eve", "+4915100000402"});
        RecyclerView list = tabs.findViewById(R.id.rv_chat_list);
        send(eve, "hi");
        TestServer.await(() -> list.getChildCount() > 0 && "Eve".equals(text(list.getChildAt(0), R.id.tv_chat_row_username)));
        SwipeLayout row = list.getChildAt(0).findViewById(R.id.swipe_view);
        // Opens the swipe row without animation, so it is open at once.
        row.open(false);
        // While the row is open, a tap only closes it and starts no activity. The second tap opens
        // the chat, with Eve's user id in the chatWithId extra.
        row.findViewById(R.id.iv_row_chat).performClick();
        assertFalse(row.isOpen());
        assertNull(shadowOf(tabs).getNextStartedActivity());
        row.findViewById(R.id.iv_row_chat).performClick();
        assertEquals(eve.userId, shadowOf(tabs).getNextStartedActivity().getStringExtra("chatWithId"));
        // a long press pins the chat to the home screen
        row.findViewById(R.id.iv_row_chat).performLongClick();
        // tv_one confirms the pin in the long-press dialog. The pinned shortcut carries the same
        // chatWithId extra as a tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_one).performClick();
        List<ShortcutInfo> pinned = tabs.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(eve.userId, pinned.get(0).getIntent().getStringExtra("chatWithId"));
        // The earlier tap closed the row, so it is swiped open again before its delete button is
        // tapped.
        row.open(false);
        row.findViewById(R.id.iv_delete_chat).performClick();
        // Passes once the list is empty or its top row is no longer Eve's.
        TestServer.await(() -> list.getChildCount() == 0 || !"Eve".equals(text(list.getChildAt(0), R.id.tv_chat_row_username)));
    }

    @Test
    public void invitingNonMemberSharesTheLinkFromTheServer() throws Exception {
        // No members: Carl is only in the phone book, so his contact is a non-member. Passing 2
        // waits for his section, his row and the footer.
        TabActivity tabs = startTabs("4915100000301", new Peer[0], new Object[]{1L, "Carl", "+4915100000303"});
        ListView list = openContacts(tabs, 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ListView numbers = profile.findViewById(R.id.contact_type_list);
        numbers.getAdapter().getView(0, null, numbers).findViewById(R.id.iv_chat).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        // The stored number has no plus sign. The server fills the contact's resource URL
        // asynchronously, and the invite text is built from it, so the test waits for it first.
        Contact carl = RealmContactDBHelper.getContactByNumber(chat.getRealm(), "4915100000303");
        TestServer.await(() -> carl.realmGet$resourceUrl() != null);
        chat.findViewById(R.id.iv_open_dialog).performClick();
        chat.findViewById(R.id.rel_knocking_text).performClick();
        // Only the dialog's simple class name is compared, so the test does not depend on that
        // class.
        assertEquals("InviteNonWaferDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_send_sms).performClick();
        Intent sms = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS goes through ACTION_SENDTO to Carl's number. Its body ends with the contact's
        // resource URL, read from the same Realm object.
        assertEquals("smsto:+4915100000303", sms.getDataString());
        assertEquals("Chat with me on Wafer: https://chat.messenger.example/nwp/" + carl.realmGet$resourceUrl(), sms.getStringExtra("sms_body"));
    }

    /**
     * The peer pushes a DATA private message to this app's user id. The subtype goes over the wire
     * as the enum ordinal, so reordering WSMessageType changes the value sent.
     */
    private static void send(Peer peer, String text) throws Exception {
        peer.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER, MainApplication.getMyUserId(),
                PARAM_TEXT_MSG, text, PARAM_THUMB_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
    }

    /**
     * findViewById returns null for a missing id, so an absent view throws NullPointerException
     * here. A view of the wrong type throws ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
