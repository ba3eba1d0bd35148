/*
 * Account authenticator for the app's accounts, so AccountManager calls reach this class.
 * addAccount answers with an intent to LoginActivity instead of creating the account itself.
 * getAuthToken returns a cached token if there is one, else logs in at the central with the
 * account's stored password and caches the token it gets back. Every other operation reports no
 * features or returns null.
 */
package com.fenvirel.taxicom423.driver.servicio;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvirel.taxicom423.driver.cuenta.LoginActivity;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;

import org.json.JSONObject;

/**
 * The app's account authenticator. A new account is made on LoginActivity; a token is the stored
 * one, else a new login at the central with the stored password, else "NOK".
 */
public class NMTaxiAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = NMTaxiAuthenticator.class.getSimpleName();
    private final Context mContext;

    public NMTaxiAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // AccountManager launches this intent; the response object lets LoginActivity report the
        // finished account back to the caller.
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Runs on a binder thread, so the login at the central may block here.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // Tokens are cached per account and token type.
        AccountManager accountManager = AccountManager.get(mContext);
        // A cached token is returned without contacting the central, so it stays in use until
        // something invalidates it.
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            // A refused password or no answer from the central leaves "NOK", where the splash stops.
            authToken = "NOK";
            try {
                // The password is the one AccountManager stored for this account; the call blocks
                // until the central answers or the connection times out.
                JSONObject json = NetworkUtilities.login(account.name, accountManager.getPassword(account));
                // A reply is accepted only when "success" is true; a missing "token" key throws,
                // is logged, and leaves "NOK".
                if (json != null && json.getBoolean("success")) {
                    authToken = json.getString("token");
                    // Caching the token means the next call skips the login.
                    accountManager.setAuthToken(account, authTokenType, authToken);
                }
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }
        // The result always carries a token, and on failure that token is "NOK".
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports no features for every feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }
}
