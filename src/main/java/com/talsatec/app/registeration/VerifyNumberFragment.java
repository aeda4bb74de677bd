/*
 * Runs the code-entry step of registration. The user types a four-digit code, the fragment sends
 * it to the server through WSManager, and onVerifyResult handles the answer. On success it asks
 * for contact permission, through PermissionManager on API 23 and up or an AppOptionsDialog below
 * that. Every path ends in onWriteContactPermission: a grant adds a device account, sets the
 * registration state in preferences to profilePending and calls changeFragment on the host
 * activity. onCreateView also builds two linked texts, one to resend the code and one to open the
 * terms and privacy pages.
 */
package com.talsatec.app.registeration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.fragments.BaseFragment;
import com.talsatec.enums.RegistrationState;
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

import java.util.Locale;

/**
 * Class for the form and logic to enter Verification code
 *
 */
public class VerifyNumberFragment extends BaseFragment implements TextWatcher,View.OnClickListener,PermissionCallBack,View.OnTouchListener {

    private Button join_wafer;

    /**
     * Holds the typed code. onResume may fill it with a four-star placeholder, and
     * afterTextChanged reads its length to colour the button.
     */
    private EditText ed_wafer_code;

    /**
     * Set from getActivity() in initialiseNormalVariables. It is read only by
     * showContactPermissionDialog.
     */
    private Context mContext;

    private Typeface mTypeface;

    private TextView text_by_joing_msm;

    private TextView text_resend;

    /**
     * Created lazily by confirmationPopUp, and only below API 23. It stays null when the
     * permission path runs through PermissionManager.
     */
    private AppOptionsDialog join_dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView= inflater.inflate(R.layout.verify_number_fragment, container,  false);

        // Must run before setView, because setView applies mTypeface to every view it finds.
        initialiseNormalVariables();

        setView(rootView);

        // Runs after setView, which assigns text_resend, so the field is not null here.
        requestSMSCodeViewSetup();

        rootView.setOnTouchListener(this);

