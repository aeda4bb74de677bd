/*
 * Lets the current user change their profile photo, display name and app language, and opens the
 * account-deletion dialog. The language list is loaded from the static Realm helper in onCreate
 * and that helper is closed in onDestroy, while the screen is refilled from preferences on every
 * onStart. A photo chosen through TakeImageClass comes back in onActivityResult. It is either
 * scaled by BitmapUtils or passed straight to onScaled, and is then uploaded by the file handler;
 * onProfilePicUpload hides the progress bar, re-enables back and redraws the picture. A name typed
 * into the edit field is sent over the authenticated connection when the keyboard's done or enter
 * key fires.
 */
package com.talsatec.app.waferTab.settings.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvaTra.FileHandler;
import com.velvaTra.TakeImageClass;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.registeration.adapter.LanguageAdapter;
import com.talsatec.app.views.wheel.WheelView;
import com.talsatec.app.waferTab.settings.dialog.DeleteAccountDialog;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmStaticDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Language;
import com.talsatec.enums.Directory;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapScaleDelegate;
import com.talsatec.utils.BitmapUtils;
import com.norlelor.WSManager;

import io.realm.RealmResults;

import java.io.File;

/**
 * Implements the click, key, editor, permission and bitmap-scaling callbacks itself, so widgets,
 * TakeImageClass, PermissionManager and BitmapUtils all route their events back into this one
 * instance.
 */
