/*
 * Sends one location report built from a PersonaBean and a GpsPointBean, and can also mirror it to
 * Firebase. The report goes out either as a binary UDP frame or through web-service calls in
 * NetworkUtilities. send picks the path: when NetworkUtilities.executeCommand() is true it uses
 * enviarTramaConInternet, which honours opcion and can fall back from UDP to the web service;
 * otherwise it uses enviarTramaSinInternet, which only retries UDP. Both senders turn the readings
 * into a list of Parametro values of fixed byte widths and serialize them with
 * parametroToByteArray behind a two-byte length header. After sending, both may update the stored
 * availability through setEstadoBoton.
 */
package com.fenvirel.taxicom423.driver.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvirel.taxicom423.driver.NMTaxiApp;
import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.dao.UserBeanDao;
import com.fenvirel.taxicom423.driver.modelo.GpsPointBean;
import com.fenvirel.taxicom423.driver.modelo.GpsPointFirebase;
import com.fenvirel.taxicom423.driver.modelo.PersonaBean;
import com.fenvirel.taxicom423.driver.modelo.RespuestaTurno;
import com.fenvirel.taxicom423.driver.utils.MyPreferencia;
import com.fenvirel.taxicom423.driver.utils.Utils;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no instance state; every member is static.
 */
public class ClienteUdp {
    private static final String TAG = "ClienteUdp";

    /**
     * Values for the opcion argument. UDP sends the binary frame and falls back to the web
     * service. WEBSERVICES calls the web service only. Any other value sends nothing and yields an
     * empty result.
     */
    public static final int UDP = 1;
    public static final int WEBSERVICES = 2;

    /**
     * Reassigned on every send that has Firebase transmission enabled. It points at
     * conductores/ubicaciones, where each persona id keys its most recently written point.
     */
    private static DatabaseReference dbFireBase;

    /**
     * Milliseconds, with two uses. It is the UDP receive timeout, so a silent server makes receive
     * throw after 4 s and the attempt counts as failed. It is also the pause between
     * cancelarTurnoBahia retries in setEstadoBoton.
     */
    private static final int TIMEOUT = 4000;

    /**
     * Reads the stored availability from the private "preferencias" file, using 0 when it is
     * absent, and passes it as a double to the five-argument overload.
     */
    public static String send(Context context, PersonaBean persona, GpsPointBean gps, int opcion){

        SharedPreferences prefs = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        int disponibilidad = prefs.getInt("disponibilidad", 0);

        return send(context, persona, gps, disponibilidad, opcion);
    }

    /**
     * The Firebase mirror runs first when the preference allows it, whichever path is taken next;
     * the Task returned by setValue is ignored, so the write is not awaited. The result of
     * NetworkUtilities.executeCommand() then picks the online sender, which honours opcion, or the
     * offline one, which ignores it.
     */
    public static String send(Context context, PersonaBean persona, GpsPointBean gps, double disponibilidad, int opcion){

        if(MyPreferencia.getInstance(context).isTransmisionFirebaseGps()){
            dbFireBase = FirebaseDatabase.getInstance().getReference()
                    .child("conductores")
                    .child("ubicaciones");

            GpsPointFirebase gpsPointFirebase = gps.toGpsPointFirebase();
            // The company id comes from the persona, not from the GPS point, so it is set on the
            // converted object before it is written.
            gpsPointFirebase.setEmpresaId(persona.getEmpresaId());
            dbFireBase.child(String.valueOf(persona.getId())).setValue(gpsPointFirebase);
        }

        if(NetworkUtilities.executeCommand()){
            return enviarTramaConInternet(context, persona, gps, disponibilidad, opcion);
        }else {
            return enviarTramaSinInternet(context, persona, gps, disponibilidad);
        }

    }

