/*
 * The button checks both fields, then Ingresar sends them off the main thread. Its JSON answer
 * either shows a message or, on success, goes to guardarCuenta, which stores the driver, adds or
 * updates the account and its token, and answers the authenticator when one opened the screen. The
 * splash is started in a fresh task and the login screen is closed.
 */
package com.fenvirel.taxicom423.driver.cuenta;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.actividades.BaseActionBarActivity;
import com.fenvirel.taxicom423.driver.actividades.SplashScreenActivity;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.sync.SyncConstants;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Logs the driver in at the central, stores the driver and adds the account with its token, then
 * starts the app again from the splash.
 */
public class LoginActivity extends BaseActionBarActivity {

    private EditText txtLoginUsuario, txtLoginPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtLoginUsuario = findViewById(R.id.txtLoginUsuario);
        txtLoginPassword = findViewById(R.id.txtLoginPassword);

        findViewById(R.id.btnIngresar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed; spaces in the password are sent as typed.
                String usuario = txtLoginUsuario.getText().toString().trim();
                String password = txtLoginPassword.getText().toString();
                // An empty field is marked on itself and nothing is sent.
                if (usuario.isEmpty()) {
                    txtLoginUsuario.setError("Ingrese el usuario");
                } else if (password.isEmpty()) {
                    txtLoginPassword.setError("Ingrese la contraseña");
                } else {
                    // Each tap that passes the checks starts its own request.
                    new Ingresar().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, usuario, password);
                }
            }
        });
    }

    private void guardarCuenta(String usuario, String password, JSONObject json) throws Exception {
        // getString throws when "token" is missing; the throw is caught in onPostExecute and
        // nothing at all is stored.
        String token = json.getString("token");
        PersonaBean persona = new Gson().fromJson(json.getJSONObject("persona").toString(), PersonaBean.class);
        // Stored before the splash is started, which finds the driver on the device.
        UserBeanDao.getInstance(mContext).insert(persona);

        AccountManager accountManager = AccountManager.get(mContext);
        // Accounts are keyed by user name, so logging in again as the same user reuses the
        // account.
        Account account = new Account(usuario, SyncConstants.ACCOUNT_TYPE);
        // An account left from before keeps its name and takes the new password.
        if (!accountManager.addAccountExplicitly(account, password, null))
            accountManager.setPassword(account, password);
        // Keeps the token from this login on the account under the app's token type.
        accountManager.setAuthToken(account, SyncConstants.AUTHTOKEN_TYPE, token);

        // Opened by the authenticator: AccountManager waits for this answer.
        AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, usuario);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, SyncConstants.ACCOUNT_TYPE);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            response.onResult(result);
        }

        // The splash starts in a new task with CLEAR_TOP, and finish removes the login screen from
        // the back stack.
        Intent intent = new Intent(mContext, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private class Ingresar extends AsyncTask<String, Void, JSONObject> {
        /**
         * Kept from doInBackground so onPostExecute can hand them to guardarCuenta.
         */
        private String usuario, password;

        @Override
        protected JSONObject doInBackground(String... strings) {
            usuario = strings[0];
            password = strings[1];
            // A null answer is treated below as having no Internet.
            return NetworkUtilities.login(usuario, password);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                if (json == null) {
                    miToast.show("No tienes Internet para procesar esta solicitud");
                } else if (json.getBoolean("success")) {
                    guardarCuenta(usuario, password, json);
                } else {
                    // optString gives an empty string when "mensaje" is missing, so the toast is
                    // then empty.
                    miToast.show(json.optString("mensaje"));
                }
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }
    }
}
