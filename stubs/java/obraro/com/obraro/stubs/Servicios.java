// Stand-in del servidor de la app (stubs/): la API, las paginas web y el estado del servidor de pruebas.
package obraro.com.obraro.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obraro.com.obraro.stubs.ServidorStub.Peticion;
import obraro.com.obraro.stubs.ServidorStub.Respuesta;

/**
 * Stand-in del servidor de la app (stubs/): el trabajo de cada peticion de la API y de las paginas web,
 * y el estado que guardan (usuarios, dispositivos, sesiones, vehiculos, tarjetas, tickets, saldo y extracto,
 * promociones usadas, pop-ups leidos). Lo que ninguna peticion crea sale de stubs/data.json.
 * Los "correos" (autorizar dispositivo, nueva contrasena) se escriben en la salida del proceso.
 */
class Servicios {

    // Constantes tal como las tiene el codigo de la app (ServiceTools, UserController, GasStationController, BuildConfig)
    static final String KEY_TRANS = "YOUR_KEY_TRANS";
    static final String SALT = "SECURITY_SALT_PLACEHOLDER";
    static final String GUEST_TOKEN = "GUEST_TOKEN_PLACEHOLDER";
    static final String ID_APP = "obraro.com.obraro";
    static final String API = "https://app.fuelservice.example";
    static final String BANCO = "https://app.fuelapp.example";

    private static final ZoneId ZONA = ZoneId.of("Europe/Madrid");
    private static final String[] CLAVES_USUARIO = {"id", "email", "Nombre", "Telefonomovil", "active", "tipo", "razon_social",
            "Nif", "direccion", "codigopostal", "poblacion", "provincia", "Telefonofijo", "fecha_nacimiento", "plateCar",
            "asociacion", "env_novedades", "requestKm", "requestPlate", "url_colectivos", "id_google"};
    private static final String[] CLAVES_EMPRESA = {"razon_social", "Nif", "direccion", "codigopostal", "poblacion", "provincia", "Telefonofijo"};
    private static final String[] CLAVES_TARJETA = {"alias", "companyName", "companyAdress", "codigopostal", "poblacion",
            "provincia", "companyTel", "matricula", "companyCIF"};

    static class Usuario {
        String email, p;                       // p = md5 de la contrasena, el valor que firman los hashes
        JSONObject perfil = new JSONObject();
        List<Dispositivo> dispositivos = new ArrayList<>();
        Map<String, JSONObject> vehiculos = new LinkedHashMap<>();
        Map<String, JSONObject> tarjetas = new LinkedHashMap<>();
        List<JSONObject> tickets = new ArrayList<>();   // el mas reciente primero
        Set<String> matriculas = new LinkedHashSet<>();
        String ultimaMatricula = "", ultimosKm = "";
        double saldo;
        List<JSONObject> extracto = new ArrayList<>();
        Map<String, Integer> estadoPromociones = new HashMap<>();
        Map<String, Integer> usosPromociones = new HashMap<>();
        Set<String> popupsLeidos = new HashSet<>();
    }

    static class Dispositivo {
        Usuario u;
        int id;
        String token, sesion, nombre = "", so = "", version = "", fechaAlta;
        boolean activo;
    }

    private final JSONObject datos;
    private final Pasarela pasarela;
    private final SecureRandom azar = new SecureRandom();

    private final Map<String, Usuario> usuarios = new HashMap<>();          // clave: e-mail en minusculas
    private final Map<String, Dispositivo> sesiones = new HashMap<>();      // token de sesion -> dispositivo
    private final Map<String, Dispositivo> confirmaciones = new HashMap<>();
    private final Map<String, Usuario> pagosPendientes = new HashMap<>();   // id_pago de altaPagament -> usuario
    private final Map<String, JSONObject> registrosPush = new HashMap<>();
    private final Map<String, Long> ocupadoHasta = new HashMap<>();         // "estacion:rele" -> hora
    private int ultimoId = 100;

    Servicios(JSONObject datos, Pasarela pasarela) {
        this.datos = datos;
        this.pasarela = pasarela;
    }