public class ProfileSettingsFragment extends BaseFragment implements View.OnClickListener, PermissionCallBack,
        TextView.OnEditorActionListener, BitmapScaleDelegate, View.OnKeyListener
{

    private static final String TAG = "ProfileSettingsFragment";

    /**
     * backButtonRL is disabled while an upload is running and is also clicked from code by onKey.
     */
    private ImageView backButtonRL, iv_settings_profile_pic;
    private TextView tv_settings_profile, tv_your_number, tv_cancel_account, tv_cancel_account_message, tv_language;
    private EditText tv_edit_name;
    private TextView tv_change_photo,tv_selected_language;
    /**
     * Used only to force the soft keyboard open for the name field.
     */
    private InputMethodManager imm;
    private ProgressBar loading_progress;

    /**
     * Recreated in each onCreateView and writes into the temp directory under the user id;
     * onActivityResult and onAccessPermission both hand their results to it.
     */
    private TakeImageClass mTakeImageClass;
    private RealmStaticDBHelper realmStaticDBHelper;
    /**
     * Loaded once per fragment instance; both the label lookup and the picker wheel index into
     * this same list, so a wheel position maps directly to an element of it.
     */
    private RealmResults<Language> languages;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        realmStaticDBHelper = RealmStaticDBHelper.getInstance();
        // The helper that owns this result stays open until onDestroy closes it.
        languages = realmStaticDBHelper.getLanguageList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setting_profile, container, false);

        initialiseViewVariables(view);
        setListeners();

        // Removes any leftover temp file for this user id before the new TakeImageClass starts
        // writing under the same directory and name.
        MainApplication.getFileHandler().deleteFile(Directory.temp, preferences.getUserId());
        mTakeImageClass = new TakeImageClass(this, Directory.temp, preferences.getUserId());
        mTakeImageClass.setUseFrontCamera(true);
        mTakeImageClass.setIsCustomCamera(true);
        // Shows the stored profile picture until a new one is uploaded.
        MainApplication.getFileHandler().displaySelfProfilePic(iv_settings_profile_pic);
        return view;
    }

    private void setListeners()
    {
        backButtonRL.setOnClickListener(this);
    }

    private void initialiseViewVariables(View view)
    {
        LinearLayout linearEdit = (LinearLayout) view.findViewById(R.id.linearEdit);
        backButtonRL = (ImageView) view.findViewById(R.id.iv_go_back);
        iv_settings_profile_pic = (ImageView) view.findViewById(R.id.iv_settings_profile_pic);
        tv_settings_profile = (TextView) view.findViewById(R.id.tv_contact_frag_header);
        tv_change_photo = (TextView) view.findViewById(R.id.tv_change_photo);
        tv_edit_name = (EditText) view.findViewById(R.id.tv_edit_name);
        tv_your_number = (TextView) view.findViewById(R.id.tv_your_number);
        tv_cancel_account = (TextView) view.findViewById(R.id.tv_cancel_account);
        tv_cancel_account_message = (TextView) view.findViewById(R.id.tv_cancel_account_message);
        tv_selected_language = (TextView) view.findViewById(R.id.tv_selected_language);
        tv_language = (TextView) view.findViewById(R.id.tv_language);
        loading_progress = (ProgressBar) view.findViewById(R.id.loading_progress);
        // The shared header layout has an add-contact icon that this screen hides.
        view.findViewById(R.id.iv_add_contact).setVisibility(View.GONE);
        backButtonRL.setVisibility(View.VISIBLE);

		/*----Set FONT---*/
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();

        tv_settings_profile.setTypeface(typeface, Typeface.BOLD);
        tv_change_photo.setTypeface(typeface);
        tv_edit_name.setTypeface(typeface);
        tv_your_number.setTypeface(typeface);
        tv_cancel_account.setTypeface(typeface);
        tv_cancel_account_message.setTypeface(typeface);
        tv_selected_language.setTypeface(typeface);
        tv_language.setTypeface(typeface);

        iv_settings_profile_pic.setOnClickListener(this);
        tv_cancel_account.setOnClickListener(this);
        tv_selected_language.setOnClickListener(this);
        backButtonRL.setOnClickListener(this);
        tv_edit_name.setOnClickListener(this);
        // Tapping anywhere in the name row forces the keyboard open for the name field.
        linearEdit.setOnClickListener(this);
        tv_settings_profile.setText(getString(R.string.profile));
        // Done and enter from the keyboard reach onEditorAction, which calls updateName.
        tv_edit_name.setOnEditorActionListener(this);

        setResourceText();

        // The root view must be focusable and focused to receive the hardware back key in onKey.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this);
    }

    /**
     * Reapplies every localized label; onLanguageSelected calls it again so the visible text
     * follows a newly picked language.
     */
    private void setResourceText()
    {
        tv_change_photo.setText(getString(R.string.tap_to_change_photo));
        tv_edit_name.setHint(getString(R.string.edit_name_here));
        tv_selected_language.setHint(getString(R.string.edit_language_here));
        tv_cancel_account.setText(getString(R.string.cancel_wafer_account_red));
        tv_cancel_account_message.setText(getString(R.string.cancel_wafer_account));
        tv_settings_profile.setText(getString(R.string.profile));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so a name or language changed while the fragment was stopped is
        // shown again.
        showUserProperty();
    }

    private void showUserProperty()
    {
        tv_edit_name.setText(preferences.getDisplayName());
        // Matches the Language whose isoCode equals the stored preference; that row's details text
        // becomes the language label.
        Language language = languages.where().equalTo("isoCode", preferences.getLanguage()).findFirst();
        setLanguageName(language);

        Contact contact = RealmContactDBHelper.getContactByWaferId(getRealm(), preferences.getUserId());
        // The phone number comes from the contact record whose wafer id equals the user id.
        tv_your_number.setText(contact.realmGet$originalNumber());
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
    {
        // Consumes both the down and up events of the back key so nothing else handles them, but
        // acts only on the up event by clicking the back image, which hides the keyboard and pops
        // the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                backButtonRL.callOnClick();
            return true;
        }
        return false;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_settings_profile_pic:
                AppUtils.hideKeyboard(v);
                // Lets the user pick camera or gallery; the picked image comes back in
                // onActivityResult.
                mTakeImageClass.openSelectImageDialog(getActivity(), this);
                break;
            case R.id.tv_edit_name:
            case R.id.linearEdit:
                imm.showSoftInput(tv_edit_name, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.tv_selected_language:
                showCountryPicker();
                break;
            case R.id.tv_cancel_account:
                DeleteAccountDialog dialog = new DeleteAccountDialog(getActivity());
                dialog.show();
                break;
            case R.id.iv_go_back:
                AppUtils.hideKeyboard(v);
                // Returns to the previous settings screen.
                getFragmentManager().popBackStack();

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // TakeImageClass sees the result first; processing continues here only when its handler
        // returns true.
        if (mTakeImageClass.onActivityResult(requestCode, resultCode, data) == false)
            return;

        switch (requestCode)
        {
            // request 1 is scaled before upload, request 2 is uploaded as it is
            case 1:
            case 2:
                // The picked image's path is read from a static field on TakeImageClass, not from
                // the intent.
                String path = TakeImageClass.sImagePath;
                File imageFile = new File(path);
                // Files under 100 bytes are ignored, so a missing or near-empty capture never
                // starts the progress bar or an upload.
                if (imageFile.exists() && imageFile.length() >= 100)
                {
                    // Progress shows and back stays disabled until onProfilePicUpload reverses
                    // both.
                    loading_progress.setVisibility(View.VISIBLE);
                    backButtonRL.setEnabled(false);

                    if (requestCode == 1)
                    {
                        File output = mTakeImageClass.getImageFile();
                        // Scales into TakeImageClass's output file; this fragment, as
                        // BitmapScaleDelegate, gets onScalingWillBegin and then onScaled with the
                        // result.
                        BitmapUtils.createScaledBitmap(getActivity(), imageFile, this, output);
                    }
                    else
                    {
                        // Request 2 skips scaling and uploads the picked file directly.
                        onScaled(imageFile);
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the helper that backs the languages result.
        if (realmStaticDBHelper != null)
            realmStaticDBHelper.close();
    }

    // shows the progress while the picked image is being scaled
    @Override
    public void onScalingWillBegin()
    {
        loading_progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScaled(File file)
    {
        FileHandler fileHandler = MainApplication.getFileHandler();
        // The upload outcome arrives later through onProfilePicUpload.
        fileHandler.uploadProfilePic(file.getPath(), preferences.getUserId(), false);
    }

    @Override
    protected void onProfilePicUpload(boolean isUploaded, boolean profileSet, String waferId)
    {
        // Progress is hidden and back re-enabled whether or not the upload succeeded.
        super.onProfilePicUpload(isUploaded, profileSet, waferId);
        loading_progress.setVisibility(View.GONE);
        backButtonRL.setEnabled(true);

        String userId = preferences.getUserId();
        // Redraws only for a successful upload of this user's picture; for example, an event
        // carrying another waferId only hides the progress.
        if (isUploaded && userId.equals(waferId))
        {
            FileHandler fileHandler = MainApplication.getFileHandler();
            // Clears this user's cached image entry before displaying the picture again.
            fileHandler.setCachedImage(userId, null);
            fileHandler.displaySelfProfilePic(iv_settings_profile_pic);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // PermissionManager turns the raw grant results into an onAccessPermission call on this
        // fragment.
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission)
    {
        if (permissionGranted)
        {
            // On a grant, TakeImageClass continues the camera or gallery action it was waiting on.
            mTakeImageClass.onAccessPermissionGranted(permission);
        }
        else
        {
            // On a denial, shows the matching explanation dialog for the permission code.
            switch (permission)
            {
                // camera permission
                case 101:
                    PermissionDialog.requestCameraPermission(getContext());
                    break;
                // gallery permission
                case 102:
                    PermissionDialog.requestGalleryPermission(getContext());
                    break;

            }
        }
    }

    /**
     * Function for showing popup screen for selecting the country/language.
     */
    private void showCountryPicker()
    {
        final Dialog dialog_countryList = new Dialog(getContext(), R.style.ThemeDialogCustom);
        dialog_countryList.setContentView(R.layout.dialog_countrylist);

        // Set Width-Height
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog_countryList.getWindow();

        // The width and height settings are skipped if the dialog has no window.
        if (window != null)
        {
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

        // Define and Initialize required variables
        TextView tv_header = (TextView) dialog_countryList.findViewById(R.id.tv_dialog_heading);
        final WheelView mCountryListWV = (WheelView) dialog_countryList.findViewById(R.id.wv_country);
        // Shows seven language rows at a time.
        mCountryListWV.setVisibleItems(7);

        // Set Styles in WheelView
        mCountryListWV.setWheelBackground(R.drawable.wheel_bg_holo);
        mCountryListWV.setWheelForeground(R.drawable.wheel_val_holo);
        // fully transparent white shadows
        mCountryListWV.setShadowColor(0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF);

        // Set Fonts
        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();

        tv_header.setTypeface(typeFace);

        // indexOf gives the wheel position of the current language; the adapter is built from the
        // same list, so the index and the row line up.
        Language language = languages.where().equalTo("isoCode", preferences.getLanguage()).findFirst();
        int preSelectedLangIndex = languages.indexOf(language);

        tv_header.setText(AppUtils.getString(getContext(), R.string.str_pick_language));

        mCountryListWV.setViewAdapter(new LanguageAdapter(getContext(), languages));
        mCountryListWV.setCurrentItem(preSelectedLangIndex);

        TextView doneTV = (TextView) dialog_countryList.findViewById(R.id.tv_done);
        doneTV.setTypeface(typeFace, Typeface.BOLD);

        // Click listener of Done Button
        doneTV.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes first, then the wheel's current index is read back into the
                // same list to get the chosen Language.
                dialog_countryList.dismiss();
                int currIndex = mCountryListWV.getCurrentItem();
                Language selectedLang = languages.get(currIndex);
                onLanguageSelected(selectedLang);
            }
        });

        // Click listener of Back icon pressed
        dialog_countryList.findViewById(R.id.im_back_press).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog_countryList.dismiss();
            }
        });

        // Not cancelable, so only Done or the back icon closes the picker; a back tap keeps the
        // old language.
        dialog_countryList.setCancelable(false);
        dialog_countryList.show();
    }

    private void onLanguageSelected(Language language)
    {
        // The iso code is stored in preferences and applied to the application, then the label and
        // all localized strings are redrawn.
        preferences.setLanguage(language.realmGet$isoCode());
        MainApplication.getInstance().setLanguage(language.realmGet$isoCode());

        setLanguageName(language);
        setResourceText();
    }

    private void setLanguageName(Language language)
    {
        tv_language.setText(language.realmGet$details());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Handles both an IME done action and a hardware enter key-down; the event is null for IME
        // actions, hence the null check.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            updateName();
            return true;
        }
        else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            updateName();
            return true;
        }

        return false;
    }

    private void updateName()
    {
        // Trimmed first, so "  Sam " becomes "Sam" and is not sent when "Sam" is already the
        // display name; empty input is not sent either.
        String editedName = tv_edit_name.getText().toString().trim();
        if (AppUtils.isEmpty(editedName) || editedName.equals(preferences.getDisplayName()))
            return;

        AppUtils.hideKeyboard(tv_edit_name);
        WSManager connection = MainApplication.getAuthenticatedConnection();
        // When there is no authenticated connection, nothing is sent.
        if (connection != null)
            connection.setProfile(editedName, false, null);
    }
}
