package com.talsatec.database.phone;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.talsatec.utils.Logger;

/**
 * Account authenticator for the single "com.talsatec" account type. It keeps no credentials, so every
 * callback answers from fixed values and never prompts the user.
 */
public class PhoneAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = "PhoneAuthenticator";

    private final Context mContext;

    public PhoneAuthenticator(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        /*
         * Create a new Account object and corresponding Bundle with type and name information
         * for the new Account.
         */
        Account mAccount = new Account("Wafer", "com.talsatec");

        // Get an instance of the Android account manager
        AccountManager mAccountManager = AccountManager.get(mContext);

        /*
         * Add the account and account type, no password or user data,
         * then return a Bundle with the account name and type
         */
        mAccountManager.addAccountExplicitly(mAccount, null, null);
        // Lets the system schedule syncs of contacts for this account.
        ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, true);
        // The name and type returned here match the Account added above.
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, "Wafer");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.talsatec");
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        // Always reports the credentials as confirmed, since no password exists to check.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Logger.debug(TAG, "getAuthToken: type: " + account.type + " name: " + account.name + " token: " + authTokenType);
        // For any token type, the token is the constant "com.talsatec", not a per-user secret.
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, "Wafer");
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.talsatec");
        result.putString(AccountManager.KEY_AUTHTOKEN, "com.talsatec");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return "Wafer";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        // we don't support for updating account credentials
        final Bundle result = new Bundle();
        // Echoes the caller's account name but always reports the "com.talsatec" type. No credentials
        // change.
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.talsatec");
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        // Claims every requested feature, including when the features array is empty.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }
}