    synchronized Respuesta atender(Peticion p) throws JSONException {
        switch (p.ruta) {
            case "altapagobanco.php": return paginaAltaPago(p);
            case "tarjeta.php": return paginaTarjeta(p.param("pago"), "");
            case "pagobanco.php": return altaTarjetaBanco(p);
            case "pagobancook.php": return Respuesta.html("Tarjeta", "<p>Tarjeta registrada.</p>");
            case "pagobancoko.php": return Respuesta.html("Tarjeta", "<p>Operación no realizada.</p>");
            case "confirmarDispositivo.php": return confirmarDispositivo(p.param("codigo"));
            case "web/pagina.php": return pagina(p.param("p"));
            case "web/club.php": return club(p);
        }

        // La API: toda peticion de la app lleva Utils.getSecurityHash()
        String ts = p.param("ts"), sh = p.param("sh");
        if (ts == null || !md5(ts + ";" + ID_APP).equals(sh)) return Respuesta.codigo(403);
        JSONObject b;
        try {
            String cuerpo = p.texto().trim();
            b = cuerpo.isEmpty() ? null : new JSONObject(cuerpo);
        } catch (JSONException e) {
            return Respuesta.codigo(400);
        }
        String op = b == null ? "" : texto(b, "operationType");

        switch (p.ruta) {
            case "inputlogin.php": return inputlogin(p, b);
            case "altaUsuari.php": return altaUsuari(p, b, op);
            case "gasolineras.php":
                if (!GUEST_TOKEN.equals(p.param("token")) && !sesiones.containsKey(p.param("token"))) return Respuesta.codigo(401);
                JSONArray g = new JSONArray();
                for (int i = 0; i < estaciones().length(); i++) g.put(sinStub(estaciones().getJSONObject(i)));
                return ok(new JSONObject().put("gasolineras", g));
        }

        Dispositivo s = sesiones.get(p.param("token"));
        // 405 de promo_noti.php: la app borra su token de dispositivo y cierra la sesion (PMenu)
        if (s == null) return Respuesta.codigo(p.ruta.equals("promo_noti.php") ? 405 : 401);
        Usuario u = s.u;

        switch (p.ruta) {
            case "registerDevice.php":
                registrosPush.put(p.param("device"), new JSONObject().put("usuario", u.email).put("type", p.param("type")).put("version_app", p.param("version_app")));
                return ok(new JSONObject());
            case "moreAmounts.php": return ok(new JSONObject(datos.getJSONObject("importes").toString()));
            case "pagos.php": return ok(new JSONObject().put("fpago", new JSONArray(u.tarjetas.values())));
            case "promociones.php":
                if (b == null) {
                    JSONArray a = new JSONArray();
                    for (int i = 0; i < datos.getJSONArray("promociones").length(); i++)
                        a.put(promocionPara(u, datos.getJSONArray("promociones").getJSONObject(i)));
                    return ok(new JSONObject().put("promociones", a));
                }
                if (op.equals("2")) return ok(new JSONObject().put("categorias", datos.getJSONArray("categorias")));
                return Respuesta.codigo(400);
            case "promo_noti.php":
                if (op.equals("3")) {
                    JSONArray a = new JSONArray();
                    for (int i = 0; i < datos.getJSONArray("popups").length(); i++) {
                        JSONObject popup = datos.getJSONArray("popups").getJSONObject(i);
                        if (!u.popupsLeidos.contains(popup.optString("id_notificacion"))) a.put(popup);
                    }
                    return ok(new JSONObject().put("popups", a));
                }
                if (op.equals("4")) {
                    u.popupsLeidos.add(texto(b, "id_notificacion"));
                    return ok(new JSONObject());
                }
                return Respuesta.codigo(400);
            case "lavados.php": return lavados(b, op);
            case "ModUsuari.php": return modUsuari(u, b, op);
            case "altaVehicle.php": return altaVehicle(u, b, op);
            case "altaPagament.php": {
                if (b == null) return Respuesta.codigo(400);
                String id = token();
                pagosPendientes.put(id, u);
                return ok(new JSONObject().put("id_pago", id));
            }
            case "mntpago.php": return mntpago(u, b, op);
            case "mntticket.php": return mntticket(u, b, op);
            case "repostajeProfesional.php": return repostajeProfesional(u, b, op);
        }
        return Respuesta.codigo(404);
    }

    // ****************** inputlogin.php ************

    private Respuesta inputlogin(Peticion p, JSONObject b) throws JSONException {
        String email = p.param("user"), date = p.param("date");
        Usuario u = email == null ? null : usuarios.get(clave(email));
        if (u == null || b == null || !hashValido(email, date, p.param("hash"), u.p)) return Respuesta.codigo(402);
        // autorizacion = md5(Q;date;KEY_TRANS), Q la query tal como la construye la app
        if (!md5(p.query + ";" + date + ";" + KEY_TRANS).equals(b.optString("autorizacion"))) return Respuesta.codigo(402);
        String funcion = String.valueOf(p.param("funcion"));
        if (funcion.equals("2")) return comprobarDispositivo(u, b, p.param("version_app"));

        // el resto pide un dispositivo autorizado de ese usuario en la cabecera hashdev
        Dispositivo yo = dispositivo(u, p.cabecera("hashdev"));
        if (yo == null || !yo.activo) return Respuesta.codigo(403);
        switch (funcion) {
            case "0": return datosUsuario(u, yo, String.valueOf(p.param("dataRequestedType")));
            case "3": {
                JSONArray a = new JSONArray();
                for (Dispositivo d : u.dispositivos)
                    a.put(new JSONObject().put("id", d.id).put("nombre", d.nombre).put("sistema_operativo", d.so)
                            .put("version_app", d.version).put("fecha_alta", d.fechaAlta).put("activo", d.activo ? "1" : "0")
                            .put("device_this", d == yo ? "1" : "0"));
                return ok(new JSONObject().put("device_aut", a));
            }
            case "4": {
                Dispositivo d = dispositivo(u, entero(texto(b, "id_dispositivo"), -1));
                String nombre = texto(b, "name_dispositivo");
                if (d == null || nombre.isEmpty()) return Respuesta.codigo(400);
                d.nombre = nombre;
                return ok(new JSONObject());
            }
            case "5": {
                Dispositivo d = dispositivo(u, entero(texto(b, "id_dispositivo"), -1));
                if (d == null) return Respuesta.codigo(400);
                u.dispositivos.remove(d);
                if (d.sesion != null) sesiones.remove(d.sesion);
                confirmaciones.values().remove(d);
                return ok(new JSONObject());
            }
        }
        return Respuesta.codigo(400);
    }

    /** device_failed: 0 autorizado, -1 pendiente del correo, -2 nuevo pendiente (correo enviado), -3 desconocido. */
    private Respuesta comprobarDispositivo(Usuario u, JSONObject b, String version) throws JSONException {
        String token = texto(b, "device_aut");
        String so = (texto(b, "so") + " " + texto(b, "versio")).trim();
        if (token.isEmpty()) {
            Dispositivo d = new Dispositivo();
            d.u = u;
            d.id = ++ultimoId;
            d.token = token();
            d.so = so;
            d.version = String.valueOf(version);
            d.fechaAlta = ahora();
            // el primer dispositivo de la cuenta queda autorizado; los siguientes, por correo
            d.activo = u.dispositivos.isEmpty();
            u.dispositivos.add(d);
            if (!d.activo) {
                String codigo = token();
                confirmaciones.put(codigo, d);
                correo(u, "Autoriza el nuevo dispositivo (" + so + "): " + API + "/confirmarDispositivo.php?codigo=" + codigo);
            }
            return ok(new JSONObject().put("device_failed", d.activo ? "0" : "-2").put("device_aut", d.token));
        }
        Dispositivo d = dispositivo(u, token);
        if (d == null) return ok(new JSONObject().put("device_failed", "-3"));
        if (!d.activo) return ok(new JSONObject().put("device_failed", "-1"));
        d.so = so;
        d.version = String.valueOf(version);
        return ok(new JSONObject().put("device_failed", "0").put("device_aut", d.token));
    }