    /**
     * Returns "" at once when any argument is null, without opening a socket or touching stored
     * state. Otherwise the result is "OK" when a transport confirms, or else the last reply or
     * exception text. It is overwritten with an exception text if the availability update at the
     * end throws.
     */
    public static String enviarTramaConInternet(Context context, PersonaBean persona, GpsPointBean gps, double disponibilidad, int opcion){

        if(context == null || persona == null || gps == null)
            return "";

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        DatagramSocket ds = null;
        String strResult = "";

        try {

            int numIntentos;

            switch (opcion){
                case UDP:

                    ds = new DatagramSocket();
                    ds.setSoTimeout(TIMEOUT);

                    // The server host comes from the default preferences key "ip", falling back to
                    // a string resource. Every space is removed before the name is resolved.
                    String address = preferences.getString("ip", context.getString(R.string.configuracion_ip)).replaceAll(" ", "");
                    InetAddress inetAddress =  InetAddress.getByName(address);

                    long taxiId = persona.getId();
                    // Coordinates are scaled to millionths of a degree and truncated by the int
                    // cast below; for example, latitude -12.046374 becomes -12046374.
                    double lat = gps.getmLatitude() * 1E6;
                    double lon = gps.getmLongitude() * 1E6;
                    double velocidad = gps.getmSpeed();
                    boolean isGps = gps.ismHasAccuracy();
                    double gpsDouble = 0;
                    if(isGps) {
                        gpsDouble = 1;
                    }
                    double precision = gps.getmAccuracy();
                    float bearing = gps.getmBearing();
                    long turnoNumero = gps.getServicioId();
                    int estadoTurno = gps.getEstadoServicioId();
                    int mock = gps.isGpsFakeActivado();

                    // Mutates the caller's GpsPointBean, so the change outlives this call.
                    gps.setBahiaId(0);

                    BigInteger rlat = BigInteger.valueOf((int) lat);
                    BigInteger rlon = BigInteger.valueOf((int) lon);
                    BigDecimal rvelocidad = BigDecimal.valueOf((int) velocidad);
                    BigDecimal rstatus = BigDecimal.valueOf((int) disponibilidad);
                    BigDecimal rgps = BigDecimal.valueOf((int) gpsDouble);
                    BigDecimal gpsprecision = BigDecimal.valueOf((int) precision);
                    BigDecimal rrumbo = BigDecimal.valueOf((int) bearing);

                    // Signs travel as separate one-byte flags, 1 for zero or positive and 0 for
                    // negative, because the magnitudes below are sent without a minus sign.
                    int signRlat, signRlon;
                    signRlat = rlat.longValue() >= 0 ? 1 : 0;
                    signRlon = rlon.longValue() >= 0 ? 1 : 0;

                    // Every value here is already an integer, so only the "-" removal has any
                    // effect. For example, -12046374 becomes "12046374" and is parsed back to
                    // 12046374 for a 4-byte field. Negative speed, accuracy or bearing lose their
                    // sign the same way.
                    String srlat = String.valueOf(rlat).replace(".", "")
                            .replace("-", "");
                    String srlon = String.valueOf(rlon).replace(".", "")
                            .replace("-", "");
                    String srvelocidad = String.valueOf(rvelocidad).replace(
                            ".", "").replace("-", "");
                    String srstatus = String.valueOf(rstatus).replace(".", "")
                            .replace("-", "");
                    String srgps = String.valueOf(rgps).replace(".", "").replace(
                            "-", "");
                    String srprecision = String.valueOf(gpsprecision).replace(".", "")
                            .replace("-", "");
                    String srrumbo = String.valueOf(rrumbo).replace(".", "").replace(
                            "-", "");

                    // Field order and widths define the frame: id 2 bytes, time 7, lat sign 1, lat
                    // 4, lon sign 1, lon 4, speed 1, status 1, has-accuracy flag 1, accuracy 2,
                    // bearing 2, mock 1 and a constant zero 2, for 29 bytes in all. One-byte
                    // fields keep only the low byte, so a speed of 300 goes out as 44.
                    ArrayList<Parametro> parametros = new ArrayList<>();

                    parametros.add(new Parametro(taxiId, 2));
                    parametros.add(new Parametro(new Date().getTime(), 7));
                    parametros.add(new Parametro(signRlat, 1));
                    parametros.add(new Parametro(Long.parseLong(srlat), 4));
                    parametros.add(new Parametro(signRlon, 1));
                    parametros.add(new Parametro(Long.parseLong(srlon), 4));
                    parametros.add(new Parametro(Long.parseLong(srvelocidad), 1));
                    parametros.add(new Parametro(Long.parseLong(srstatus), 1));
                    parametros.add(new Parametro(Long.parseLong(srgps), 1));
                    parametros.add(new Parametro(Long.parseLong(srprecision), 2));
                    parametros.add(new Parametro(Long.parseLong(srrumbo), 2));
                    parametros.add(new Parametro(mock, 1));
                    parametros.add(new Parametro(0L, 2));

                    // With a service id above 0, the frame grows by the id (4 bytes), its state
                    // (1) and its value (7), giving 41 payload bytes.
                    if(turnoNumero > 0){
                        parametros.add(new Parametro(turnoNumero, 4));
                        parametros.add(new Parametro(estadoTurno, 1));
                        parametros.add(new Parametro(gps.getValorServicio(), 7));
                    }

                    // Never null here because the list always has entries.
                    byte[] data = parametroToByteArray(parametros);

                    parametros.clear();

                    // The port is fixed at 7916; only the host can be configured.
                    DatagramPacket datagramPacket =
                            new DatagramPacket(data, data.length, inetAddress, 7916);

                    try{

                        // With an active service, the frame is sent once and a 4-byte reply is
                        // awaited. A timeout or send failure jumps to the catch below, skipping
                        // the close here, and leaves the exception text as the result.
                        if(turnoNumero > 0){

                            Utils.log(TAG, "Enviando por UDP con internet, estado: " + srstatus + "; " + gps.getmLatitude() + ", " + gps.getmLongitude());
                            ds.send(datagramPacket);

                            byte[] buffer = new byte[4];

                            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                            ds.receive(dp);
                            // new String(buffer) keeps the unused zero bytes of the buffer, and
                            // trim strips them, so a two-byte "OK" reply compares equal.
                            strResult = new String(buffer).trim();

                            ds.close();

                        }else {

                            // Without a service, up to 3 send-and-receive rounds run, each waiting
                            // up to TIMEOUT. Each round catches its own failure so the loop goes
                            // on, and the first reply equal to "OK", ignoring case, stops it.
                            numIntentos = 3;

                            strResult = "";
                            for (int i = 0; i < numIntentos; i++) { // 3 intentos para enviar por UDP

                                try {
                                    Utils.log(TAG, "Enviando por UDP con internet, estado: " + srstatus + "; " + gps.getmLatitude() + ", " + gps.getmLongitude());
                                    ds.send(datagramPacket);

                                    byte[] buffer = new byte[10];

                                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                                    ds.receive(dp);
                                    strResult = new String(buffer).trim();

                                } catch (Exception e) {
                                    strResult = e.toString();
                                    Utils.log(TAG, e);
                                }

                                if (strResult.equalsIgnoreCase("OK")) {
                                    break;
                                }

                            }
                        }

                    }catch (Exception e){
                        strResult = e.toString();
                        Utils.log(TAG, e);
                    }

                break;

                // Skips UDP entirely. A service id above 0 reports the service state and value;
                // otherwise the plain location is sent. Only a non-null response with its success
                // flag set yields "OK"; otherwise the result stays "" or becomes an exception
                // text.
                case WEBSERVICES:
                    try {

                        Utils.log(TAG, "Enviando por WS con internet, estado: " + gps.getEstadoServicioId() + "; " + gps.getmLatitude() + ", " + gps.getmLongitude());

                        RespuestaTurno respuestaTurno = null;

                        if(gps.getServicioId() > 0){
                            respuestaTurno = NetworkUtilities.respuestaServicio(persona, gps.getServicioId(), gps.getEstadoServicioId(), String.valueOf(gps.getValorServicio()));
                        }else {
                            respuestaTurno = NetworkUtilities.setUbicacion(persona, gps);
                        }

                        if(respuestaTurno != null && respuestaTurno.getSuccess())
                            strResult = "OK";

                    } catch (Exception e){
                        strResult = e.toString();
                        Utils.log(TAG, e);
                    }
                break;
            }

        }catch (Exception ex){
            // Reached when opening the socket, resolving the host or building the frame throws.
            // The web-service fallback below still runs when opcion is UDP.
            if(ds != null && !ds.isClosed()){
                ds.close();
            }

            strResult = ex.toString();
            Utils.log(TAG, ex);
        }
        // The socket serves every attempt and is closed once they are over.
        if(ds != null) ds.close();

        // For opcion UDP, any outcome other than "OK" triggers the same web-service call as the
        // WEBSERVICES case. That includes other reply text, a timeout, or a failure to build the
        // frame.
        if(opcion == UDP){
            try {
                if (!strResult.equalsIgnoreCase("OK")) {
                    Utils.log(TAG, "Enviando por WS con internet, estado: " + gps.getEstadoServicioId() + "; " + gps.getmLatitude() + ", " + gps.getmLongitude());

                    RespuestaTurno respuestaTurno = null;

                    if(gps.getServicioId() > 0){
                        respuestaTurno = NetworkUtilities.respuestaServicio(persona, gps.getServicioId(), gps.getEstadoServicioId(), String.valueOf(gps.getValorServicio()));
                    }else {
                        respuestaTurno = NetworkUtilities.setUbicacion(persona, gps);
                    }

                    if(respuestaTurno != null && respuestaTurno.getSuccess())
                        strResult = "OK";
                }
            }catch (Exception e){
                strResult = e.toString();
                Utils.log(TAG, e);
            }
        }

        // Availability 16 sets the stored state to 2, and 20 sets it to 1; other values leave it
        // unchanged. This runs whatever the send outcome, and the call for 16 can block while
        // setEstadoBoton retries cancelarTurnoBahia.
        try {
            if (disponibilidad == 16) {
                setEstadoBoton(context, 2);
            } else if (disponibilidad == 20) {
                setEstadoBoton(context, 1);
            }
        }catch (Exception e){
            strResult = e.toString();
            Utils.log(TAG, e);
        }

        return strResult;
    }

