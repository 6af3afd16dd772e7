/*
 * STAND-IN for the company's sync server (the real one can't be had). It is not part of the app:
 * the app reaches it only through the URL typed at log-in. A small Java 17 program on the JDK's
 * HttpServer and Gson, listening on 127.0.0.1, that serves the endpoints of net/SyncApi.kt:
 * log-in / log-out / cambiar-clave / verificar-correo, api/sync, firmar and pdf-firmado of both
 * kinds of report, and the .xlsx of an uninstallation sheet. Users and the fichas técnicas come
 * from data/datos.json; everything else is kept in memory while it runs.
 *
 * Start (see README):  ServidorSync.main(new String[]{"8080"})  or, in a test,
 *   ServidorSync s = ServidorSync.iniciar(0); String url = s.url(); ... s.detener();
 */
package com.example.servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorSync {

    /** Collections whose records carry an id (0 = not yet on the server). */
    static final List<String> LISTAS_CON_ID = List.of(
        "preventivos", "desinstalaciones", "informesInstalacion", "informesPreinstalacion", "movimientosPerifericos");
    /** Collections without ids: a record is its whole JSON. */
    static final List<String> LISTAS_SIMPLES = List.of("clientes", "equiposDatos", "arandas", "historial", "checklists");

    private static final String SEP = "\u0001";
    private static final Pattern RUTA_INFORME =
        Pattern.compile("/api/(informes-instalacion|informes-preinstalacion)/(\\d+)/(firmar|pdf-firmado)");
    private static final Pattern RUTA_EXCEL = Pattern.compile("/api/desinstalaciones/(\\d+)/excel");

    /** One user of the data file. modulos null = never restricted (the app then shows every module). */
    static final class Usuario {
        String email;
        String password;
        String name;
        String rol;
        List<String> modulos;
    }

    /** One token. entregados: per collection, key of each record last sent to this device -> its JSON. */
    static final class Sesion {
        final String email;
        final Map<String, Map<String, String>> entregados = new HashMap<>();
        Sesion(String email) { this.email = email; }
    }

    private record Respuesta(int estado, String tipo, byte[] cuerpo) {}

    private final Gson gson = new Gson();
    private final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    private final JsonArray fichasTecnicas;
    private final Map<String, Sesion> sesiones = new HashMap<>();
    private final Map<String, JsonObject> estados = new HashMap<>();
    private JsonArray notasCompartidas = new JsonArray();
    private final Map<String, JsonObject> firmas = new HashMap<>();
    private final SecureRandom azar = new SecureRandom();
    private long siguienteId = 1;
    private HttpServer http;
    private ExecutorService hilos;

    private ServidorSync(Reader datos) {
        JsonObject raiz = JsonParser.parseReader(datos).getAsJsonObject();
        for (JsonElement e : raiz.getAsJsonArray("usuarios")) {
            Usuario u = gson.fromJson(e, Usuario.class);
            usuarios.put(u.email.trim().toLowerCase(Locale.ROOT), u);
        }
        fichasTecnicas = raiz.has("fichasTecnicas") ? raiz.getAsJsonArray("fichasTecnicas") : new JsonArray();
    }

    /** Starts on 127.0.0.1:puerto (0 = any free port) with the data file from the class path (sync-server/datos.json). */
    public static ServidorSync iniciar(int puerto) throws IOException {
        InputStream in = ServidorSync.class.getClassLoader().getResourceAsStream("sync-server/datos.json");
        if (in == null) return iniciar(puerto, Path.of("stubs", "sync-server", "data"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ServidorSync(r).arrancar(puerto);
        }
    }

    /** Starts on 127.0.0.1:puerto with carpeta/datos.json. */
    public static ServidorSync iniciar(int puerto, Path carpeta) throws IOException {
        try (Reader r = Files.newBufferedReader(carpeta.resolve("datos.json"), StandardCharsets.UTF_8)) {
            return new ServidorSync(r).arrancar(puerto);
        }
    }

    /** args: [puerto (default 8080)] [carpeta de datos (default: the class path copy, else stubs/sync-server/data)]. */
    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServidorSync s = args.length > 1 ? iniciar(puerto, Path.of(args[1])) : iniciar(puerto);
        System.out.println("Servidor de sincronización (stand-in) en " + s.url() + "  (Ctrl+C para terminar)");
        Thread.currentThread().join();
    }

    private ServidorSync arrancar(int puerto) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        hilos = Executors.newFixedThreadPool(4);
        http.setExecutor(hilos);
        http.createContext("/", this::atender);
        http.start();
        return this;
    }

    /** Base URL to type at log-in, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int puerto() {
        return http.getAddress().getPort();
    }

    public void detener() {
        http.stop(0);
        hilos.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r;
        try (InputStream in = ex.getRequestBody()) {
            byte[] cuerpo = in.readAllBytes();
            String ruta = ex.getRequestURI().getPath().replaceAll("/+$", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                r = rutear(ex.getRequestMethod(), ruta, auth, cuerpo);
            }
        } catch (Exception e) {
            r = mensaje(500, "Error del servidor: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.tipo());
        ex.sendResponseHeaders(r.estado(), r.cuerpo().length == 0 ? -1 : r.cuerpo().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.cuerpo());
        }
    }

    private Respuesta rutear(String metodo, String ruta, String auth, byte[] cuerpo) throws IOException {
        boolean post = metodo.equals("POST");
        switch (ruta) {
            case "/api/login": return post ? login(json(cuerpo)) : sinMetodo();
            case "/api/verificar-correo": return post ? verificarCorreo(json(cuerpo)) : sinMetodo();
            default: break;
        }
        Matcher mi = RUTA_INFORME.matcher(ruta);
        Matcher me = RUTA_EXCEL.matcher(ruta);
        boolean conocida = ruta.equals("/api/logout") || ruta.equals("/api/cambiar-clave")
            || ruta.equals("/api/sync") || mi.matches() || me.matches();
        if (!conocida) return mensaje(404, "Ruta no encontrada: " + ruta);
        // Every other call needs a valid Bearer token.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Sesion s = token == null ? null : sesiones.get(token);
        if (s == null) return mensaje(401, "Sesión no válida o expirada. Inicia sesión de nuevo.");
        Usuario u = usuarios.get(s.email);
        switch (ruta) {
            case "/api/logout":
                if (!post) return sinMetodo();
                sesiones.remove(token);
                return mensaje(200, "Sesión cerrada.");
            case "/api/cambiar-clave": return post ? cambiarClave(u, json(cuerpo)) : sinMetodo();
            case "/api/sync": return post ? sync(s, u, json(cuerpo)) : sinMetodo();
            default: break;
        }
        if (me.matches()) {
            if (!metodo.equals("GET")) return sinMetodo();
            JsonObject d = buscar(s.email, "desinstalaciones", Long.parseLong(me.group(1)));
            if (d == null) return mensaje(404, "La hoja de desinstalación no está en el servidor: sincroniza primero.");
            return new Respuesta(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                Documentos.xlsxDesinstalacion(d));
        }
        String coleccion = mi.group(1).equals("informes-instalacion") ? "informesInstalacion" : "informesPreinstalacion";
        long id = Long.parseLong(mi.group(2));
        JsonObject inf = buscar(s.email, coleccion, id);
        if (inf == null) return mensaje(404, "El informe no está en el servidor: sincroniza primero.");
        String claveFirma = coleccion + "/" + s.email + "/" + id;
        if (mi.group(3).equals("firmar")) {
            if (!post) return sinMetodo();
            JsonObject f = new JsonObject();
            f.addProperty("ok", true);
            f.addProperty("firmadoPor", u.name);
            f.addProperty("firmadoEn", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date()));
            firmas.put(claveFirma, f);
            return json(200, f);
        }
        if (!metodo.equals("GET")) return sinMetodo();
        JsonObject f = firmas.get(claveFirma);
        if (f == null) return mensaje(409, "El informe aún no está firmado en el servidor: usa \"Firmar por Web\" primero.");
        boolean pre = coleccion.equals("informesPreinstalacion");
        return new Respuesta(200, "application/pdf", Documentos.pdfInforme(inf, pre,
            f.get("firmadoPor").getAsString(), f.get("firmadoEn").getAsString(),
            fichaDe(texto(inf, "fichaModelo").isBlank() ? texto(inf, "modelo") : texto(inf, "fichaModelo"))));
    }

    // ---------------------------------------------------------------- account

    private Respuesta login(JsonObject b) {
        String email = texto(b, "email").trim().toLowerCase(Locale.ROOT);
        String clave = texto(b, "password");
        if (email.isEmpty() || clave.isEmpty()) return error422("email", "El correo y la contraseña son obligatorios.");
        Usuario u = usuarios.get(email);
        if (u == null || !u.password.equals(clave)) return mensaje(401, "Correo o contraseña incorrectos.");
        byte[] b20 = new byte[20];
        azar.nextBytes(b20);
        String token = HexFormat.of().formatHex(b20);
        sesiones.put(token, new Sesion(email));
        JsonObject user = new JsonObject();
        user.addProperty("name", u.name);
        user.addProperty("email", u.email);
        user.addProperty("rol", u.rol);
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        r.add("user", user);
        r.add("modulos", u.modulos == null ? null : gson.toJsonTree(u.modulos));
        return json(200, r);
    }

    private Respuesta verificarCorreo(JsonObject b) {
        Usuario u = usuarios.get(texto(b, "email").trim().toLowerCase(Locale.ROOT));
        JsonObject r = new JsonObject();
        r.addProperty("ok", u != null);
        r.addProperty("mensaje", u == null ? "El correo no está registrado en el servidor." : "Correo registrado: " + u.name);
        return json(200, r);
    }

    private Respuesta cambiarClave(Usuario u, JsonObject b) {
        if (!u.password.equals(texto(b, "clave_actual"))) return error422("clave_actual", "La contraseña actual no es correcta.");
        String nueva = texto(b, "clave_nueva");
        if (nueva.isBlank()) return error422("clave_nueva", "La contraseña nueva no puede estar vacía.");
        u.password = nueva;
        return mensaje(200, "Contraseña actualizada.");
    }

    // ---------------------------------------------------------------- sync

    /**
     * Three-way merge of the phone's state with the stored one. What the phone sends wins, except
     * where it still holds, unchanged, what this same token last received and the server has since
     * changed or dropped it (another device). Records the server has and this token never received
     * (another device, a new phone) are added. Records with id 0 get a server id.
     */
    private Respuesta sync(Sesion s, Usuario u, JsonObject local) {
        JsonObject guardado = estados.computeIfAbsent(s.email, k -> new JsonObject());
        JsonObject estado = new JsonObject();
        int[] cuenta = {0, 0}; // nuevos, eliminados
        // A key the phone did not send is left as the server has it (as importFromJson does).
        for (String c : List.of("clientes", "equiposDatos", "arandas", "historial", "checklists", "preventivos",
            "desinstalaciones", "informesInstalacion", "informesPreinstalacion", "movimientosPerifericos", "equipos")) {
            if (!local.has(c) && guardado.has(c)) local.add(c, guardado.get(c).deepCopy());
        }
        if (!local.has("notas")) {
            JsonArray actuales = lista(guardado, "notas").deepCopy();
            actuales.addAll(notasCompartidas.deepCopy());
            local.add("notas", actuales);
        }
        estado.addProperty("version", local.has("version") ? local.get("version").getAsInt() : 4);
        estado.addProperty("user_name", u.name);
        estado.addProperty("user_role", u.rol == null ? "" : u.rol);
        for (String c : LISTAS_SIMPLES) {
            estado.add(c, fusionar(s, c, lista(local, c), lista(guardado, c), JsonElement::toString, false, cuenta));
        }
        for (String c : LISTAS_CON_ID) {
            JsonArray delTelefono = lista(local, c);
            for (JsonElement e : delTelefono) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                long id = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsLong() : 0L;
                if (id == 0L) {
                    o.addProperty("id", siguienteId++);
                    cuenta[0]++;
                } else {
                    siguienteId = Math.max(siguienteId, id + 1);
                }
            }
            estado.add(c, fusionar(s, c, delTelefono, lista(guardado, c),
                e -> e.isJsonObject() ? "id:" + e.getAsJsonObject().get("id") : e.toString(), true, cuenta));
        }
        // equipos {cliente: {modelo: [serie]}} merged as the set of its paths.
        JsonArray rutas = fusionar(s, "equipos", rutasEquipos(objeto(local, "equipos")),
            rutasEquipos(objeto(guardado, "equipos")), JsonElement::toString, false, cuenta);
        estado.add("equipos", equiposDesde(rutas));
        // Notes: the deleted ones first, then personal notes per user and "todos" notes shared by all.
        JsonArray personales = lista(guardado, "notas");
        for (JsonElement e : lista(local, "notasEliminadas")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            JsonArray de = esPersonal(o) ? personales : notasCompartidas;
            for (int i = de.size() - 1; i >= 0; i--) {
                if (claveNota(de.get(i)).equals(claveNota(o))) {
                    de.remove(i);
                    cuenta[1]++;
                }
            }
        }
        JsonArray propias = new JsonArray();
        JsonArray deTodos = new JsonArray();
        for (JsonElement e : lista(local, "notas")) {
            if (e.isJsonObject()) (esPersonal(e.getAsJsonObject()) ? propias : deTodos).add(e);
        }
        JsonArray notasPersonales = fusionar(s, "notas.personal", propias, personales, ServidorSync::claveNota, false, cuenta);
        notasCompartidas = fusionar(s, "notas.todos", deTodos, notasCompartidas, ServidorSync::claveNota, false, cuenta);
        JsonArray notas = new JsonArray();
        notas.addAll(notasPersonales);
        notas.addAll(notasCompartidas);
        estado.add("notas", notas);
        // The catalogue of fichas técnicas comes only from the data file.
        estado.add("fichasTecnicas", fichasTecnicas.deepCopy());

        JsonObject nuevoGuardado = estado.deepCopy();
        nuevoGuardado.add("notas", notasPersonales);
        estados.put(s.email, nuevoGuardado);

        JsonObject resumen = new JsonObject();
        resumen.addProperty("nuevos", cuenta[0]);
        resumen.addProperty("eliminados", cuenta[1]);
        for (String c : List.of("clientes", "notas", "preventivos", "historial", "desinstalaciones",
            "informesInstalacion", "informesPreinstalacion", "movimientosPerifericos", "arandas", "checklists",
            "fichasTecnicas")) {
            resumen.addProperty(c, estado.getAsJsonArray(c).size());
        }
        JsonObject r = new JsonObject();
        r.add("resumen", resumen);
        r.add("estado", estado);
        return json(200, r);
    }

    private JsonArray fusionar(Sesion s, String coleccion, JsonArray delTelefono, JsonArray delServidor,
                               Function<JsonElement, String> clave, boolean unicoPorClave, int[] cuenta) {
        Map<String, String> entregado = s.entregados.getOrDefault(coleccion, Map.of());
        Map<String, JsonElement> servidor = new LinkedHashMap<>();
        for (JsonElement e : delServidor) servidor.putIfAbsent(clave.apply(e), e);
        Map<String, Boolean> vistas = new HashMap<>();
        JsonArray res = new JsonArray();
        for (JsonElement e : delTelefono) {
            String k = clave.apply(e);
            Boolean decidido = vistas.get(k);
            if (decidido != null) {
                if (decidido && !unicoPorClave) res.add(e);
                continue;
            }
            String base = entregado.get(k);
            JsonElement srv = servidor.get(k);
            boolean sinCambiarAqui = base != null && base.equals(e.toString());
            if (srv == null && sinCambiarAqui) {
                vistas.put(k, false); // dropped on another device
            } else {
                res.add(srv != null && sinCambiarAqui ? srv : e);
                vistas.put(k, true);
            }
        }
        for (Map.Entry<String, JsonElement> en : servidor.entrySet()) {
            if (vistas.containsKey(en.getKey())) continue;
            if (entregado.containsKey(en.getKey())) cuenta[1]++; // deleted on this phone
            else res.add(en.getValue());                         // new from elsewhere
        }
        Map<String, String> ahora = new HashMap<>();
        for (JsonElement e : res) ahora.putIfAbsent(clave.apply(e), e.toString());
        s.entregados.put(coleccion, ahora);
        return res;
    }

    private static boolean esPersonal(JsonObject nota) {
        return "personal".equals(texto(nota, "alcance"));
    }

    private static String claveNota(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        return texto(o, "equipo").trim() + SEP + texto(o, "usuario").trim();
    }

    private static JsonArray rutasEquipos(JsonObject eq) {
        JsonArray r = new JsonArray();
        for (Map.Entry<String, JsonElement> c : eq.entrySet()) {
            r.add(c.getKey());
            if (!c.getValue().isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> m : c.getValue().getAsJsonObject().entrySet()) {
                r.add(c.getKey() + SEP + m.getKey());
                if (!m.getValue().isJsonArray()) continue;
                for (JsonElement serie : m.getValue().getAsJsonArray()) {
                    r.add(c.getKey() + SEP + m.getKey() + SEP + serie.getAsString());
                }
            }
        }
        return r;
    }

    private static JsonObject equiposDesde(JsonArray rutas) {
        JsonObject eq = new JsonObject();
        for (JsonElement e : rutas) {
            String[] p = e.getAsString().split(SEP, -1);
            if (!eq.has(p[0]) || !eq.get(p[0]).isJsonObject()) eq.add(p[0], new JsonObject());
            if (p.length < 2) continue;
            JsonObject modelos = eq.getAsJsonObject(p[0]);
            if (!modelos.has(p[1])) modelos.add(p[1], new JsonArray());
            if (p.length > 2) modelos.getAsJsonArray(p[1]).add(new JsonPrimitive(p[2]));
        }
        return eq;
    }

    private JsonObject buscar(String email, String coleccion, long id) {
        JsonObject g = estados.get(email);
        if (g == null) return null;
        for (JsonElement e : lista(g, coleccion)) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject fichaDe(String modelo) {
        for (JsonElement e : fichasTecnicas) {
            if (texto(e.getAsJsonObject(), "modelo").trim().equalsIgnoreCase(modelo.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    static String texto(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray lista(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject objeto(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject json(byte[] cuerpo) {
        try {
            JsonElement e = JsonParser.parseString(new String(cuerpo, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private Respuesta json(int estado, JsonElement cuerpo) {
        return new Respuesta(estado, "application/json; charset=utf-8", gson.toJson(cuerpo).getBytes(StandardCharsets.UTF_8));
    }

    /** Laravel-style body {"message": ...}. */
    private Respuesta mensaje(int estado, String texto) {
        JsonObject o = new JsonObject();
        o.addProperty("message", texto);
        return json(estado, o);
    }

    private Respuesta error422(String campo, String texto) {
        JsonObject o = new JsonObject();
        o.addProperty("message", texto);
        JsonObject errores = new JsonObject();
        JsonArray l = new JsonArray();
        l.add(texto);
        errores.add(campo, l);
        o.add("errors", errores);
        return json(422, o);
    }

    private Respuesta sinMetodo() {
        return mensaje(405, "Método no permitido.");
    }
}
