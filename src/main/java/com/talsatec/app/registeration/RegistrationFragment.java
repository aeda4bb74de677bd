/*
 * Collects the registration language, country and phone number, checks the number with the server,
 * then starts account registration. Setup binds the views, selects the language at position 1 and
 * a country matched to the device's ISO code; both pickers write the choice into preferences,
 * which the validation, formatting and confirmation text later read. A text watcher enables Next
 * only when the country code plus the typed digits format as an E.164 number. Next sends the
 * number for checking; a taken number shows NumberAlreadyTakenDialog, whose callback reopens the
 * confirmation, while a new number goes straight to confirmation. Confirming stores nothing new
 * and registers with the number that openDialog kept in phoneNumber.
 */
package com.talsatec.app.registeration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.app.registeration.adapter.CountryAdapter;
import com.talsatec.app.registeration.adapter.LanguageAdapter;
import com.talsatec.app.registeration.dialog.NumberAlreadyTakenDialog;
import com.talsatec.app.views.wheel.WheelView;
import com.talsatec.database.helper.RealmStaticDBHelper;
import com.talsatec.database.models.Country;
import com.talsatec.database.models.Language;
import com.talsatec.database.phone.PhoneUtils;
import com.talsatec.enums.AnalyticsEvent;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionDialog;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppOptionsDialog;
import com.talsatec.utils.AppProgressDialog;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.account.WSAccountCheckNumber;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.Locale;

/**
 * Acts as its own click listener, phone-field text watcher, permission callback and
 * NumberAlreadyTakenDialog listener, so all these events converge on the methods below.
 */
