package com.fenvirel.taxicom423.driver.sync;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;
import com.fenvirel.taxicom423.driver.modelo.CatalogBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.modelo.RespuestaTurno;
import com.fenvirel.taxicom423.driver.modelo.TurnoPrincipal;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cliente de los servicios web de la central: cada llamada es un POST con un cuerpo JSON a
 * http://ip:7917/ws/<metodo>. Cualquier falla devuelve null (executeCommand devuelve false).
 */
public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";

    /**
     * The port on the central that every URL uses.
     */
    private static final int PUERTO = 7917;
    private static final Gson gson = new Gson();

    /**
     * Checks the central is reachable: true only when "ping" answers 200 with "success" true; a
     * missing key reads as false.
     */
    public static boolean executeCommand() {
        JSONObject json = getJson("ping");
        return json != null && json.optBoolean("success");
    }

    public static JSONObject login(String usuario, String password) {
        return getJson("login", "usuario", usuario, "password", password);
    }

    public static JSONObject getParametros(long personaId, int versionCode) {
        return getJson("parametros", "personaId", personaId, "versionCode", versionCode);
    }

    /**
     * A list call, so a reply with success false gives null rather than an empty list.
     */
    public static ArrayList<CatalogBean> getLogoAudioEmpresa(long empresaId, String densidad) {
        return getLista(new TypeToken<ArrayList<CatalogBean>>(){}.getType(), "catalogo", "empresaId", empresaId, "densidad", densidad);
    }

    public static ArrayList<BahiasBean> getBahias(PersonaBean persona, boolean todas) {
        return getBahias(persona, todas, null);
    }

    /**
     * A null filter is sent as an empty string; any other filter is upper-cased, so "norte" is
     * sent as "NORTE".
     */
    public static ArrayList<BahiasBean> getBahias(PersonaBean persona, boolean todas, String filtro) {
        return getLista(new TypeToken<ArrayList<BahiasBean>>(){}.getType(), "bahias", "personaId", id(persona), "todas", todas,
                "filtro", filtro == null ? "" : filtro.toUpperCase());
    }

    public static JSONObject setInicioTurno(PersonaBean persona) {
        return getJson("inicioJornada", "personaId", id(persona));
    }

    public static JSONObject setFinTurno(PersonaBean persona) {
        return getJson("finJornada", "personaId", id(persona));
    }

    /**
     * El estado que viaja con el punto es el guardado en "disponibilidad", como en la trama UDP.
     */
    public static RespuestaTurno setUbicacion(PersonaBean persona, GpsPointBean gps) {
        return getBean(RespuestaTurno.class, "ubicacion", "personaId", id(persona),
                "estado", MyPreferencia.getInstance(NMTaxiApp.getContext()).getEstadoBoton(),
                "latitud", gps.getmLatitude(), "longitud", gps.getmLongitude(), "velocidad", gps.getmSpeed(),
                "rumbo", gps.getmBearing(), "precision", gps.getmAccuracy());
    }

    public static RespuestaTurno respuestaServicio(PersonaBean persona, long servicioId, int estado, String valor) {
        return getBean(RespuestaTurno.class, "respuestaServicio", "personaId", id(persona), "servicioId", servicioId,
                "estado", estado, "valor", valor);
    }

    public static RespuestaTurno cancelarTurnoBahia(PersonaBean persona) {
        return getBean(RespuestaTurno.class, "cancelarTurno", "personaId", id(persona));
    }

    public static RespuestaTurno getStatusMe(long personaId) {
        return getBean(RespuestaTurno.class, "estado", "personaId", personaId);
    }

    public static RespuestaTurno setUserBean(PersonaBean persona) {
        return getBean(RespuestaTurno.class, "conductor", "personaId", id(persona), "persona", persona);
    }

    public static TurnoPrincipal getTurno(long personaId) {
        return getBean(TurnoPrincipal.class, "turno", "personaId", personaId);
    }

    public static TurnoPrincipal setTurnoBahia(PersonaBean persona, BahiasBean bahia) {
        return getBean(TurnoPrincipal.class, "tomarTurno", "personaId", id(persona), "bahiaId", bahia.getId());
    }

    public static NotificacionBean setServicioByQR(PersonaBean persona, String qr, String codigo) {
        return getBean(NotificacionBean.class, "servicioCodigo", "personaId", id(persona), "qr", qr, "codigo", codigo);
    }

    public static NotificacionBean getServicioPendiente(PersonaBean persona) {
        return getBean(NotificacionBean.class, "servicioPendiente", "personaId", id(persona));
    }

    /**
     * A null driver is sent as personaId 0 instead of throwing.
     */
    private static long id(PersonaBean persona) {
        return persona == null ? 0 : persona.getId();
    }

    /**
     * A non-200 reply and a body that is not JSON both end as null.
     */
    private static JSONObject getJson(String metodo, Object... pares) {
        try {
            String respuesta = enviar(metodo, pares);
            return respuesta == null ? null : new JSONObject(respuesta);
        } catch (Exception e) {
            Utils.log(TAG, e);
            return null;
        }
    }

    /**
     * Gson maps the body onto the given class; keys it does not know are skipped, and fields it
     * does not find keep their defaults.
     */
    private static <T> T getBean(Class<T> clase, String metodo, Object... pares) {
        try {
            String respuesta = enviar(metodo, pares);
            return respuesta == null ? null : gson.fromJson(respuesta, clase);
        } catch (Exception e) {
            Utils.log(TAG, e);
            return null;
        }
    }

    /**
     * La central responde {"success":..,"lista":[..]}; una respuesta sin éxito da null.
     */
    private static <T> ArrayList<T> getLista(Type tipo, String metodo, Object... pares) {
        try {
            // Goes through getJson, so transport and parse errors already come back as null here.
            JSONObject json = getJson(metodo, pares);
            if (json == null || !json.optBoolean("success"))
                return null;
            // Only the "lista" array is converted; a success reply without it throws, is logged,
            // and returns null.
            return gson.fromJson(json.getJSONArray("lista").toString(), tipo);
        } catch (Exception e) {
            Utils.log(TAG, e);
            return null;
        }
    }

    /**
     * Envía los pares nombre, valor como un objeto JSON y devuelve el texto de la respuesta, o
     * null si la central no contesta con 200.
     */
    private static String enviar(String metodo, Object... pares) throws Exception {
        // The pairs must be name then value: for example "personaId", 7, "todas", true gives
        // {"personaId":7,"todas":true}. A LinkedHashMap keeps the keys in argument order.
        Map<String, Object> cuerpo = new LinkedHashMap<>();
        // Each name must be a String and the count must be even, or the cast or the index throws.
        for (int i = 0; i < pares.length; i += 2)
            cuerpo.put((String) pares[i], pares[i + 1]);

        Context context = NMTaxiApp.getContext();
        String ip = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ip", context.getString(R.string.configuracion_ip)).replaceAll(" ", "");

        HttpURLConnection conexion = (HttpURLConnection) new URL("http://" + ip + ":" + PUERTO + "/ws/" + metodo).openConnection();
        try {
            // A central that does not answer gives up after 3 s to connect and 5 s to read, and
            // the exception reaches the caller's catch.
            conexion.setConnectTimeout(3000);
            conexion.setReadTimeout(5000);
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream salida = conexion.getOutputStream();
            // Gson writes the values in their JSON form, so a PersonaBean value becomes a nested
            // object.
            salida.write(gson.toJson(cuerpo).getBytes("UTF-8"));
            salida.close();

            // Any status other than 200 returns null without reading the body.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream entrada = conexion.getInputStream();
            ByteArrayOutputStream texto = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int leidos;
            // Reads the body in 1 KB chunks until end of stream, then decodes the collected bytes
            // as UTF-8.
            while ((leidos = entrada.read(buffer)) != -1)
                texto.write(buffer, 0, leidos);
            entrada.close();
            return texto.toString("UTF-8");
        } finally {
            // Runs on every path, including the early null return and exceptions.
            conexion.disconnect();
        }
    }
}