    /**
     * Builds the same frame as the UDP branch of enviarTramaConInternet. It tries at most twice,
     * even for an active service, has no web-service fallback, and then applies the same
     * availability update.
     */
    public static String enviarTramaSinInternet(Context context, PersonaBean persona, GpsPointBean gps, double disponibilidad){

        if(context == null || persona == null || gps == null)
            return "";

        final int numIntentos = 2;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        DatagramSocket ds = null;
        String strResult = "";

        try {

            ds = new DatagramSocket();
            ds.setSoTimeout(TIMEOUT);

            String address = preferences.getString("ip", context.getString(R.string.configuracion_ip)).replaceAll(" ", "");
            InetAddress inetAddress =  InetAddress.getByName(address);

            long taxiId = persona.getId();
            double lat = gps.getmLatitude() * 1E6;
            double lon = gps.getmLongitude() * 1E6;
            double velocidad = gps.getmSpeed();
            boolean isGps = gps.ismHasAccuracy();
            double gpsDouble = 0;
            if(isGps) {
                gpsDouble = 1;
            }
            double precision = gps.getmAccuracy();
            float bearing = gps.getmBearing();
            long turnoNumero = gps.getServicioId();
            int estadoTurno = gps.getEstadoServicioId();
            int mock = gps.isGpsFakeActivado();

            gps.setBahiaId(0);

            BigInteger rlat = BigInteger.valueOf((int) lat);
            BigInteger rlon = BigInteger.valueOf((int) lon);
            BigDecimal rvelocidad = BigDecimal.valueOf((int) velocidad);
            BigDecimal rstatus = BigDecimal.valueOf((int) disponibilidad);
            BigDecimal rgps = BigDecimal.valueOf((int) gpsDouble);
            BigDecimal gpsprecision = BigDecimal.valueOf((int) precision);
            BigDecimal rrumbo = BigDecimal.valueOf((int) bearing);

            int signRlat, signRlon;
            signRlat = rlat.longValue() >= 0 ? 1 : 0;
            signRlon = rlon.longValue() >= 0 ? 1 : 0;

            String srlat = String.valueOf(rlat).replace(".", "")
                    .replace("-", "");
            String srlon = String.valueOf(rlon).replace(".", "")
                    .replace("-", "");
            String srvelocidad = String.valueOf(rvelocidad).replace(
                    ".", "").replace("-", "");
            String srstatus = String.valueOf(rstatus).replace(".", "")
                    .replace("-", "");
            String srgps = String.valueOf(rgps).replace(".", "").replace(
                    "-", "");
            String srprecision = String.valueOf(gpsprecision).replace(".", "")
                    .replace("-", "");
            String srrumbo = String.valueOf(rrumbo).replace(".", "").replace(
                    "-", "");

            ArrayList<Parametro> parametros = new ArrayList<>();

            parametros.add(new Parametro(taxiId, 2));
            parametros.add(new Parametro(new Date().getTime(), 7));
            parametros.add(new Parametro(signRlat, 1));
            parametros.add(new Parametro(Long.parseLong(srlat), 4));
            parametros.add(new Parametro(signRlon, 1));
            parametros.add(new Parametro(Long.parseLong(srlon), 4));
            parametros.add(new Parametro(Long.parseLong(srvelocidad), 1));
            parametros.add(new Parametro(Long.parseLong(srstatus), 1));
            parametros.add(new Parametro(Long.parseLong(srgps), 1));
            parametros.add(new Parametro(Long.parseLong(srprecision), 2));
            parametros.add(new Parametro(Long.parseLong(srrumbo), 2));
            parametros.add(new Parametro(mock, 1));
            parametros.add(new Parametro(0L, 2));

            if(turnoNumero > 0){
                parametros.add(new Parametro(turnoNumero, 4));
                parametros.add(new Parametro(estadoTurno, 1));
                parametros.add(new Parametro(gps.getValorServicio(), 7));
            }

            byte[] data = parametroToByteArray(parametros);

            parametros.clear();

            DatagramPacket datagramPacket =
                    new DatagramPacket(data, data.length, inetAddress, 7916);

            strResult = "";
            for (int i = 0; i < numIntentos; i++) { // 2 intentos para enviar por UDP

                try {
                    Utils.log(TAG, "Enviando por UDP sin internet, estado: " + srstatus);
                    ds.send(datagramPacket);

                    byte[] buffer = new byte[10];
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    ds.receive(dp);
                    strResult = new String(buffer).trim();

                } catch (Exception e) {
                    strResult = e.toString();
                    Utils.log(TAG, e);
                }

                if (strResult.equalsIgnoreCase("OK")) {
                    break;
                }

            }

        }catch (Exception ex){
            // A failure before the loop, such as an unresolvable host, ends the send with that
            // exception's text, and no retry happens.
            if(ds != null && !ds.isClosed()){
                ds.close();
            }

            strResult = ex.toString();
            Utils.log(TAG, ex);
        }
        if(ds != null) ds.close();

        try {
            if (disponibilidad == 16) {
                setEstadoBoton(context, 2);
            } else if (disponibilidad == 20) {
                setEstadoBoton(context, 1);
            }
        }catch (Exception e){
            strResult = e.toString();
            Utils.log(TAG, e);
        }

        return strResult;
    }