public class RegistrationFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
        NumberAlreadyTakenDialog.NumberAlreadyTakenDialogListener, PermissionCallBack {

    /**
     * Position in languageList used for the startup language; the language picker also opens at
     * position 1, so both agree.
     */
    private static final int DEFAULT = 1;
    private static String TAG = "RegistrationFragment";
    private EditText ed_res_country_code, ed_res_phone_number, ed_res_language;
    private TextView tv_logo_desc, tv_welcome, select_lang, type_phone, bottom_copyright;
    private Button next;
    private Typeface mTypeface;
    private Activity mActivity;
    private Context mContext;
    /**
     * One wheel serves both the country and the language picker; it is recreated each time a
     * picker opens, and its current item indexes whichever list was given to its adapter.
     */
    private WheelView mCountryListWV;
    private Dialog countryListDialog;
    /**
     * Set only in openDialog and read by createUserAccount, so registration always uses the number
     * last shown in the confirmation.
     */
    private String phoneNumber;
    /**
     * Wheel positions index straight into these Realm results, so adapters and Done handlers must
     * use the same list objects.
     */
    private RealmResults<Country> countryList;
    private RealmResults<Language> languageList;
    private RealmStaticDBHelper realmStaticDBHelper;
    private AppOptionsDialog reg_dialog;
    /**
     * Created on first confirmation and reused; createUserAccount closes it, so it must exist
     * before that method runs.
     */
    private AppProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because initialiseNormalVariables, called from onCreateView, reads both
        // lists through this helper; it is closed in onDestroy.
        realmStaticDBHelper = RealmStaticDBHelper.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_page_one, container, false);
        // Views must be bound first, because the next call sets typefaces and text on them and
        // writes the selected country into the country field.
        initialiseLayoutVariables(rootView);
        initialiseNormalVariables();
        // Any touch on the background hides the soft keyboard; returning true consumes the event.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(mContext, mActivity.getWindow().getDecorView().getWindowToken());
                return true;
            }
        });
        return rootView;
    }

    private void initialiseLayoutVariables(View rootView) {
        next = (Button) rootView.findViewById(R.id.bt_registration_next);
        ed_res_country_code = (EditText) rootView.findViewById(R.id.ed_res_country_code);
        ed_res_phone_number = (EditText) rootView.findViewById(R.id.ed_res_phone_number);
        ed_res_language = (EditText) rootView.findViewById(R.id.ed_res_language);
        bottom_copyright = (TextView) rootView.findViewById(R.id.tv_res_bottom_copyright);
        select_lang = (TextView) rootView.findViewById(R.id.tv_res_select_lang);
        type_phone = (TextView) rootView.findViewById(R.id.tv_res_type_phone);
        tv_logo_desc = (TextView) rootView.findViewById(R.id.tv_reg_logo_desc);
        tv_welcome = (TextView) rootView.findViewById(R.id.tv_reg_welcome_wafer);
        next.setOnClickListener(this);
        ed_res_country_code.setOnClickListener(this);
        ed_res_language.setOnClickListener(this);
        // Only the phone field is watched; changing country does not re-run afterTextChanged, so
        // the Next state is updated when the number is next edited.
        ed_res_phone_number.addTextChangedListener(this);
    }

    private void initialiseNormalVariables() {
        mActivity = getActivity();
        mContext = getActivity();
        mTypeface = MainApplication.getInstance().getAppTypeFace();
        bottom_copyright.setTypeface(mTypeface);
        select_lang.setTypeface(mTypeface);
        type_phone.setTypeface(mTypeface);
        ed_res_country_code.setTypeface(mTypeface);
        ed_res_language.setTypeface(mTypeface);
        ed_res_phone_number.setTypeface(mTypeface);
        next.setTypeface(mTypeface);
        tv_logo_desc.setTypeface(mTypeface);
        tv_welcome.setTypeface(mTypeface);
        // The country is chosen before the language; if no country matches, the field stays empty
        // and preferences keep whatever country values they already held.
        initCountryList();
        languageList = realmStaticDBHelper.getLanguageList();
        // Uses position 1 of the language list, so the list must have at least two entries.
        Language defaultLanguage = languageList.get(DEFAULT);
        setLanguageCode(defaultLanguage);
        MainApplication.getInstance().setLanguage(defaultLanguage.isoCode);
        setResourceString();
    }

    private void setResourceString() {
        // getString needs the fragment attached; this runs again after every language choice so
        // the labels are reloaded after MainApplication.setLanguage.
        if (isAdded()) {
            tv_welcome.setText(getString(R.string.xml_welcome_wafer));
            tv_logo_desc.setText(getString(R.string.xml_compose_unique));
            select_lang.setText(getString(R.string.xml_select_language));
            type_phone.setText(getString(R.string.xml_type_ph_no));
            next.setText(getString(R.string.xml_next));
            bottom_copyright.setText(getString(R.string.copy_right));
            ed_res_language.setHint(getString(R.string.hint_lang));
            ed_res_country_code.setHint(getString(R.string.hint_country));
            ed_res_phone_number.setHint(getString(R.string.hint_phone_number));
        }
    }

    private void initCountryList() {
        countryList = realmStaticDBHelper.getCountryList();
        final String isoCode = getPhoneIsoCode();
        // Matches the device ISO code ignoring case, so "us" would select a country stored as
        // "US"; only the first match is used.
        Country country = countryList.where().equalTo("isoCode", isoCode, Case.INSENSITIVE).findFirst();
        if (country != null) {
            setCountryCode(country);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a denied permission is asked for again each time the fragment
        // becomes visible.
        PermissionManager.galleryPermission(getActivity(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands the result to PermissionManager, which reports back through onAccessPermission.
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        if (!permissionGranted) {
            // Only a denial needs action: a dialog is shown asking for the permission again.
            PermissionDialog.requestPermission(getContext(), permission);
        }
    }

    @Override
    public void onDestroy() {
        realmStaticDBHelper.close();
        super.onDestroy();
    }

    private void openDialog(String number) {
        if (isAdded()) {
            // Saved for createUserAccount, which runs when the user confirms with the tv_one
            // option.
            phoneNumber = number;
            // Built once with this fragment as listener; later calls only replace the header text,
            // and the tv_one case in onClick dismisses it.
            if (reg_dialog == null) {
                reg_dialog = new AppOptionsDialog(getActivity(), this);
                reg_dialog.setOptionOne(R.string.xml_ok, R.color.purple_color);
                reg_dialog.setOptionBack(R.string.xml_modify);
            }

            StringBuffer desc_buffer = new StringBuffer();

            String localNumber = ed_res_phone_number.getText().toString();
            // Country code from preferences plus the local digits as typed, e.g. code 1 and
            // 5551234 give "(1) 5551234".
            String phoneNumberMessage = String.format(Locale.ENGLISH, "(%s) %s",
                    preferences.getCountryCode(), localNumber);
            SpannableString spannable = new SpannableString(phoneNumberMessage);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), 0);

            // Message order: check-number text, the formatted number, then the SMS notice,
            // separated by blank lines.
            desc_buffer.append(getString(R.string.xml_check_phone_number));
            desc_buffer.append("\n\n");
            desc_buffer.append(spannable);
            desc_buffer.append("\n\n");
            desc_buffer.append(getString(R.string.xml_sms_confirm));

            reg_dialog.setHeaderText(desc_buffer);
            reg_dialog.show();
        }
    }

    /**
     * Builds a new dialog each time; the flag chooses the header, the adapter and which list the
     * Done button reads back from.
     */
    private void showLanguageCountryPicker(final boolean showCountryPicker) {
        countryListDialog = new Dialog(mActivity, R.style.ThemeDialogCustom);
        countryListDialog.setContentView(R.layout.dialog_countrylist);
        Window dialogWindow = countryListDialog.getWindow();
        // Widens the dialog to the full screen width while keeping its height to its content.
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogWindow.getAttributes());
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
        TextView tv_header = (TextView) countryListDialog.findViewById(R.id.tv_dialog_heading);
        mCountryListWV = (WheelView) countryListDialog.findViewById(R.id.wv_country);
        mCountryListWV.setVisibleItems(5);
        mCountryListWV.setSoundEffectsEnabled(true);
        mCountryListWV.setWheelBackground(R.drawable.wheel_bg_holo);
        mCountryListWV.setWheelForeground(R.drawable.wheel_val_holo);
        mCountryListWV.setShadowColor(0x00FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
        tv_header.setTypeface(mTypeface);

        if (showCountryPicker) {
            tv_header.setText(getString(R.string.str_pick_country));
            mCountryListWV.setViewAdapter(new CountryAdapter(mActivity, countryList));
            // Falls back to position 2 when no country matches the device ISO code; otherwise
            // opens at the matched country's index.
            int selectedIndex = 2;
            final String isoCode = getPhoneIsoCode();
            Country country = countryList.where().equalTo("isoCode", isoCode, Case.INSENSITIVE).findFirst();
            if (country != null) {
                selectedIndex = countryList.indexOf(country);
            }
            mCountryListWV.setCurrentItem(selectedIndex);
        } else {
            tv_header.setText(AppUtils.getString(mContext, R.string.str_pick_language));
            mCountryListWV.setViewAdapter(new LanguageAdapter(mActivity, languageList));
            mCountryListWV.setCurrentItem(1);
        }

        TextView doneTV = (TextView) countryListDialog.findViewById(R.id.tv_done);
        doneTV.setTypeface(mTypeface, Typeface.BOLD);
        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheel keeps its position after dismiss, so the index read next is the one
                // the user chose.
                countryListDialog.dismiss();
                final int selectedCountryIndex = mCountryListWV.getCurrentItem();
                if (showCountryPicker) {
                    final Country country = countryList.get(selectedCountryIndex);
                    setCountryCode(country);
                } else {
                    final Language language = languageList.get(selectedCountryIndex);
                    setLanguageCode(language);
                }
            }
        });
        // The back arrow goes through onClick, which dismisses this dialog via AppUtils.
        countryListDialog.findViewById(R.id.im_back_press).setOnClickListener(this);
        if (!countryListDialog.isShowing()) {
            countryListDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.im_back_press:
                AppUtils.dismissDialog(countryListDialog);
                break;

            // Checks run in order: language, then country, then number; an empty number returns
            // with no message.
            case R.id.bt_registration_next: {
                AppUtils.hideKeyboard(view);
                String countryCode = ed_res_country_code.getText().toString().trim();
                String number = ed_res_phone_number.getText().toString().trim();
                String language = ed_res_language.getText().toString().trim();
                if (AppUtils.isEmpty(language)) {
                    Toast.makeText(mContext, R.string.val_country, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppUtils.isEmpty(countryCode)) {
                    Toast.makeText(mContext, R.string.val_country_code, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (AppUtils.isEmpty(number)) {
                    return;
                }
                // Prefixes the stored country code to the digits and formats them as E.164 for the
                // stored ISO country; an empty result means the number is rejected with a toast.
                number = String.format(Locale.ENGLISH, "%s%s", preferences.getCountryCode(), number);
                number = PhoneUtils.formatNumber(number, preferences.getCountryISOCode(),
                        PhoneNumberUtil.PhoneNumberFormat.E164);
                if (AppUtils.isEmpty(number)) {
                    Toast.makeText(mContext, R.string.val_phone_number, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every "+" is removed before sending, so the server check and the later
                // registration receive digits only.
                checkAccountNumber(number.replace("+", ""));
            }
            break;

            case R.id.tv_one:
                // Confirmation accepted: the progress dialog is shown before registration because
                // createUserAccount closes it on every path.
                reg_dialog.dismiss();
                // The progress dialog is created lazily and reused. It is closed in the
                // registration response, or at once when there is no connection.
                if (progressDialog == null)
                    progressDialog = new AppProgressDialog(getActivity());
                progressDialog.showOnlyProgress();
                createUserAccount();
                break;
            case R.id.tv_back:
                // Modify option: the dialog is left to close itself and the phone field is made
                // focusable for editing.
                ed_res_phone_number.setFocusable(true);
                break;
            case R.id.ed_res_language:
            case R.id.ed_res_country_code:
                // Both fields share one picker; the id decides between the country and the
                // language list.
                showLanguageCountryPicker((view.getId() == R.id.ed_res_country_code));
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Mirrors the Next validation: the button is active only when a country code is stored and
        // the formatter returns a non-empty number.
        String countryCode = preferences.getCountryCode();
        if (AppUtils.isEmpty(countryCode)) {
            setNextButtonProperty(false);
        } else {
            if (AppUtils.isEmpty(editable.toString())) {
                setNextButtonProperty(false);
            } else {
                String number = String.format(Locale.ENGLISH, "%s%s", countryCode, editable);
                setNextButtonProperty(AppUtils.isNonEmpty(PhoneUtils.formatNumber(number,
                        preferences.getCountryISOCode(), PhoneNumberUtil.PhoneNumberFormat.E164)));
            }
        }
    }

    @Override
    public void onUnderStoodAction(String localNumber) {
        openDialog(localNumber);
    }

    private void checkAccountNumber(final String number) {
        WSManager connection = MainApplication.getConnection();
        connection.accountCheckNumber(number, new OnWSResponseListener() {
            @Override
            public void onWSResponse(WSPacket packet) {
                WSAccountCheckNumber result = (WSAccountCheckNumber) packet;
                if (result.isAlreadyTaken()) {
                    // The analytics event records whether the number already existed, logged
                    // before the attachment check so it is sent either way.
                    Logger.logEvent(AnalyticsEvent.RE_INSTALL, Boolean.TRUE.toString());
                    if (!isAdded()) return;
                    FragmentManager fm = getChildFragmentManager();
                    NumberAlreadyTakenDialog dialogFragment = new NumberAlreadyTakenDialog();
                    dialogFragment.setCallBack(RegistrationFragment.this, number);
                    dialogFragment.show(fm, dialogFragment.getClass().getName());
                } else if (result.isNewReg()) {
                    Logger.logEvent(AnalyticsEvent.RE_INSTALL, Boolean.FALSE.toString());
                    openDialog(number);
                } else {
                    // Neither taken nor new: only the response code is logged and the user sees no
                    // message.
                    Logger.debug(TAG, "accountCheckNumber: " + (int) packet.getResponseCode());
                }
            }
        });
    }

    private void setNextButtonProperty(boolean isActive) {
        // Inactive also means unclickable, so onClick never runs for Next while the number is
        // invalid.
        next.setBackgroundResource(isActive ? R.drawable.ic_green_bt_bg : R.drawable.ic_gray_bt_bg);
        next.setClickable(isActive);
    }

    private void createUserAccount() {
        WSManager connection = MainApplication.getConnection();
        // Without a connection or network the progress dialog is closed with no message, and the
        // user stays on this screen.
        if (connection != null && AppUtils.isConnectingToInternet()) {
            connection.startAccountRegistration(phoneNumber, new OnWSResponseListener() {
                @Override
                public void onWSResponse(WSPacket packet) {
                    progressDialog.closeDialog();
                    if (packet.isSuccess()) {
                        // Moves on only when the host is MainActivity; a failure just closes the
                        // progress dialog and logs the response code.
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).changeFragment();
                        }
                        Logger.debug(TAG, "onWSResponse: createUserAccount: " +
                                preferences.getRegistrationState());
                    } else {
                        Logger.debug(TAG, "createUserAccount failed : " + (int) packet.getResponseCode());
                    }
                }
            });
        } else {
            progressDialog.closeDialog();
        }
    }

    private void setCountryCode(Country country) {
        // Shows the name and dial code, e.g. "France (33)", and stores the ISO code and dial code
        // that formatting and the confirmation text read.
        final String countryText = String.format(Locale.ENGLISH, "%s (%s)",
                country.realmGet$countryName(),
                country.realmGet$countryCode());
        ed_res_country_code.setText(countryText);
        ed_res_country_code.setSelection(ed_res_country_code.getText().length());
        preferences.setCountryISOCode(country.realmGet$isoCode());
        preferences.setCountryCode(country.realmGet$countryCode());
    }

    private void setLanguageCode(Language language) {
        // Preferences and the app language are updated before setResourceString so the labels
        // reload in the new language.
        preferences.setLanguage(language.realmGet$isoCode());
        MainApplication.getInstance().setLanguage(language.realmGet$isoCode());
        setResourceString();
        ed_res_language.setText(language.realmGet$details());
        ed_res_language.setSelection(ed_res_language.getText().length());
    }

    // Country ISO code from the SIM, then the network, then the device locale, then the saved preference
    private String getPhoneIsoCode() {
        // Uppercasing with Locale.ENGLISH keeps the result independent of the device locale; a
        // stored preference fallback is returned as saved.
        String isoCode = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isoCode = telephonyManager.getSimCountryIso();
            if (AppUtils.isEmpty(isoCode))
                isoCode = telephonyManager.getNetworkCountryIso();
        }
        if (AppUtils.isEmpty(isoCode))
            isoCode = Locale.getDefault().getCountry();
        return AppUtils.isEmpty(isoCode) ? preferences.getCountryISOCode() :
                isoCode.trim().toUpperCase(Locale.ENGLISH);
    }
}