    private Respuesta datosUsuario(Usuario u, Dispositivo d, String tipo) throws JSONException {
        JSONObject r = new JSONObject();
        if (tipo.equals("0") || tipo.equals("1")) {
            // una sesion por dispositivo: se mantiene entre entradas y muere al borrar el dispositivo
            if (d.sesion == null) {
                d.sesion = token();
                sesiones.put(d.sesion, d);
            }
            JSONObject g = new JSONObject().put("token", d.sesion);
            for (String k : CLAVES_USUARIO) g.put(k, u.perfil.optString(k));
            r.put("general", new JSONArray().put(g));
        }
        if (tipo.equals("0") || tipo.equals("1") || tipo.equals("2")) r.put("vehiculos", new JSONArray(u.vehiculos.values()));
        if (tipo.equals("0") || tipo.equals("1") || tipo.equals("3")) r.put("fpago", new JSONArray(u.tarjetas.values()));
        if (tipo.equals("0") || tipo.equals("1") || tipo.equals("4")) {
            Set<String> m = new LinkedHashSet<>();
            if (!u.perfil.optString("plateCar").isEmpty()) m.add(u.perfil.optString("plateCar"));
            for (JSONObject v : u.vehiculos.values()) if (!v.optString("matricula").isEmpty()) m.add(v.optString("matricula"));
            m.addAll(u.matriculas);
            JSONArray a = new JSONArray();
            for (String s : m) a.put(new JSONObject().put("platesAvailable", s));
            r.put("plates", a);
        }
        return r.length() == 0 ? Respuesta.codigo(400) : ok(r);
    }

    private Respuesta confirmarDispositivo(String codigo) throws JSONException {
        Dispositivo d = codigo == null ? null : confirmaciones.remove(codigo);
        if (d == null) return Respuesta.html("Dispositivo", "<p>El enlace no es válido o ya se usó.</p>");
        d.activo = true;
        return Respuesta.html("Dispositivo", "<p>Dispositivo autorizado. Ya puedes entrar en la app.</p>");
    }

    // ****************** usuarios ************

