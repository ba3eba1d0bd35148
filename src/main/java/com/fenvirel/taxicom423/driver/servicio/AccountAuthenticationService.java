/*
 * Hands the account authenticator's binder to the system: the authenticator is built once in
 * onCreate, and onBind returns its binder only for the authenticator intent action, otherwise
 * null.
 */
package com.fenvirel.taxicom423.driver.servicio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenticationService extends Service {
    private NMTaxiAuthenticator mAuthenticator;

    public void onCreate() {
        if (mAuthenticator == null) {
            mAuthenticator = new NMTaxiAuthenticator(this);
        }
    }

    public IBinder onBind(Intent intent) {
        IBinder ret = null;

        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            ret = mAuthenticator.getIBinder();
        }
        return ret;
    }
}
