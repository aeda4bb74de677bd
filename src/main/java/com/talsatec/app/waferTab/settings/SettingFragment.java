/*
 * Shows the settings tab: the user's display name and profile picture at the top, and a list of
 * entries that each open a sub-screen or a web page. Views are looked up and wired once, when the
 * layout is inflated. The name and picture are reloaded on every resume, so edits made in a
 * sub-screen show on return. Sub-screens replace the content of frame_holder and go on the back
 * stack. Each is tagged with its class name, which lets activity results be routed to the
 * social-credentials screen by that tag.
 */
package com.talsatec.app.waferTab.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.waferTab.settings.fragments.ChatSettingsFragment;
import com.talsatec.app.waferTab.settings.fragments.ProfileSettingsFragment;
import com.talsatec.app.waferTab.settings.fragments.SocialCredentialsFragment;
import com.talsatec.app.waferTab.settings.fragments.VersionInfoFragment;
import com.talsatec.app.waferTab.settings.notification.NotificationFragmentSetting;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppPreferences;

/**
 * Serves as the one click listener for every entry; onClick tells them apart by view id.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept as fields because showUserProperty refreshes them on each resume; the other views are
     * needed only during setup.
     */
    private TextView tv_waferName;
    private ImageView iv_settings_profile_pic;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_tab_setting, container, false);

        initializeViewVariable(contentView);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUserProperty();
    }

    /**
     * Must run before the first onResume, because showUserProperty writes into the two fields set
     * here. The back and add-contact icons of the shared header are hidden on this screen. The
     * header and name are bold, and the entries use the plain app typeface.
     */
    private void initializeViewVariable(final View contentView) {
        iv_settings_profile_pic = (ImageView) contentView.findViewById(R.id.iv_settings_profile_pic);
        TextView tv_contact_frag_header = (TextView) contentView.findViewById(R.id.tv_contact_frag_header);
        tv_waferName = (TextView) contentView.findViewById(R.id.tv_waferName);
        TextView tvChat = (TextView) contentView.findViewById(R.id.tvChat);
        TextView tvNotification = (TextView) contentView.findViewById(R.id.tvNotification);
        TextView tvVersionInfo = (TextView) contentView.findViewById(R.id.tvVersionInfo);
        TextView tvPrivacy = (TextView) contentView.findViewById(R.id.tvPrivacy);
        TextView tvMessenger = (TextView) contentView.findViewById(R.id.tvMessenger);
        TextView tvCredentials = (TextView) contentView.findViewById(R.id.tvCredentials);
        contentView.findViewById(R.id.iv_go_back).setVisibility(View.GONE);
        contentView.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        Typeface typeface = getTypeface();
        tv_contact_frag_header.setTypeface(typeface, Typeface.BOLD);
        tv_waferName.setTypeface(typeface, Typeface.BOLD);
        tvChat.setTypeface(typeface);
        tvNotification.setTypeface(typeface);
        tvVersionInfo.setTypeface(typeface);
        tvPrivacy.setTypeface(typeface);
        tvMessenger.setTypeface(typeface);
        tvCredentials.setTypeface(typeface);
        // The whole name row opens profile settings, not just the text.
        contentView.findViewById(R.id.wafer_name_Layout).setOnClickListener(this);
        tvChat.setOnClickListener(this);
        tvNotification.setOnClickListener(this);
        tvVersionInfo.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
        tvMessenger.setOnClickListener(this);
        tvCredentials.setOnClickListener(this);
        tv_contact_frag_header.setText(getResources().getString(R.string.xml_setting));
    }

    /**
     * Reads the display name and the user's own id from app preferences. It then looks that id up
     * among the Realm contacts to get a Contact, and passes the contact and the image view to the
     * file handler to draw the picture.
     */
    private void showUserProperty() {
        final AppPreferences preference = MainApplication.getAppPreferences();
        tv_waferName.setText(preference.getDisplayName());
        String myUserId = preference.getUserId();
        Contact contact = RealmContactDBHelper.getContactByWaferId(getRealm(), myUserId);
        MainApplication.getFileHandler().displayProfilePic(contact, iv_settings_profile_pic);
    }

    @Override
    public void onClick(final View view) {
        // Ids without a case do nothing. Four entries open in-app screens through goToFragment;
        // privacy and messenger instead start an ACTION_VIEW intent, which hands the web address
        // to whatever app handles it.
        switch (view.getId()) {
            case R.id.wafer_name_Layout:
                goToFragment(new ProfileSettingsFragment());
                break;

            case R.id.tvChat:
                goToFragment(new ChatSettingsFragment());
                break;

            case R.id.tvNotification:
                goToFragment(new NotificationFragmentSetting());
                break;

            case R.id.tvVersionInfo:
                goToFragment(new VersionInfoFragment());
                break;

            case R.id.tvPrivacy:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/terms-and-conditions/"));
                startActivity(i);
                break;

            case R.id.tvMessenger:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/"));
                startActivity(browserIntent);
                break;

            case R.id.tvCredentials:
                goToFragment(new SocialCredentialsFragment());
                break;
        }
    }

    /**
     * Passes a result on only when the social-credentials screen is found in the fragment manager
     * under the tag goToFragment gives it, its class name. If any other screen is showing, the
     * result stops here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(SocialCredentialsFragment.class.getName());
        if(fragment instanceof SocialCredentialsFragment){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses replace rather than add, so only one screen sits in frame_holder at a time.
     * addToBackStack lets popBackStack or the back key return to this list. The tag must stay the
     * class name for the lookup in onActivityResult.
     */
    private void goToFragment(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_holder, fragment, fragment.getClass().getName());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private Typeface getTypeface() {
        return MainApplication.getInstance().getAppTypeFace();
    }
}