    /**
     * Sets "reportarce" to true exactly when the new state differs from the stored
     * "disponibilidad"; for example, stored 1 and estado 2 gives true. Within this class it is
     * only called with 1 or 2, so the retry loop below runs only when moving to 2.
     */
    private static void setEstadoBoton(Context context, int estado){
        SharedPreferences prefs = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        int status = prefs.getInt("disponibilidad", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("reportarce", !(status == estado));
        editor.apply();
        editor.putInt("disponibilidad", estado);
        editor.apply();

        // For states other than 1 and 3, this blocks until cancelarTurnoBahia returns a non-null
        // answer, asking again every TIMEOUT ms.
        if(estado != 1 && estado != 3){
            // The persona is loaded through UserBeanDao with the application context, not the
            // context passed in.
            PersonaBean persona = UserBeanDao.getInstance(NMTaxiApp.getContext()).getUserBean();
            // Reintenta hasta obtener respuesta del servidor
            while (NetworkUtilities.cancelarTurnoBahia(persona) == null){
                try {
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e) {
                    Utils.log(TAG, e);
                }
            }
        }

        // State 2 also clears the "inQuote" flag, but only once the cancelarTurnoBahia loop has
        // got a non-null answer.
        if(estado == 2){
            setInTurno(context, false);
        }
    }

    /**
     * Uses commit, so the flag is written synchronously before this returns.
     */
    private static void setInTurno(Context context, boolean inTurno) {
        SharedPreferences prefs = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("inQuote", inTurno);
        editor.commit();
    }

    /**
     * Arreglo usado para hacer la conversion a hexadecimal
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Convierte un arreglo de bytes en hexadecimal
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first. Masking with 0xFF makes negative
        // bytes positive, so -1 gives 255 and "FF", and 0x2C gives "2C".
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian low 32 bits of value, the same as intToByteArray4; Parametro uses it for any
     * width it does not list. Higher bits are dropped, so 0x100000001 yields 00 00 00 01.
     */
    public static final byte[] intToByteArray(long value) {
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Convierte en un arreglo de bytes un valor numerico entero de 1 byte
     */
    public static final byte[] intToByteArray1(long value) {
        // The cast keeps only the low 8 bits, so 256 becomes 0 and -1 becomes 0xFF.
        return new byte[] {
                (byte)value};
    }

    /**
     * Convierte en un arreglo de bytes un valor numerico entero de 2 bytes
     */
    public static final byte[] intToByteArray2(long value) {
        // Most significant byte first, so 300 gives 0x01, 0x2C.
        return new byte[] {
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Low 24 bits, big-endian; values of 2^24 and above wrap.
     */
    public static final byte[] intToByteArray3(long value) {
        return new byte[] {
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Convierte en un arreglo de bytes un valor numerico entero de 4 bytes
     */
    public static final byte[] intToByteArray4(long value) {
        // Values above 2^32-1 wrap, and negatives keep their two's-complement low bytes, so -1
        // gives FF FF FF FF.
        return new byte[] {
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Full 64-bit big-endian encoding, with no bits lost.
     */
    public static final byte[] intToByteArray8(long value) {
        return new byte[] {
                (byte)(value >>> 56),
                (byte)(value >>> 48),
                (byte)(value >>> 40),
                (byte)(value >>> 32),
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Drops the top byte of the long and keeps 56 bits, big-endian; a millisecond value from
     * Date.getTime fits within them.
     */
    public static final byte[] intToByteArray7(long value) {
        return new byte[] {
                (byte)(value >>> 48),
                (byte)(value >>> 40),
                (byte)(value >>> 32),
                (byte)(value >>> 24),
                (byte)(value >>> 16),
                (byte)(value >>> 8),
                (byte)value};
    }

    /**
     * Returns null for a null or empty list. Otherwise the first two bytes hold n, the payload
     * size without the header, followed by each Parametro in list order. getByte runs twice per
     * entry, once to size and once to write. The backing array is allocated at 2n and returned
     * whole; for the 29-byte frame it is 58 bytes (2 header, 29 payload, 27 trailing zeros), and
     * data.length sends all of them.
     */
    public static byte[] parametroToByteArray(ArrayList<Parametro> parametros){
        byte[] buffer = null;
        if(parametros != null && parametros.size() > 0){

            int n = 0;
            for(Parametro parametro : parametros){
                byte[] help = parametro.getByte();
                n += (help.length);
            }

            ByteBuffer bb = ByteBuffer.allocate(n * 2);
            bb.put(intToByteArray2(n));

            for(Parametro parametro : parametros){
                bb.put(parametro.getByte());
            }

            buffer = bb.array();
        }

        return buffer;
    }

    /**
     * Convierte un arreglo de parametros en un arreglo de bytes para enviarlo por UDP
     */
    public static byte[] parametroToByteArray(ArrayList<Parametro> parametros, ArrayList<String> trama){

        byte[] buffer = null;

        // Returns null when parametros is null or empty, and trama is then not read. Otherwise
        // trama must be non-null. Its strings follow the parameters, are encoded with the platform
        // default charset, and count toward the length header.
        if(parametros != null && parametros.size() > 0){

            int n = 0;
            for(Parametro parametro : parametros){
                byte[] help = parametro.getByte();
                n += (help.length);
            }

            for(String t : trama){
                byte[] help = t.getBytes();
                n += (help.length);
            }

            // Uses the same 2n allocation and big-endian length header as the single-list
            // overload.
            ByteBuffer bb = ByteBuffer.allocate(n * 2);
            bb.put(intToByteArray2(n));

            for(Parametro parametro : parametros){
                bb.put(parametro.getByte());
            }

            for(String t :  trama){
                bb.put(t.getBytes());
            }

            buffer = bb.array();

        }

        return buffer;
    }

    /**
     * Pairs a value with its wire width in bytes. tipo 1, 2, 3, 4, 7 and 8 pick the matching
     * encoder, and any other tipo falls back to 4 bytes.
     */
    public static class Parametro{

        private long valor;
        private int tipo;

        public Parametro(long valor, int tipo) {
            this.valor = valor;
            this.tipo = tipo;
        }

        public long getValor() {
            return valor;
        }

        /**
         * The encoding is computed from the current valor on every call, so a setValor between
         * calls changes the bytes returned.
         */
        public byte[] getByte() {

            switch (tipo){
                case 1:
                    return intToByteArray1(valor);
                case 2:
                    return intToByteArray2(valor);
                case 3:
                    return intToByteArray3(valor);
                case 4:
                    return intToByteArray4(valor);
                case 7:
                    return intToByteArray7(valor);
                case 8:
                    return intToByteArray8(valor);
                default:
                    return intToByteArray(valor);

            }
        }

        /**
         * Takes an int, so values outside the int range can only be set through the constructor.
         */
        public void setValor(int valor) {
            this.valor = valor;
        }
    }
}
