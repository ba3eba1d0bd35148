/*
 * Handles Firebase instance-id token refreshes. A token that is non-empty and is not the text
 * "null" is saved under registration_id in the preferencias file. If a user is stored, the token
 * is copied onto that user, the user is flagged for update and passed to
 * NetworkUtilities.setUserBean. Failures while loading or saving the user are logged, after the
 * preference has already been written.
 */
package com.fenvirel.taxicom423.driver.servicio;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.sync.NetworkUtilities;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    protected PersonaBean personaBean;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Rejects a null token, an empty one, and the string "null" in any letter case.
        if (refreshedToken != null && !refreshedToken.equalsIgnoreCase("null") && !refreshedToken.equals("")) {
            // añadimos el codigo gcm al personaBean
            setRegistrationId(refreshedToken);
        }
    }

    private void setRegistrationId(String codigoGcm) {
        // guardamos el codigoGcm en las PREFERENCIAS
        SharedPreferences settings = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("registration_id", codigoGcm);
        // commit writes synchronously, so the token is stored before the user update is attempted.
        editor.commit();

        try{
            personaBean = UserBeanDao.getInstance(this).getUserBean();
            // si tiene cargado el persona ...
            if (personaBean != null) {
                // permitimos actualizar el codigo gcm
                personaBean.setCodigoGcm(codigoGcm);
                personaBean.setActualizarCodigoGcm(true);
                // volvemos a guardar el personaBean
                NetworkUtilities.setUserBean(personaBean);
            }
        } catch(Exception e){
            Utils.log(TAG, e);
        }
    }

}
