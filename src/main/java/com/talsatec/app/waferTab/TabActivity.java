/*
 * Main screen with three tabs (contacts, recent chats and settings), each a fragment shown in one
 * frame and created the first time its tab is picked. The launch intent picks the first tab and
 * may carry shared content into the recent chats fragment, and tab clicks swap fragments through
 * setCurrentTab and showFragment. Fragments pushed onto the back stack hide the tab bar, and
 * onBackStackChanged shows it again when the stack empties. currentFragment, the last tab fragment
 * shown, receives forwarded permission and settings results.
 */
package com.talsatec.app.waferTab;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvaTra.FileUtils;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.chat.recent.RecentChatFragment;
import com.talsatec.app.waferTab.chat.share.ShareMessageParcel;
import com.talsatec.app.waferTab.contact.ContactFragment;
import com.talsatec.app.waferTab.settings.SettingFragment;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.tasks.SyncContactsService;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppPreferences;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

public class TabActivity extends BaseActivity implements View.OnClickListener,
        PermissionCallBack, FragmentManager.OnBackStackChangedListener {

    /**
     * Each tab fragment is kept after first creation and reused on later visits, so its arguments
     * are set only once.
     */
    private BaseFragment contactFragment, recentChatFragment, settingFragment, currentFragment;

    private ImageView iv_overlay_contact, iv_overlay_chat, iv_overlay_setting;
    /**
     * The tab last shown; onClick compares against it so that tapping the current tab does
     * nothing.
     */
    private TAB selectedTab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppPreferences preferences = MainApplication.getAppPreferences();
        MainApplication.getInstance().setLanguage(preferences.getLanguage());
        setContentView(R.layout.activity_tab);
        initializeLayoutVariables();
        // While the preference reports the Realm field upgrade as unfinished, each creation starts
        // the contact sync service again.
        if (!preferences.isRealmFieldUpgradeCompleted()) {
            startService(new Intent(this, SyncContactsService.class));
        }
        handleIntent();
    }

    private void initializeLayoutVariables() {
        RelativeLayout tab_contact = (RelativeLayout) findViewById(R.id.rl_inn_contact);
        RelativeLayout tab_chat = (RelativeLayout) findViewById(R.id.rl_inn_chat);
        RelativeLayout tab_setting = (RelativeLayout) findViewById(R.id.rl_inn_setting);
        iv_overlay_contact = (ImageView) findViewById(R.id.img_contact_overlay);
        iv_overlay_chat = (ImageView) findViewById(R.id.img_chat_overlay);
        iv_overlay_setting = (ImageView) findViewById(R.id.img_setting_overlay);

        tab_contact.setOnClickListener(this);
        tab_chat.setOnClickListener(this);
        tab_setting.setOnClickListener(this);


        // onClick casts these tags back to TAB to know which tab was tapped.
        tab_contact.setTag(TAB.CONTACT);
        tab_chat.setTag(TAB.RECENT_CHAT);
        tab_setting.setTag(TAB.SETTINGS);

    }

    private void sendShareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Wafer http://www.messenger.example/");
        // Wraps the fixed invitation text in a chooser so the user picks which app sends it.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_wafer)));
    }

    private void handleIntent() {
        Intent receivedIntent = getIntent();
        if (receivedIntent == null) {
            if (selectedTab == null) {
                selectedTab = TAB.RECENT_CHAT;
            }
            setCurrentTab(selectedTab, null);
        } else {
            // The "whichtab" extra set by the upgrade screen picks the tab; RECENT_CHAT is the
            // default when it is absent.
            selectedTab = (TAB) receivedIntent.getSerializableExtra("whichtab");
            if (selectedTab == null) {
                selectedTab = TAB.RECENT_CHAT;
            }
            ShareMessageParcel shareParcel = null;
            String action = receivedIntent.getAction();
            String type = receivedIntent.getType();
            // This custom action opens the invitation share and still shows the chosen tab.
            if ("com.talsatec.INTENT.SHARE_ACTION".equals(action)) {
                sendShareIntent();
            } else {
                // Content shared into the app from another application
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    String shareContent = null;
                    // Plain text arrives in EXTRA_TEXT. Any other type is read as a stream Uri and
                    // turned into a file path, so sharing an image/jpeg with a content Uri gives
                    // ShareMessageParcel("image/jpeg", path).
                    if ("text/plain".equals(type)) {
                        shareContent = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
                    } else {
                        Uri path = (Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (path != null) {
                            shareContent = FileUtils.getRealPath(this, path);
                        }
                    }
                    // Non-empty shared content overrides the requested tab, since only the recent
                    // chats fragment receives the parcel; empty or unreadable content leaves the
                    // tab as requested.
                    if (AppUtils.isNonEmpty(shareContent)) {
                        selectedTab = TAB.RECENT_CHAT;
                        shareParcel = new ShareMessageParcel(type, shareContent);
                    }
                }
            }
            setCurrentTab(selectedTab, shareParcel);
        }
    }


    @Override
    public void onClick(View v) {
        TAB clickedTab = (TAB) v.getTag();
        if (selectedTab != clickedTab) {
            setCurrentTab(clickedTab, null);
            selectedTab = clickedTab;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService
                (Context.NOTIFICATION_SERVICE);
        // Returning to this screen cancels every notification the app has posted.
        notificationManager.cancelAll();
        MainApplication.getConnection().initWSConnection(true);
        RealmMessageDBHelper.clearBadge(getRealm(), this);
        // Added here and removed in onPause, so the listener is registered once per foreground
        // period and never piles up across resumes.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }


    private void setCurrentTab(TAB showTab, ShareMessageParcel shareMessageParcel) {

        // All overlays are cleared first, so only the chosen tab's overlay shows afterwards.
        iv_overlay_contact.setVisibility(View.INVISIBLE);
        iv_overlay_chat.setVisibility(View.INVISIBLE);
        iv_overlay_setting.setVisibility(View.INVISIBLE);

        switch (showTab) {
            case CONTACT:
                if (contactFragment == null) {
                    contactFragment = new ContactFragment();
                }
                iv_overlay_contact.setVisibility(View.VISIBLE);
                showFragment(contactFragment);
                break;
            case RECENT_CHAT:
                if (recentChatFragment == null) {
                    recentChatFragment = new RecentChatFragment();
                    Bundle args = new Bundle();
                    // The parcel is stored under ACTION_SEND, and is null when nothing was shared;
                    // this runs only when the fragment is first created.
                    args.putParcelable(Intent.ACTION_SEND, shareMessageParcel);
                    recentChatFragment.setArguments(args);
                }
                iv_overlay_chat.setVisibility(View.VISIBLE);
                showFragment(recentChatFragment);
                break;
            case SETTINGS:
                if (settingFragment == null) {
                    settingFragment = new SettingFragment();
                }
                iv_overlay_setting.setVisibility(View.VISIBLE);
                showFragment(settingFragment);
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {

        // A pushed fragment on the back stack is left to the base class to handle.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        // With an empty stack, each tab's fragment is looked up by its simple class name, the tag
        // showFragment gives it. The press reaches the base class only when that fragment is
        // visible; with no visible tab fragment, the press does nothing.
        for (TAB primaryTab : TAB.values()) {
            FragmentManager fm = getSupportFragmentManager();
            Class primaryClass = null;
            switch (primaryTab) {
                case CONTACT:
                    primaryClass = ContactFragment.class;
                    break;
                case RECENT_CHAT:
                    primaryClass = RecentChatFragment.class;
                    break;
                case SETTINGS:
                    primaryClass = SettingFragment.class;
                    break;
                default:
                    break;
            }
            Fragment fragment = fm.findFragmentByTag(primaryClass.getSimpleName());
            if (fragment != null && fragment.isVisible()) {
                Logger.debug(TAG, "found primary tab with: " + primaryTab.name() + " closing");
                super.onBackPressed();
            }
        }
    }

    /**
     * Tab switches go through here: nothing is added to the back stack, and the shown fragment
     * becomes currentFragment.
     */
    private void showFragment(BaseFragment fragment) {
        showFragment(fragment, false);
        currentFragment = fragment;
    }

    /**
     * Pushing onto the back stack records the entry under the fragment's class name and hides the
     * tab bar; tab switches instead remove the current fragment before replacing it. Either way
     * the fragment is tagged with its simple class name, which onBackPressed looks up. This
     * overload leaves currentFragment unchanged.
     */
    public void showFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            findViewById(R.id.ll_tab).setVisibility(View.GONE);
        } else {
            if (currentFragment != null && currentFragment.isAdded())
                transaction.remove(currentFragment);
        }
        transaction.replace(R.id.frame_holder, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }

    @Override
    public void onAccessPermission(boolean isGranted, int requestCode) {
        // The current fragment hears every result first; denials then go to onPermissionDenied by
        // request code.
        if (currentFragment != null) {
            currentFragment.onPermissionStatusChange(isGranted, requestCode);
        }
        if (!isGranted) {
            onPermissionDenied(requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a settings fragment that is current receives activity results.
        if (currentFragment instanceof SettingFragment) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onPermissionDenied(int requestCode) {
        // Only request code 107 is acted on, by asking for contact permission through
        // PermissionDialog; other denials are ignored.
        switch (requestCode) {
            // contact permission request
            case 107: {
                PermissionDialog.requestContactPermission(this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager gets this activity as its PermissionCallBack.
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onBackStackChanged() {
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        // An empty stack restores the tab bar that pushing with addToBackStack hid.
        if (stackHeight == 0) {
            findViewById(R.id.ll_tab).setVisibility(View.VISIBLE);
        }
    }

    /**
     * As an enum it is Serializable by default, which lets it travel in the "whichtab" extra.
     */
    public enum TAB {
        CONTACT,
        RECENT_CHAT,
        SETTINGS
    }
}