    private Respuesta altaUsuari(Peticion p, JSONObject b, String op) throws JSONException {
        if (b == null) return Respuesta.codigo(400);
        String email = b.optString("email");
        if (op.equals("1")) {
            String pw = b.optString("password");
            if (!hashValido(email, p.param("date"), p.param("hash"), pw)) return Respuesta.codigo(403);
            if (!email.contains("@") || pw.isEmpty() || texto(b, "Nombre").isEmpty())
                return error(202, "Faltan datos obligatorios.");
            if (usuarios.containsKey(clave(email))) return error(202, "Ya hay un usuario con este e-mail.");
            Usuario u = new Usuario();
            u.email = email;
            u.p = pw;
            u.perfil.put("id", String.valueOf(++ultimoId)).put("email", email).put("active", "1").put("url_colectivos", "");
            Respuesta e = aplicarPerfil(u, b);
            if (e != null) return e;
            u.perfil.put("id_google", texto(b, "id_google")).put("idFace", texto(b, "idFace")).put("codigoComercial", texto(b, "codigoComercial"));
            if (!texto(b, "Device").isEmpty())
                registrosPush.put(texto(b, "Device"), new JSONObject().put("usuario", email).put("type", texto(b, "Type")));
            usuarios.put(clave(email), u);
            return ok(new JSONObject());
        }
        if (op.equals("4")) {
            // recordar contrasena: la app firma con "rememberPassword" en lugar de la contrasena
            if (!hashValido(email, p.param("date"), p.param("hash"), "rememberPassword")) return Respuesta.codigo(403);
            Usuario u = usuarios.get(clave(email));
            if (u == null) return error(202, "No hay ningún usuario con este e-mail.");
            StringBuilder nueva = new StringBuilder();
            for (int i = 0; i < 8; i++) nueva.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(azar.nextInt(31)));
            u.p = md5(nueva.toString());
            correo(u, "Tu nueva contraseña es " + nueva);
            return ok(new JSONObject());
        }
        return Respuesta.codigo(400);
    }

    private Respuesta modUsuari(Usuario u, JSONObject b, String op) throws JSONException {
        if (op.equals("2")) {
            Respuesta e = aplicarPerfil(u, b);
            if (e != null) return e;
            if (!texto(b, "id_google").isEmpty()) u.perfil.put("id_google", texto(b, "id_google"));
            if (!texto(b, "idFace").isEmpty()) u.perfil.put("idFace", texto(b, "idFace"));
            return ok(new JSONObject());
        }
        if (op.equals("3")) {
            // solo cuentan las dos contrasenas; el resto del cuerpo va vacio
            if (!u.p.equals(texto(b, "oldPassword")) || texto(b, "password").isEmpty()) return Respuesta.codigo(403);
            u.p = texto(b, "password");
            return ok(new JSONObject());
        }
        return Respuesta.codigo(400);
    }

    /** Datos del perfil del alta y de ModUsuari op 2. 206 si la empresa no trae un CIF valido. El e-mail no cambia. */
    private Respuesta aplicarPerfil(Usuario u, JSONObject b) throws JSONException {
        boolean empresa = texto(b, "tipo").equals("1");
        if (empresa && (texto(b, "razon_social").isEmpty() || !cifValido(texto(b, "Nif"))))
            return error(206, "CIF incorrecto o datos de la empresa incompletos.");
        u.perfil.put("Nombre", texto(b, "Nombre")).put("Telefonomovil", texto(b, "Telefonomovil")).put("tipo", empresa ? "1" : "0")
                .put("env_novedades", texto(b, "env_novedades").equals("1") ? "1" : "2")
                .put("fecha_nacimiento", texto(b, "fecha_nacimiento").matches("\\d{4}/\\d{2}/\\d{2}") ? texto(b, "fecha_nacimiento").replace('/', '-') : "")
                .put("plateCar", texto(b, "plateCar")).put("asociacion", texto(b, "asociacion"))
                .put("requestPlate", empresa ? String.valueOf(Math.max(0, Math.min(2, entero(texto(b, "requestPlate"), 0)))) : "0")
                .put("requestKm", empresa ? String.valueOf(Math.max(0, Math.min(2, entero(texto(b, "requestKm"), 0)))) : "0");
        for (String k : CLAVES_EMPRESA) u.perfil.put(k, empresa ? texto(b, k) : "");
        return null;
    }

    /** NIF (DNI), NIE o CIF espanol con su digito o letra de control. */
    static boolean cifValido(String valor) {
        String s = valor.toUpperCase(Locale.ROOT).replaceAll("[\\s.-]", "");
        String letras = "TRWAGMYFPDXBNJZSQVHLCKE";
        if (s.matches("\\d{8}[A-Z]")) return letras.charAt(Integer.parseInt(s.substring(0, 8)) % 23) == s.charAt(8);
        if (s.matches("[XYZ]\\d{7}[A-Z]"))
            return letras.charAt(Integer.parseInt("XYZ".indexOf(s.charAt(0)) + s.substring(1, 8)) % 23) == s.charAt(8);
        if (!s.matches("[ABCDEFGHJNPQRSUVW]\\d{7}[0-9A-J]")) return false;
        int suma = 0;
        for (int i = 1; i <= 7; i++) {
            int d = s.charAt(i) - '0';
            if (i % 2 == 1) d = (d * 2) / 10 + (d * 2) % 10;
            suma += d;
        }
        int control = (10 - suma % 10) % 10;
        return s.charAt(8) == (char) ('0' + control) || s.charAt(8) == "JABCDEFGHI".charAt(control);
    }

    // ****************** vehiculos y tarjetas ************

    private Respuesta altaVehicle(Usuario u, JSONObject b, String op) throws JSONException {
        if (!empresa(u)) return Respuesta.codigo(403);
        String id = texto(b, "idVehiculo");
        switch (op) {
            case "1": {
                JSONObject v = new JSONObject().put("idVehiculo", String.valueOf(++ultimoId)).put("saldo", 0.0);
                datosVehiculo(v, b);
                u.vehiculos.put(v.getString("idVehiculo"), v);
                return ok(new JSONObject().put("idVehiculo", v.getString("idVehiculo")));
            }
            case "2":
                if (!u.vehiculos.containsKey(id)) return Respuesta.codigo(404);
                datosVehiculo(u.vehiculos.get(id), b);
                return ok(new JSONObject());
            case "3":
                return u.vehiculos.remove(id) == null ? Respuesta.codigo(404) : ok(new JSONObject());
            case "4":
                return ok(new JSONObject().put("vehiculos", new JSONArray(u.vehiculos.values())));
        }
        return Respuesta.codigo(400);
    }

    private static void datosVehiculo(JSONObject v, JSONObject b) throws JSONException {
        v.put("nombre", texto(b, "nombre")).put("telfmob", texto(b, "telfmob")).put("email", texto(b, "email"))
                .put("matricula", texto(b, "matricula")).put("combustible", String.valueOf(entero(texto(b, "combustible"), 0)))
                .put("verificado", texto(b, "verificado").equals("1") ? "1" : "0").put("tGasoleo", texto(b, "tGasoleo"));
    }

    private Respuesta mntpago(Usuario u, JSONObject b, String op) throws JSONException {
        JSONObject t = b == null ? null : u.tarjetas.get(texto(b, "id_pago"));
        if (t == null) return Respuesta.codigo(404);
        if (op.equals("2")) {
            for (String k : CLAVES_TARJETA) t.put(k, texto(b, k));
            t.put("cardType", texto(b, "cardType").equals("1") ? "1" : "2");
            return ok(new JSONObject());
        }
        if (op.equals("3")) {
            u.tarjetas.remove(t.getString("id_pago"));
            return ok(new JSONObject());
        }
        return Respuesta.codigo(400);
    }

    // ****************** pagina del banco (alta de tarjeta) ************

    private Respuesta paginaAltaPago(Peticion p) throws JSONException {
        String pago = p.param("pago");
        if (pago == null || !pagosPendientes.containsKey(pago)) return Respuesta.ir(BANCO + "/pagobancoko.php?resultado=999");
        // altapagobanco.php queda oculta en la app: pasa sola a la pagina visible de la tarjeta
        return Respuesta.ir(BANCO + "/tarjeta.php?pago=" + pago);
    }

    private Respuesta paginaTarjeta(String pago, String aviso) throws JSONException {
        if (pago == null || !pagosPendientes.containsKey(pago)) return Respuesta.ir(BANCO + "/pagobancoko.php?resultado=999");
        return Respuesta.html("Nueva tarjeta", "<h3>Nueva tarjeta</h3>"
                + (aviso.isEmpty() ? "" : "<p style=\"color:#D32F2F\">" + ServidorStub.escapar(aviso) + "</p>")
                + "<form method=\"post\" action=\"" + BANCO + "/pagobanco.php\">"
                + "<input type=\"hidden\" name=\"pago\" value=\"" + ServidorStub.escapar(pago) + "\">"
                + "<p>Número<br><input name=\"numero\" inputmode=\"numeric\" autocomplete=\"cc-number\"></p>"
                + "<p>Caducidad (MM/AA)<br><input name=\"caducidad\" placeholder=\"MM/AA\"></p>"
                + "<p>CVV<br><input name=\"cvv\" inputmode=\"numeric\" size=\"4\"></p>"
                + "<p><button type=\"submit\">Aceptar</button></p></form>");
    }

    private Respuesta altaTarjetaBanco(Peticion p) throws JSONException {
        Map<String, String> f = ServidorStub.partir(p.cuerpo.length > 0 ? p.texto() : p.query, true);
        String pago = f.get("pago");
        Usuario u = pago == null ? null : pagosPendientes.get(pago);
        if (u == null) return Respuesta.ir(BANCO + "/pagobancoko.php?resultado=999");
        String numero = String.valueOf(f.get("numero")).replaceAll("[\\s-]", "");
        String caducidad = String.valueOf(f.get("caducidad")).trim(), cvv = String.valueOf(f.get("cvv")).trim();
        if (!numero.matches("\\d{13,19}") || !caducidad.matches("(0[1-9]|1[0-2])/\\d{2}") || !cvv.matches("\\d{3,4}"))
            return paginaTarjeta(pago, "Revisa los datos de la tarjeta.");
        pagosPendientes.remove(pago);
        String resultado = pasarela.altaTarjeta(numero, caducidad, cvv);
        if (!Pasarela.ACEPTADA.equals(resultado)) return Respuesta.ir(BANCO + "/pagobancoko.php?resultado=" + resultado);
        String id = String.valueOf(++ultimoId);
        JSONObject t = new JSONObject().put("id_pago", id).put("fecha_alta", ahora())
                .put("ref_tarjeta", "**** **** **** " + numero.substring(numero.length() - 4)).put("caducidadtarjeta", caducidad)
                .put("cardType", empresa(u) ? "1" : "2");
        for (String k : CLAVES_TARJETA) t.put(k, "");
        u.tarjetas.put(id, t);
        return Respuesta.ir(BANCO + "/pagobancook.php?pago=" + pago);
    }

    // ****************** tickets (mntticket.php) ************

    private Respuesta mntticket(Usuario u, JSONObject b, String op) throws JSONException {
        switch (op) {
            case "1": return pagarTicket(u, b);
            case "2": {
                JSONObject t = ticket(u, texto(b, "id_ticket"));
                if (t == null) return Respuesta.codigo(404);
                // estacion y combustible solo se completan en un ticket que no los tiene
                String est = texto(b, "estacion");
                int fuel = entero(texto(b, "combustible"), 0);
                if (t.optString("estacion").isEmpty() && !est.isEmpty()) {
                    if (estacion(est) == null) return Respuesta.codigo(400);
                    t.put("estacion", est);
                }
                if (t.optInt("combustible") == 0 && fuel > 0) {
                    if (!t.optString("estacion").isEmpty() && precio(estacion(t.optString("estacion")), fuel) <= 0) return Respuesta.codigo(400);
                    t.put("combustible", fuel);
                }
                String plate = texto(b, "plate"), km = texto(b, "km");
                if (!plate.isEmpty()) {
                    t.put("plateticket", plate);
                    u.ultimaMatricula = plate;
                    u.matriculas.add(plate);
                }
                if (!km.isEmpty()) {
                    t.put("kmticket", km);
                    u.ultimosKm = km;
                }
                return ok(new JSONObject().put("tickets", new JSONArray().put(salida(t, false))));
            }
            case "4": {
                // "0": tickets por gastar (pendientes o parciales); "1": gastados
                boolean gastados = texto(b, "ticketType").equals("1");
                int desde = Math.max(0, entero(texto(b, "lastTicket"), 0)), cuantos = Math.max(0, entero(texto(b, "ticketsCount"), 30));
                JSONArray a = new JSONArray();
                int n = 0;
                for (JSONObject t : u.tickets) {
                    if ((t.optInt("estado") == 2) != gastados) continue;
                    if (n++ >= desde && a.length() < cuantos) a.put(salida(t, false));
                }
                return ok(new JSONObject().put("tickets", a));
            }
            case "5": {
                JSONObject t = ticket(u, texto(b, "id_ticket"));
                return t == null ? Respuesta.codigo(404) : ok(new JSONObject().put("tickets", new JSONArray().put(salida(t, true))));
            }
            case "6": return infoPromocion(u, texto(b, "promotionCode"), 1);
        }
        return Respuesta.codigo(400);
    }

    private Respuesta pagarTicket(Usuario u, JSONObject b) throws JSONException {
        String est = texto(b, "estacion"), comb = texto(b, "combustible");
        JSONObject g = estacion(est);
        int fuel = entero(comb, -1);
        float total = decimal(b, "importe_total"), cobrado = decimal(b, "importe_cobrado");
        if (g == null || !(total > 0) || cobrado < 0 || cobrado > total + 0.005) return Respuesta.codigo(400);
        String t = String.format(Locale.ROOT, "%.2f", total);
        if (!md5(md5(est + ";" + comb + ";" + t + ";" + SALT) + ";" + u.p).equals(texto(b, "securityCode"))) return Respuesta.codigo(403);

        boolean lavado = fuel == 6 || fuel == 7;
        String rele = texto(b, "rele");
        if (lavado) {
            if (!pistas(g, fuel).contains(rele)) return Respuesta.codigo(400);
            if (!libre(g, rele)) return Respuesta.codigo(409);
        } else if (precio(g, fuel) <= 0) {
            return Respuesta.codigo(400);
        }
        JSONObject promo = promocionAplicada(u, texto(b, "promotionCode"), 1, est, fuel, total, cobrado);
        if (promo == null) return Respuesta.codigo(400);

        String idCard = texto(b, "idCard");
        if (cobrado > 0) {
            JSONObject tarjeta = u.tarjetas.get(idCard);
            if (tarjeta == null) return Respuesta.codigo(400);
            if (!Pasarela.ACEPTADA.equals(pasarela.cargo(tarjeta.getString("ref_tarjeta"), tarjeta.getString("caducidadtarjeta"), dinero(cobrado))))
                return Respuesta.codigo(405);
        }
        usarPromocion(u, promo);
        // lavado y aspirado arrancan al pagar: el ticket queda gastado y la pista ocupada un rato
        JSONObject ticket = nuevoTicket(u, est, fuel, total, cobrado, lavado ? 2 : 0, lavado ? "lavado" : "repostaje");
        ticket.getJSONObject("stub").put("idCard", cobrado > 0 ? idCard : "0").put("promocion", promo.optString("id_promocion")).put("rele", rele);
        if (lavado) {
            long minutos = datos.getJSONObject("minutos_ocupacion").optLong(fuel == 6 ? "lavado" : "aspirado", 5);
            ocupadoHasta.put(g.optInt("estacion") + ":" + rele, System.currentTimeMillis() + minutos * 60000);
        }
        return ok(new JSONObject().put("tickets", new JSONArray().put(salida(ticket, true))));
    }

    private JSONObject nuevoTicket(Usuario u, String est, int fuel, float total, float cobrado, int estado, String instrucciones) throws JSONException {
        JSONObject g = estacion(est);
        boolean lavado = fuel == 6 || fuel == 7;
        JSONObject t = new JSONObject().put("id_ticket", String.valueOf(++ultimoId)).put("codigo", digitos(16)).put("pin", digitos(4))
                .put("importe_total", dinero(total)).put("importe_promocion", dinero(total - cobrado)).put("importe_cobrado", dinero(cobrado))
                .put("combustible", Math.max(0, fuel)).put("estacion", est).put("estado", estado).put("fecha_alta", ahora())
                .put("withPin", !lavado && g != null && g.getJSONObject("stub").optInt("con_pin") == 1 ? 1 : 0)
                .put("TextoIntrucciones", datos.getJSONObject("texto_instrucciones").optString(instrucciones))
                .put("requestPlate", lavado ? 0 : u.perfil.optInt("requestPlate")).put("requestKm", lavado ? 0 : u.perfil.optInt("requestKm"))
                .put("plateticket", u.ultimaMatricula).put("kmticket", u.ultimosKm)
                .put("stub", new JSONObject());
        u.tickets.add(0, t);
        return t;
    }

    /** El ticket tal como lo lee la app; el PIN solo en el pago y cuando se pide (op 5). */
    private static JSONObject salida(JSONObject t, boolean conPin) throws JSONException {
        JSONObject r = sinStub(t);
        if (!conPin) r.remove("pin");
        return r.put("ultimaConec", LocalDateTime.now(ZONA).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
    }

    private static JSONObject ticket(Usuario u, String id) throws JSONException {
        for (JSONObject t : u.tickets) if (t.getString("id_ticket").equals(id)) return t;
        return null;
    }

    // ****************** saldo de empresa (repostajeProfesional.php) ************

    private Respuesta repostajeProfesional(Usuario u, JSONObject b, String op) throws JSONException {
        if (!empresa(u)) return Respuesta.codigo(403);
        switch (op) {
            case "3": return ok(new JSONObject().put("id_recarga", dinero(u.saldo)));
            case "1": {
                float total = decimal(b, "importe_total"), cobrado = decimal(b, "importe_cobrado");
                if (!(total > 0) || cobrado < 0 || cobrado > total + 0.005) return Respuesta.codigo(400);
                String t = String.format(Locale.ROOT, "%.2f", total);
                if (!md5(md5(t + ";" + SALT) + ";" + u.p).equals(texto(b, "securityCode"))) return Respuesta.codigo(403);
                JSONObject promo = promocionAplicada(u, texto(b, "promotionCode"), 2, "", 0, total, cobrado);
                if (promo == null) return Respuesta.codigo(400);
                String ref = "";
                if (cobrado > 0) {
                    JSONObject tarjeta = u.tarjetas.get(texto(b, "idCard"));
                    if (tarjeta == null) return Respuesta.codigo(400);
                    ref = tarjeta.getString("ref_tarjeta");
                    if (!Pasarela.ACEPTADA.equals(pasarela.cargo(ref, tarjeta.getString("caducidadtarjeta"), dinero(cobrado))))
                        return Respuesta.codigo(405);
                }
                usarPromocion(u, promo);
                if (cobrado > 0) movimiento(u, 1, cobrado, "", ref);
                if (total - cobrado > 0.005) movimiento(u, 2, total - cobrado, promo.optString("titulo"), promo.optString("promotionCode"));
                return ok(new JSONObject().put("id_recarga", dinero(u.saldo)));
            }
            case "2": {
                // reparte saldo a un vehiculo: "cantidad" tickets de importe_total cada uno, pagados con el saldo
                JSONObject v = u.vehiculos.get(texto(b, "id_vehiculo"));
                float importe = decimal(b, "importe_total");
                int cantidad = Math.max(1, entero(texto(b, "cantidad"), 1));
                String est = texto(b, "estacion");
                if (v == null || importe < 0 || (!est.isEmpty() && estacion(est) == null)) return Respuesta.codigo(400);
                if (importe == 0) return ok(new JSONObject());
                double suma = dinero((double) importe * cantidad);
                if (suma > u.saldo + 0.005) return Respuesta.codigo(409);
                v.put("saldo", dinero(v.optDouble("saldo", 0) + suma));
                for (int i = 0; i < cantidad; i++) {
                    JSONObject t = nuevoTicket(u, est, entero(texto(b, "combustible"), 0), importe, importe, 0, "saldo");
                    t.put("plateticket", v.optString("matricula"));
                    t.getJSONObject("stub").put("id_vehiculo", v.getString("idVehiculo"));
                }
                movimiento(u, 3, -suma, v.optString("matricula"), cantidad + " x " + String.format(Locale.ROOT, "%.2f", importe) + " €");
                return ok(new JSONObject());
            }
            case "4": {
                String desde = texto(b, "fecha_inicial"), hasta = texto(b, "fecha_final");
                JSONArray a = new JSONArray();
                for (JSONObject m : u.extracto) {
                    String dia = m.getString("fecha").substring(0, 10);
                    if ((desde.isEmpty() || dia.compareTo(desde) >= 0) && (hasta.isEmpty() || dia.compareTo(hasta) <= 0)) a.put(m);
                }
                return ok(new JSONObject().put("extracto", a));
            }
            case "5": return infoPromocion(u, texto(b, "promotionCode"), 2);
        }
        return Respuesta.codigo(400);
    }

    /** Linea del extracto: 1 recarga, 2 promocion, 3 vehiculo; saldo tras el movimiento. */
    private void movimiento(Usuario u, int tipo, double importe, String desc1, String desc2) throws JSONException {
        u.saldo = dinero(u.saldo + importe);
        u.extracto.add(new JSONObject().put("tipo", tipo).put("fecha", ahora()).put("importe", dinero(importe))
                .put("desc1", desc1).put("desc2", desc2).put("saldo", u.saldo));
    }

    // ****************** promociones ************

    /** La promocion tal como la ve ese usuario: activo 1 solo si aun puede usarla; estado 0 libre, 1 leida, 2 usada. */
    private JSONObject promocionPara(Usuario u, JSONObject p) throws JSONException {
        return sinStub(p).put("activo", noUsable(u, p) == null ? 1 : 0)
                .put("estado", u.estadoPromociones.getOrDefault(p.optString("id_promocion"), 0));
    }

    /** null si el usuario puede usar la promocion hoy; si no, el motivo. */
    private String noUsable(Usuario u, JSONObject p) throws JSONException {
        String hoy = LocalDate.now(ZONA).toString();
        String alta = p.optString("fecha_alta"), caduca = p.optString("fechacaducidad");
        if (p.optInt("activo") != 1) return "inactiva";
        if (alta.length() >= 10 && hoy.compareTo(alta.substring(0, 10)) < 0) return "aun no vigente";
        if (caduca.length() >= 10 && hoy.compareTo(caduca.substring(0, 10)) > 0) return "caducada";
        int maximo = p.getJSONObject("stub").optInt("usos_por_usuario");
        if (maximo > 0 && u.usosPromociones.getOrDefault(p.optString("id_promocion"), 0) >= maximo) return "ya usada";
        return null;
    }

    /** Consulta por codigo (mntticket op 6, repostajeProfesional op 5), tal cual, como lo compara la app; 404 si no existe o no se puede usar. */
    private Respuesta infoPromocion(Usuario u, String codigo, int tipo) throws JSONException {
        for (int i = 0; i < datos.getJSONArray("promociones").length(); i++) {
            JSONObject p = datos.getJSONArray("promociones").getJSONObject(i);
            if (!codigo.isEmpty() && p.optString("promotionCode").equals(codigo) && p.optInt("promotionType") == tipo && noUsable(u, p) == null)
                return ok(new JSONObject().put("promociones", new JSONArray().put(promocionPara(u, p))));
        }
        return Respuesta.codigo(404);
    }

    /**
     * Comprueba la promocion de un pago (promotionCode lleva su id, "0" sin promocion) y los importes que la app
     * calculo con ella (Refueling.calculateRefuelingWithPromotion). Devuelve la promocion, un objeto vacio si no hay,
     * o null si no vale.
     */
    private JSONObject promocionAplicada(Usuario u, String id, int tipo, String est, int fuel, float total, float cobrado) throws JSONException {
        if (id.isEmpty() || id.equals("0")) return Math.abs(total - cobrado) <= 0.005 ? new JSONObject() : null;
        JSONObject p = null;
        for (int i = 0; i < datos.getJSONArray("promociones").length(); i++)
            if (datos.getJSONArray("promociones").getJSONObject(i).optString("id_promocion").equals(id)) p = datos.getJSONArray("promociones").getJSONObject(i);
        if (p == null || p.optInt("promotionType") != tipo || noUsable(u, p) != null) return null;
        if (p.optInt("fuelType") > 0 && p.optInt("fuelType") != fuel) return null;
        String estP = p.optString("estacion");
        if (!estP.isEmpty() && !estP.equals("0") && !estP.equals(est)) return null;
        int descuento = p.optInt("discountType");
        float cantidad = p.optInt("amountDiscount");
        // los tipos que suman parten de lo cobrado; los que restan, del total
        float base = (descuento == 1 || descuento == 3) ? cobrado : total;
        if (p.optInt("minimumAmount") > 0 && base < p.optInt("minimumAmount")) return null;
        float extra = (descuento == 1 || descuento == 2) ? cantidad : base * cantidad / 100;
        if (descuento == 1 || descuento == 3) return Math.abs(total - (cobrado + extra)) <= 0.01 ? p : null;
        if (descuento == 2 || descuento == 4) return cobrado >= 0 && Math.abs(cobrado - (total - extra)) <= 0.01 ? p : null;
        return null;
    }

    private static void usarPromocion(Usuario u, JSONObject p) throws JSONException {
        String id = p.optString("id_promocion");
        if (id.isEmpty()) return;
        u.usosPromociones.merge(id, 1, Integer::sum);
        u.estadoPromociones.put(id, 2);
    }

    // ****************** estaciones y pistas ************

    private JSONArray estaciones() throws JSONException { return datos.getJSONArray("gasolineras"); }

    private JSONObject estacion(String id) throws JSONException {
        for (int i = 0; i < estaciones().length(); i++)
            if (String.valueOf(estaciones().getJSONObject(i).optInt("estacion")).equals(id)) return estaciones().getJSONObject(i);
        return null;
    }

    /** Precio del combustible en la estacion (0: no lo vende). Codigos de Vehicle.FuelType. */
    private static double precio(JSONObject g, int fuel) throws JSONException {
        String clave = fuel == 1 ? "sinplomo_real" : fuel == 4 ? "gasoil_real" : fuel == 3 ? "producto3_real"
                : fuel == 2 ? "producto4_real" : fuel == 8 ? "producto8_real" : null;
        return g == null || clave == null ? 0 : g.optDouble(clave, 0);
    }

    /** Pistas de lavado 1..L y de aspirado L+1..L+A, numeradas como GasStation. */
    private static List<String> pistas(JSONObject g, int fuel) throws JSONException {
        int lavado = g.optInt("num_pistas_lavado"), aspirado = g.optInt("num_pistas_aspirado");
        List<String> r = new ArrayList<>();
        int desde = fuel == 6 ? 1 : fuel == 7 ? lavado + 1 : 1, hasta = fuel == 6 ? lavado : fuel == 7 ? lavado + aspirado : lavado + aspirado;
        for (int i = desde; i <= hasta; i++) r.add(String.valueOf(i));
        return r;
    }

    private boolean libre(JSONObject g, String rele) throws JSONException {
        if (!g.getJSONObject("stub").getJSONObject("reles").optString(rele, "0").equals("0")) return false;
        Long hasta = ocupadoHasta.get(g.optInt("estacion") + ":" + rele);
        return hasta == null || hasta < System.currentTimeMillis();
    }

    private Respuesta lavados(JSONObject b, String op) throws JSONException {
        JSONObject g = b == null ? null : estacion(texto(b, "estacion"));
        if (!op.equals("1") || g == null) return Respuesta.codigo(404);
        JSONObject r = new JSONObject().put("estado", g.getJSONObject("stub").optString("estado_lavado", "1"));
        for (String rele : pistas(g, 0)) r.put("rele" + rele, libre(g, rele) ? "0" : "1");
        return ok(new JSONObject().put("reles", new JSONArray().put(r)));
    }

    // ****************** paginas web ************

    Respuesta fichaTienda(String id) throws JSONException {
        if (!ID_APP.equals(id)) return Respuesta.codigo(404);
        // PMenu busca el elemento con el texto "Current Version" y lee el texto de su hermano
        return Respuesta.html("App", "<div><div>Current Version</div><span>" + ServidorStub.escapar(datos.getString("version_tienda")) + "</span></div>");
    }

    private Respuesta pagina(String clave) throws JSONException {
        JSONObject pg = clave == null ? null : datos.getJSONObject("paginas").optJSONObject(clave);
        if (pg == null) return Respuesta.codigo(404);
        return Respuesta.html(pg.optString("titulo"), "<h3>" + ServidorStub.escapar(pg.optString("titulo")) + "</h3><p>" + ServidorStub.escapar(pg.optString("texto")) + "</p>");
    }

    /** Promocion de club (tipo 4): la app abre promotionUrl?promocion=<id>&id=<token de sesion>. Verla la marca leida; canjearla, usada. */
    private Respuesta club(Peticion p) throws JSONException {
        Dispositivo s = sesiones.get(p.param("id"));
        JSONObject promo = null;
        for (int i = 0; i < datos.getJSONArray("promociones").length(); i++) {
            JSONObject x = datos.getJSONArray("promociones").getJSONObject(i);
            if (x.optString("id_promocion").equals(p.param("promocion")) && x.optInt("promotionType") == 4) promo = x;
        }
        if (s == null || promo == null) return Respuesta.html("Club", "<p>Promoción no disponible.</p>");
        Usuario u = s.u;
        String id = promo.optString("id_promocion");
        String aviso = "";
        if ("1".equals(p.param("canjear"))) {
            String motivo = noUsable(u, promo);
            if (motivo == null) usarPromocion(u, promo);
            else aviso = "No se puede canjear: " + motivo + ".";
        } else if (u.estadoPromociones.getOrDefault(id, 0) == 0) {
            u.estadoPromociones.put(id, 1);
        }
        boolean usada = u.estadoPromociones.getOrDefault(id, 0) == 2;
        String url = API + "/web/club.php?promocion=" + id + "&id=" + p.param("id") + "&canjear=1";
        return Respuesta.html(promo.optString("titulo"), "<h3>" + ServidorStub.escapar(promo.optString("titulo")) + "</h3>"
                + "<p>" + ServidorStub.escapar(promo.optString("promotionText")) + "</p>"
                + "<p>" + ServidorStub.escapar(promo.optString("instrucciones")) + "</p>"
                + (aviso.isEmpty() ? "" : "<p>" + ServidorStub.escapar(aviso) + "</p>")
                + (usada ? "<p><b>Canjeada.</b></p>" : "<p><a href=\"" + ServidorStub.escapar(url) + "\">Canjear</a></p>"));
    }

    // ****************** utilidades ************

    private static Respuesta ok(JSONObject json) throws JSONException { return Respuesta.json(200, json); }

    /** Respuesta 2xx con errorTxt: la app muestra el texto (altaUsuari.php). */
    private static Respuesta error(int codigo, String texto) throws JSONException { return Respuesta.json(codigo, new JSONObject().put("errorTxt", texto)); }

    private static boolean hashValido(String email, String date, String hash, String p) {
        return hash != null && hash.equals(md5(md5(email + ";" + KEY_TRANS + ";" + date) + ";" + p));
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", x & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String clave(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private static boolean empresa(Usuario u) { return u.perfil.optString("tipo").equals("1"); }

    private Dispositivo dispositivo(Usuario u, String token) {
        for (Dispositivo d : u.dispositivos) if (d.token.equals(token)) return d;
        return null;
    }

    private Dispositivo dispositivo(Usuario u, int id) {
        for (Dispositivo d : u.dispositivos) if (d.id == id) return d;
        return null;
    }

    /** Texto de un valor del cuerpo: la app manda "null" (texto) por un valor que no tiene. */
    private static String texto(JSONObject b, String k) {
        String v = b == null ? "" : b.optString(k, "").trim();
        return v.equals("null") ? "" : v;
    }

    private static int entero(String v, int siNo) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return siNo; }
    }

    /** Importe como lo tiene la app (float). */
    private static float decimal(JSONObject b, String k) {
        try { return Float.parseFloat(texto(b, k)); } catch (NumberFormatException e) { return -1; }
    }

    private static double dinero(double v) { return Math.round(v * 100) / 100.0; }

    private static JSONObject sinStub(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject(o.toString());
        r.remove("stub");
        return r;
    }

    private String token() {
        byte[] b = new byte[16];
        azar.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private String digitos(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(azar.nextInt(10));
        return s.toString();
    }

    private static String ahora() { return LocalDateTime.now(ZONA).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); }

    private static void correo(Usuario u, String texto) { System.out.println("[correo a " + u.email + "] " + texto); }
}
