/*
 * Stand-in for the taxi company's central server, which cannot be had here. Plain Java, 127.0.0.1 only.
 * HTTP (7917): POST /ws/<metodo> with a JSON body answers each call of NetworkUtilities; GET
 * /archivos/<nombre> serves the company's files listed in the data. UDP (7916): decodes each ClienteUdp
 * frame, keeps and prints it, answers "OK" to a known driver and "NOK" otherwise. Answers come from
 * datos-central.json and from what the app told it since it started.
 * Run: java -cp <classes>:<gson.jar> central.CentralStandIn   (until killed).
 */
package central;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class CentralStandIn {

    /** One report the central kept for a driver: a UDP frame or a web-service call. */
    public static final class Trama {
        public final String via;
        public final long conductorId, servicioId, valorServicio;
        public final double lat, lon;
        public final int velocidad, estado, precision, rumbo, estadoServicio;

        Trama(String via, long conductorId, double lat, double lon, int velocidad, int estado, int precision, int rumbo,
              long servicioId, int estadoServicio, long valorServicio) {
            this.via = via; this.conductorId = conductorId; this.lat = lat; this.lon = lon; this.velocidad = velocidad;
            this.estado = estado; this.precision = precision; this.rumbo = rumbo; this.servicioId = servicioId;
            this.estadoServicio = estadoServicio; this.valorServicio = valorServicio;
        }

        /** Big-endian: n 2, taxiId 2, time 7, sign 1 (1 = positive) + |lat*1e6| 4, sign + |lon*1e6| 1+4, speed 1,
         * status 1, gps 1, accuracy 2, bearing 2, mock 1, zero 2 (n = 29); then, with a service (n = 41),
         * servicioId 4, estadoServicio 1, valorServicio 7. Java reads the arguments left to right. */
        static Trama decodificar(ByteBuffer b) {
            boolean conServicio = leer(b, 2) >= 41;
            long taxiId = leer(b, 2);
            leer(b, 7);
            double lat = (leer(b, 1) == 1 ? 1 : -1) * leer(b, 4) / 1e6, lon = (leer(b, 1) == 1 ? 1 : -1) * leer(b, 4) / 1e6;
            int velocidad = (int) leer(b, 1), estado = (int) leer(b, 1);
            leer(b, 1);
            int precision = (int) leer(b, 2), rumbo = (int) leer(b, 2);
            leer(b, 3);
            return conServicio ? new Trama("UDP", taxiId, lat, lon, velocidad, estado, precision, rumbo, leer(b, 4), (int) leer(b, 1), leer(b, 7))
                    : new Trama("UDP", taxiId, lat, lon, velocidad, estado, precision, rumbo, 0, 0, 0);
        }

        private static long leer(ByteBuffer b, int ancho) {
            long valor = 0;
            for (int i = 0; i < ancho; i++)
                valor = (valor << 8) | (b.get() & 0xFF);
            return valor;
        }

        @Override
        public String toString() {
            return String.format("%s conductor=%d lat=%.6f lon=%.6f velocidad=%d estado=%d precision=%d rumbo=%d servicio=%d estadoServicio=%d valor=%d",
                    via, conductorId, lat, lon, velocidad, estado, precision, rumbo, servicioId, estadoServicio, valorServicio);
        }
    }

    // The data file, read by Gson by field name; transient fields hold what the central was told.
    private static class Datos {
        List<Empresa> empresas;
        List<String> archivos;
        List<Conductor> conductores;
        Map<String, String> estados;
        List<Bahia> bahias;
        List<Servicio> servicios;
        JsonObject parametros;
    }

    private static class Empresa {
        long id;
        List<Map<String, String>> catalogo;
    }

    private static class Persona {
        long id, empresaId;
        String fullName, movil, imagenPerfil, membresia, colorTexto, colorFondo, codigoGcm;
        boolean actualizarCodigoGcm;
    }

    private static class Conductor {
        String usuario, password, token, motivoEstado;
        int estado;
        Persona persona;
        transient boolean enJornada;
        transient String codigoGcm;
        transient Trama ultima;
    }

    private static class Bahia {
        long id, empresaId;
        String nombre;
        double latitud, longitud;
        boolean activa;
    }

    private static class Servicio {
        long servicioId, conductorId;
        String codigo, direccion, informacionReserva;
        int estadoId, type;
        double latitud, longitud;
        boolean reserva, pendiente;
    }

    /** Every field a NetworkUtilities call sends. */
    private static class Pedido {
        long personaId, empresaId, servicioId, bahiaId;
        String usuario, password, filtro, qr, codigo, valor;
        boolean todas;
        int estado;
        double latitud, longitud, velocidad, rumbo, precision;
        Persona persona;
    }

    private static final Gson gson = new Gson();
    private final Datos datos;
    private final Map<Long, Conductor> conductores = new HashMap<>();
    /** Per bahía id, the drivers queued there in order: the turn is the position, from 1. */
    private final Map<Long, List<Long>> colas = new HashMap<>();
    private final HttpServer servidor;
    private final DatagramSocket socket;
    private final Thread hiloUdp;

    private CentralStandIn(int puertoHttp, int puertoUdp) throws IOException {
        try (Reader lector = new InputStreamReader(abrir("datos-central.json"), StandardCharsets.UTF_8)) {
            datos = gson.fromJson(lector, Datos.class);
        }
        for (Conductor c : datos.conductores)
            conductores.put(c.persona.id, c);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        socket = new DatagramSocket(new InetSocketAddress(local, puertoUdp));
        servidor = HttpServer.create(new InetSocketAddress(local, puertoHttp), 0);
        servidor.createContext("/", this::atenderHttp);
        servidor.start();
        hiloUdp = new Thread(this::escucharUdp, "central-udp");
        hiloUdp.start();
    }

    public static CentralStandIn iniciar(int puertoHttp, int puertoUdp) throws IOException {
        return new CentralStandIn(puertoHttp, puertoUdp);
    }

    public void detener() {
        servidor.stop(0);
        socket.close();
        try {
            hiloUdp.join(); // the port is freed only once the thread blocked in receive has left it
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        iniciar(7917, 7916);
        System.out.println("Central en 127.0.0.1: HTTP 7917, UDP 7916");
    }

    /** The driver's last report (UDP frame, setUbicacion or respuestaServicio), null if none. */
    public synchronized Trama ultimaTrama(long conductorId) {
        return conductores.get(conductorId).ultima;
    }

    public synchronized boolean enJornada(long conductorId) {
        return conductores.get(conductorId).enJornada;
    }

    /** The push code the driver last sent with setUserBean. */
    public synchronized String codigoGcm(long conductorId) {
        return conductores.get(conductorId).codigoGcm;
    }

    /** The driver's turn (position in its bahía's queue), 0 without one. */
    public synchronized int turno(long conductorId) {
        for (List<Long> cola : colas.values())
            if (cola.contains(conductorId))
                return cola.indexOf(conductorId) + 1;
        return 0;
    }

    private void escucharUdp() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket paquete = new DatagramPacket(buffer, buffer.length);
                socket.receive(paquete);
                String respuesta = "NOK";
                try {
                    Trama trama = Trama.decodificar(ByteBuffer.wrap(paquete.getData(), 0, paquete.getLength()));
                    if (registrar(trama))
                        respuesta = "OK";
                    System.out.println(trama + " -> " + respuesta);
                } catch (RuntimeException e) {
                    System.out.println("Trama no válida (" + paquete.getLength() + " bytes) -> NOK");
                }
                byte[] r = respuesta.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(r, r.length, paquete.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed())
                    System.err.println("UDP: " + e);
            }
        }
    }

    private synchronized boolean registrar(Trama trama) {
        Conductor c = conductores.get(trama.conductorId);
        if (c == null)
            return false;
        c.ultima = trama;
        c.estado = trama.estado;
        return true;
    }

    private void atenderHttp(HttpExchange intercambio) throws IOException {
        try {
            String ruta = intercambio.getRequestURI().getPath();
            byte[] respuesta = null;
            if (ruta.startsWith("/archivos/") && datos.archivos.contains(ruta.substring(10))) {
                try (InputStream entrada = abrir(ruta.substring(10))) {
                    respuesta = entrada.readAllBytes();
                }
            } else if (ruta.startsWith("/ws/")) {
                Pedido pedido = gson.fromJson(new InputStreamReader(intercambio.getRequestBody(), StandardCharsets.UTF_8), Pedido.class);
                Object r = atender(ruta.substring(4), pedido == null ? new Pedido() : pedido);
                respuesta = r == null ? null : gson.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
            intercambio.sendResponseHeaders(respuesta == null ? 404 : 200, respuesta == null ? -1 : respuesta.length);
            if (respuesta != null)
                intercambio.getResponseBody().write(respuesta);
        } catch (RuntimeException e) {
            intercambio.sendResponseHeaders(400, -1);
        } finally {
            intercambio.close();
        }
    }

    /** The answer to one call, or null for an unknown call (404). */
    private synchronized Object atender(String metodo, Pedido p) {
        if (metodo.equals("ping"))
            return respuesta(true, "Central activa");
        if (metodo.equals("login")) {
            for (Conductor c : datos.conductores)
                if (c.usuario.equals(p.usuario) && c.password.equals(p.password)) {
                    Map<String, Object> r = respuesta(true, "Bienvenido");
                    r.put("token", c.token);
                    r.put("persona", c.persona);
                    return r;
                }
            return respuesta(false, "Usuario o contraseña incorrectos");
        }
        if (metodo.equals("catalogo")) {
            for (Empresa e : datos.empresas)
                if (e.id == p.empresaId) {
                    List<Map<String, String>> lista = new ArrayList<>();
                    for (Map<String, String> item : e.catalogo)
                        lista.add(Map.of("type", item.get("type"), "description",
                                "http://127.0.0.1:" + servidor.getAddress().getPort() + "/archivos/" + item.get("archivo")));
                    return lista(lista);
                }
            return respuesta(false, "Empresa no registrada");
        }

        Conductor yo = conductores.get(p.personaId);
        if (yo == null)
            return respuesta(false, "Conductor no registrado");
        switch (metodo) {
            case "parametros":
                return datos.parametros;
            case "bahias": {
                List<Bahia> lista = new ArrayList<>();
                for (Bahia b : datos.bahias)
                    if (b.empresaId == yo.persona.empresaId && (p.todas || b.activa)
                            && b.nombre.toUpperCase().contains(p.filtro == null ? "" : p.filtro.toUpperCase()))
                        lista.add(b);
                return lista(lista);
            }
            case "inicioJornada":
                if (yo.enJornada)
                    return respuesta(false, "Ya tiene una jornada iniciada");
                yo.enJornada = true;
                return respuesta(true, "Jornada iniciada, buen turno");
            case "finJornada":
                if (!yo.enJornada)
                    return respuesta(false, "No tiene una jornada iniciada");
                yo.enJornada = false;
                quitarDeColas(p.personaId);
                return respuesta(true, "Jornada finalizada");
            case "ubicacion":
                yo.estado = p.estado;
                yo.ultima = new Trama("WS", p.personaId, p.latitud, p.longitud, (int) p.velocidad, p.estado,
                        (int) p.precision, (int) p.rumbo, 0, 0, 0);
                return respuesta(true, "Ubicación recibida");
            case "respuestaServicio": {
                Servicio s = servicio(p.servicioId, null);
                if (s == null || s.conductorId != p.personaId)
                    return respuesta(false, "El servicio no está asignado a este conductor");
                Trama a = yo.ultima != null ? yo.ultima : new Trama("WS", p.personaId, 0, 0, 0, yo.estado, 0, 0, 0, 0, 0);
                yo.ultima = new Trama("WS", p.personaId, a.lat, a.lon, a.velocidad, yo.estado, a.precision, a.rumbo,
                        s.servicioId, p.estado, Long.parseLong(p.valor));
                return respuesta(true, "Estado del servicio recibido");
            }
            case "cancelarTurno":
                return respuesta(true, quitarDeColas(p.personaId) ? "Turno cancelado" : "No tenía turno");
            case "estado": {
                String nombre = datos.estados.getOrDefault(String.valueOf(yo.estado), String.valueOf(yo.estado));
                Map<String, Object> r = respuesta(true, "Su estado es " + nombre + (yo.motivoEstado.isEmpty() ? "" : ": " + yo.motivoEstado));
                r.put("mensajeInterno", r.get("mensaje"));
                return r;
            }
            case "conductor":
                if (p.persona != null && p.persona.actualizarCodigoGcm)
                    yo.codigoGcm = p.persona.codigoGcm;
                return respuesta(true, "Datos del conductor actualizados");
            case "tomarTurno":
                for (Bahia b : datos.bahias)
                    if (b.id == p.bahiaId && b.empresaId == yo.persona.empresaId) {
                        List<Long> cola = colas.computeIfAbsent(b.id, k -> new ArrayList<>());
                        if (!cola.contains(p.personaId)) {
                            quitarDeColas(p.personaId);
                            cola.add(p.personaId);
                        }
                        return turno(p.personaId, null);
                    }
                return respuesta(false, "La bahía no existe");
            case "turno":
                return turno(p.personaId, "No tiene turno en una bahía");
            case "servicioCodigo": {
                String codigo = p.codigo != null ? p.codigo : p.qr;
                Servicio s = servicio(0, codigo == null ? "" : codigo.trim());
                if (s == null)
                    return respuesta(false, "Código de servicio no válido");
                if (s.conductorId != 0)
                    return respuesta(false, "El servicio ya fue tomado");
                s.conductorId = p.personaId;
                return servicioRespuesta(s);
            }
            case "servicioPendiente":
                for (Servicio s : datos.servicios)
                    if (s.conductorId == p.personaId && s.pendiente)
                        return servicioRespuesta(s);
                return respuesta(false, "No tiene servicios pendientes");
            default:
                return null;
        }
    }

    /** The driver's turn from the queues; without one, success false with the given message. */
    private Map<String, Object> turno(long personaId, String sinTurno) {
        for (Bahia b : datos.bahias) {
            List<Long> cola = colas.get(b.id);
            if (cola != null && cola.contains(personaId)) {
                Map<String, Object> r = respuesta(true, "Turno asignado");
                r.put("turno", cola.indexOf(personaId) + 1);
                r.put("label", b.nombre);
                return r;
            }
        }
        return respuesta(false, sinTurno);
    }

    private boolean quitarDeColas(long personaId) {
        boolean estaba = false;
        for (List<Long> cola : colas.values())
            estaba |= cola.remove(personaId);
        return estaba;
    }

    /** The service with that id, or with that code (any case) when codigo is given. */
    private Servicio servicio(long servicioId, String codigo) {
        for (Servicio s : datos.servicios)
            if (codigo == null ? s.servicioId == servicioId : s.codigo.equalsIgnoreCase(codigo))
                return s;
        return null;
    }

    private static JsonObject servicioRespuesta(Servicio s) {
        JsonObject r = gson.toJsonTree(s).getAsJsonObject();
        r.addProperty("success", true);
        return r;
    }

    /** success and the message, under "mensaje" (RespuestaTurno, TurnoPrincipal) and "msg" (NotificacionBean). */
    private static Map<String, Object> respuesta(boolean success, String mensaje) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("mensaje", mensaje);
        r.put("msg", mensaje);
        return r;
    }

    private static Map<String, Object> lista(List<?> lista) {
        Map<String, Object> r = respuesta(true, lista.size() + " registros");
        r.put("lista", lista);
        return r;
    }

    /** A file of stubs/central/ from the class path, else from the working folder. */
    private static InputStream abrir(String nombre) throws IOException {
        InputStream entrada = CentralStandIn.class.getResourceAsStream("/central/" + nombre);
        return entrada != null ? entrada : Files.newInputStream(Paths.get("stubs", "central", nombre));
    }
}