        // A view keeps one touch listener, so this one replaces the fragment set just above. It
        // hides the keyboard and returns true, consuming every touch on the root.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean  onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(rootView);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Four stars fill the field to length 4, so afterTextChanged turns the button green
        // without a real code.
        if (preferences.getRegistrationState().isVerified()) {
            ed_wafer_code.setText("****");
        }
    }

    /**
     * Method for the initialising of the normal Global variables
     */
    private void initialiseNormalVariables() {

        mContext=getActivity();

        mTypeface= MainApplication.getInstance().getAppTypeFace();

    }

    /**
     * Method for Associate View with their implementation
     * @param rootView object Of the root view
     */
    private void setView(View rootView) {

        join_wafer             = (Button)   rootView.findViewById(R.id.bt_registration_join_wafer);
        ed_wafer_code          = (EditText) rootView.findViewById(R.id.et_registration_code);
        TextView tv_type_code  = (TextView) rootView.findViewById(R.id.tv_type_code);

        TextView tv_reg_logo_desc      =(TextView) rootView.findViewById(R.id.tv_reg_logo_desc);

        TextView tv_copy_right         =(TextView) rootView.findViewById(R.id.tv_copy_right);

        TextView tv_reg_welcome_wafer  =(TextView) rootView.findViewById(R.id.tv_reg_welcome_wafer);

        text_by_joing_msm              =(TextView) rootView.findViewById(R.id.text_by_joing_msm);

        text_resend                    =(TextView) rootView.findViewById(R.id.text_resend);

        join_wafer              .setTypeface(mTypeface);

        text_resend             .setTypeface(mTypeface);

        tv_reg_logo_desc        .setTypeface(mTypeface);

        tv_reg_welcome_wafer    .setTypeface(mTypeface);

        tv_copy_right           .setTypeface(mTypeface);

        tv_type_code            .setTypeface(mTypeface);

        ed_wafer_code           .setTypeface(mTypeface);

        join_wafer              .setOnClickListener(this);

        ed_wafer_code           .addTextChangedListener(this);

        termsAndCondition();
    }

    /**
     * Shows "label2 label3" and makes only the label3 part bold, black and clickable. The click
     * asks the server to register the stored number again. A null listener is passed, so no result
     * comes back here.
     */
    private void requestSMSCodeViewSetup()
    {
        String label2   = getResources().getString(R.string.xml_code_not_recieved);
        String label3   = getResources().getString(R.string.xml_here);

        text_resend.setVisibility(View.VISIBLE);

        String fullLabel = String.format(Locale.getDefault(), "%s %s", label2, label3);
        SpannableString tosString = new SpannableString(fullLabel);

        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                WSManager connection = MainApplication.getConnection();
                connection.startAccountRegistration(preferences.getNumber(), null);
            }
        };
        // The +1 skips the space added by the format. For example, a 20-character label2 and a
        // 4-character label3 give a span from 21 to 25.
        int start = label2.length() + 1;
        int end = start + label3.length();
        tosString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tosString.setSpan(clickableSpan1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tosString.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text_resend.setText(tosString);
        // A ClickableSpan gets its clicks only when the TextView uses LinkMovementMethod.
        text_resend.setMovementMethod(LinkMovementMethod.getInstance());
        text_resend.setTypeface(mTypeface);
        text_resend.setTextColor(ContextCompat.getColor(getContext(), R.color.c_black_color));
    }

    /**
     * Builds "label2 privacyPolicy and label3." with the two policy parts bold, black and linked
     * to web pages.
     */
    private void termsAndCondition(){

        String privacyPolicy        =getResources().getString(R.string.join_wafer_tnc);
        String label2               =getResources().getString(R.string.join_wafer_agree);
        String label3   = getResources().getString(R.string.privacy_policy);

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(label2);
        spanTxt.append(" ");
        spanTxt.append(privacyPolicy);

        spanTxt.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger.example/terms-and-conditions/"));
                startActivity(browserIntent);
            }
        }, spanTxt.length() - privacyPolicy.length(), spanTxt.length(), 0);

        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), spanTxt.length() - privacyPolicy.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), spanTxt.length() - privacyPolicy.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanTxt.append(" and ");
        spanTxt.setSpan(new StyleSpan(Typeface.NORMAL), spanTxt.length() - " and ".length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanTxt.append(label3);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.messenger.example/privacy-policy"));
                startActivity(browserIntent);

            }
        }, spanTxt.length() - label3.length(), spanTxt.length(), 0);
        spanTxt.setSpan(new ForegroundColorSpan(Color.BLACK), spanTxt.length() - label3.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), spanTxt.length() - label3.length(), spanTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Added after all spans are set, so the period stays plain text and cannot be clicked.
        spanTxt.append(".");
        text_by_joing_msm.setMovementMethod(LinkMovementMethod.getInstance());
        text_by_joing_msm.setText(spanTxt, TextView.BufferType.SPANNABLE);
        text_by_joing_msm.setTypeface(mTypeface);
        text_by_joing_msm.setTextColor(ContextCompat.getColor(getContext(),R.color.c_black_color));
    }

    /**
     * Asks for access to contacts after a code has been accepted.
     */
    private void confirmationPopUp(){

        if (Build.VERSION.SDK_INT >= 23) {
            // The result comes back through onRequestPermissionsResult, and then
            // onAccessPermission.
            PermissionManager.editContactPermission(getActivity(),VerifyNumberFragment.this    );
        }
        else {

            // Built once and reused. The dialog gets this fragment as its click listener, so its
            // options land in onClick.
            if(join_dialog== null) {
                join_dialog = new AppOptionsDialog(getContext(), VerifyNumberFragment.this);
                join_dialog.setHeaderText(R.string.xml_contact_request);
                join_dialog.setOptionOne(R.string.xml_ok, R.color.purple_color);
                join_dialog.setOptionBack(R.string.xml_not_allow);
            }
            join_dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // The dialog's accept option dismisses it and then goes on as if permission were
            // granted.
            case R.id.tv_one:
                join_dialog.dismiss();
                onWriteContactPermission(true);
            break;

            case R.id.tv_back:
                onWriteContactPermission(false);
            break;

            case R.id.bt_registration_join_wafer:
                // An already verified number skips the server call and goes straight to the
                // success path.
                if (preferences.getRegistrationState() == RegistrationState.verifiedNumber) {
                    onVerifyResult(true);
                } else {
                    String token = ed_wafer_code.getText().toString().trim();
                    // Only exactly four digits are sent. Other input, such as "12a4" or "123",
                    // does nothing, even when afterTextChanged has turned the button green.
                    if (token.matches("\\d{4}")) {
                        // Blocks repeat taps while the request is running. onVerifyResult turns
                        // the button on again on every outcome.
                        join_wafer.setEnabled(false);
                        join_wafer.setClickable(false);
                        final AppProgressDialog progressDialog = new AppProgressDialog(getContext());
                        progressDialog.showOnlyProgress();
                        WSManager connection = MainApplication.getConnection();
                        OnWSResponseListener listener = new OnWSResponseListener() {
                            @Override
                            public void onWSResponse(WSPacket packet) {
                                progressDialog.closeDialog();
                                onVerifyResult(packet.isSuccess());
                            }
                        };
                        // A false result means the packet was not sent, so no response will come.
                        // The failure is therefore handled at once and the progress dialog is
                        // closed here.
                        boolean isSent = connection.verifyAccount(token, listener);
                        if (!isSent) {
                            onVerifyResult(false);
                            progressDialog.closeDialog();
                        }
                    }
                }
            break;
        }

    }

    /**
     * Turns the button back on. Success moves on to the permission request. On failure, if the
     * allowed-attempts value from preferences is zero or less, registration goes back to
     * initialState and the fragment changes; otherwise a toast reports the mismatch.
     */
    private void onVerifyResult(boolean success) {
        join_wafer.setEnabled(true);
        join_wafer.setClickable(true);
        if (success) {
            confirmationPopUp();
        } else {
            int tokenAttemptsAllowed = preferences.getMaxTokenVerificationAttemptsAllowed();
            if (tokenAttemptsAllowed <= 0) {
                // The cast needs the host activity to be a MainActivity, or it throws
                // ClassCastException.
                preferences.setRegistrationState(RegistrationState.initialState);
                ((MainActivity)getActivity()).changeFragment();
            } else {
                // Called with false, it only turns the button on and dismisses any open dialog.
                onWriteContactPermission(false);
                Toast.makeText(getActivity(), "Token does not match", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable edtTxt) {

           // Ends true only when the text has exactly four characters, which shows the green
           // background. For example, "123" or "12345" leave the button gray.
           boolean  isEmpty = false;
           if(AppUtils.isNonEmpty(edtTxt.toString())&&edtTxt.length()==4) {

               isEmpty=true;
           }

           join_wafer.setBackgroundResource(isEmpty ? R.drawable.ic_green_bt_bg: R.drawable.ic_gray_bt_bg);
    }

    /**
     * Called by PermissionManager with the permission outcome; type is not used. A refusal shows
     * an explanation dialog and still passes false on, which only turns the join button back on.
     */
    @Override
    public void onAccessPermission(boolean access, int type) {

        if(!access) {
            showContactPermissionDialog();
        }
        onWriteContactPermission(access);
    }

    private void showContactPermissionDialog()
    {
        PermissionDialog.requestContactPermission(mContext);

    }

    @Override
    public void onRequestPermissionsResult( int requestCode
            ,  @NonNull String[] permissions,  @NonNull int[] grantResults) {

        // Passes the system result to PermissionManager, which reports back through
        // onAccessPermission on this fragment.
        PermissionManager.onRequestPermissionResult(requestCode,grantResults,VerifyNumberFragment.this);
    }

    /**
     * Ends every permission path. It always turns the button back on and closes the dialog if it
     * is showing.
     */
    private void onWriteContactPermission(boolean access) {
        join_wafer.setEnabled(true);
        join_wafer.setClickable(true);
        if (join_dialog!=null && join_dialog.isShowing()) {
            join_dialog.dismiss();
        }
        if (access) {
            Account account = new Account("Wafer", "com.talsatec");
            AccountManager accountManager = (AccountManager) getContext().getSystemService(Context.ACCOUNT_SERVICE);
            // Adds an account named "Wafer" with no password or user data. This returns false if
            // the account already exists, and the result is only logged, so registration goes on
            // either way.
            boolean result = accountManager.addAccountExplicitly(account, null, null);
            Logger.debug(TAG, "AccountManager: " + result);
            // Setting the state before changeFragment lets the host activity see profilePending
            // when it switches screens.
            preferences.setRegistrationState(RegistrationState.profilePending);
            ((MainActivity)getActivity()).changeFragment();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        AppUtils.hideKeyboard(v);
        // Returns false, so hiding the keyboard does not consume the touch.
        return false;
    }

}
