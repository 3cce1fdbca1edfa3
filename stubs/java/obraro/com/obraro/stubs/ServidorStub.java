// Stand-in del servidor de la app (stubs/): servidor HTTPS de pruebas en su propia JVM. No es parte de la app.
package obraro.com.obraro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in del servidor de la app (stubs/): servidor HTTPS propio (su propia JVM) que hace el trabajo de
 * app.fuelservice.example (API), app.fuelapp.example (pagina de tarjeta del banco) y de la ficha de la
 * tienda que lee la comprobacion de version. Solo JDK y org.json.
 *
 * Propiedades: stub.ip (127.0.0.1), stub.port (443), stub.keystore (target/test-tls/server.p12),
 * stub.keystore.password (changeit), stub.datos (stubs/data.json), stub.pasarela (clase de Pasarela).
 * Escribe "READY" cuando acepta conexiones; se para al terminar el proceso.
 *
 * Servidor HTTP/1.1 propio sobre SSLServerSocket: la app pide "//gasolineras.php" (doble barra) y el
 * HttpServer del JDK toma esa ruta por una autoridad y contesta 404.
 */
public class ServidorStub {

    /** Peticion HTTP leida: la ruta sin barras iniciales ni finales, la query tal cual llega. */
    static class Peticion {
        String metodo, ruta, query, host;
        Map<String, String> cabeceras = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        byte[] cuerpo = new byte[0];

        String param(String nombre) { return params.get(nombre); }
        String cabecera(String nombre) { return cabeceras.get(nombre.toLowerCase(Locale.ROOT)); }
        String texto() { return new String(cuerpo, StandardCharsets.UTF_8); }
    }

    static class Respuesta {
        int codigo;
        String tipo;
        byte[] cuerpo;

        Respuesta(int codigo, String tipo, byte[] cuerpo) { this.codigo = codigo; this.tipo = tipo; this.cuerpo = cuerpo; }

        static Respuesta json(int codigo, JSONObject json) {
            return new Respuesta(codigo, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Respuesta codigo(int codigo) { return new Respuesta(codigo, "text/plain", new byte[0]); }
        static Respuesta html(String titulo, String cuerpo) {
            String pagina = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                    + "<title>" + escapar(titulo) + "</title></head><body style=\"font-family:sans-serif;padding:16px\">"
                    + cuerpo + "</body></html>";
            return new Respuesta(200, "text/html; charset=utf-8", pagina.getBytes(StandardCharsets.UTF_8));
        }
        /** Pagina que navega en el cliente (la app vigila onPageStarted del WebView). */
        static Respuesta ir(String url) {
            String u = escapar(url);
            return html("", "<meta http-equiv=\"refresh\" content=\"0;url=" + u + "\"><script>location.replace(\"" + u + "\");</script>"
                    + "<a href=\"" + u + "\">Continuar</a>");
        }
    }

    private final Servicios servicios;

    ServidorStub(Servicios servicios) { this.servicios = servicios; }

    public static void main(String[] args) throws Exception {
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        int puerto = Integer.parseInt(System.getProperty("stub.port", "443"));
        String almacen = System.getProperty("stub.keystore", "target/test-tls/server.p12");
        char[] clave = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        String datos = System.getProperty("stub.datos", "stubs/data.json");
        String clasePasarela = System.getProperty("stub.pasarela", PasarelaDenegada.class.getName());

        Pasarela pasarela = (Pasarela) Class.forName(clasePasarela).getDeclaredConstructor().newInstance();
        JSONObject semilla = new JSONObject(new String(Files.readAllBytes(Paths.get(datos)), StandardCharsets.UTF_8));
        ServidorStub servidor = new ServidorStub(new Servicios(semilla, pasarela));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(almacen)) { ks.load(in, clave); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(puerto, 50, InetAddress.getByName(ip));
        ExecutorService hilos = Executors.newCachedThreadPool();
        System.out.println("Servidor stub en https://" + ip + ":" + puerto + " (datos " + datos + ", pasarela " + clasePasarela + ")");
        System.out.println("READY");
        System.out.flush();
        while (true) {
            Socket conexion = socket.accept();
            hilos.execute(() -> servidor.atender(conexion));
        }
    }

    private void atender(Socket conexion) {
        try (Socket s = conexion) {
            s.setSoTimeout(30000);
            Peticion p = leer(new java.io.BufferedInputStream(s.getInputStream()));
            if (p == null) return;
            Respuesta r;
            try {
                r = despachar(p);
            } catch (Exception e) {
                e.printStackTrace();
                r = Respuesta.codigo(500);
            }
            System.out.println(p.metodo + " " + p.host + "/" + p.ruta + " -> " + r.codigo);
            escribir(s.getOutputStream(), r);
        } catch (IOException e) {
            // conexion cerrada por el cliente o fallo TLS: no hay a quien contestar
        }
    }

    private Respuesta despachar(Peticion p) throws Exception {
        switch (p.ruta) {
            // pagina de la tienda que lee la comprobacion de nueva version (PMenu)
            case "store/apps/details":
                return servicios.fichaTienda(p.param("id"));
            // imagenes de los datos: /imagenes/<ancho>x<alto>_<RRGGBB>_<rect|circle|round>.png
            default:
                if (p.ruta.startsWith("imagenes/")) return imagen(p.ruta.substring("imagenes/".length()));
                return servicios.atender(p);
        }
    }

    // ****************** HTTP ************

    private static Peticion leer(InputStream in) throws IOException {
        ByteArrayOutputStream cabecera = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            cabecera.write(b);
            if (b == '\n' && finCabecera(cabecera.toByteArray())) break;
        }
        if (cabecera.size() == 0) return null;
        String[] lineas = cabecera.toString(StandardCharsets.UTF_8).split("\r?\n");
        String[] primera = lineas[0].split(" ");
        if (primera.length < 2) return null;
        Peticion p = new Peticion();
        p.metodo = primera[0];
        String destino = primera[1];
        int q = destino.indexOf('?');
        String ruta = q >= 0 ? destino.substring(0, q) : destino;
        p.query = q >= 0 ? destino.substring(q + 1) : "";
        while (ruta.startsWith("/")) ruta = ruta.substring(1);
        while (ruta.endsWith("/")) ruta = ruta.substring(0, ruta.length() - 1);
        p.ruta = ruta;
        for (int i = 1; i < lineas.length; i++) {
            int dp = lineas[i].indexOf(':');
            if (dp > 0) p.cabeceras.put(lineas[i].substring(0, dp).trim().toLowerCase(Locale.ROOT), lineas[i].substring(dp + 1).trim());
        }
        p.host = p.cabecera("host") == null ? "" : p.cabecera("host").replaceFirst(":\\d+$", "");
        // Los valores no se descodifican: la app los concatena sin codificar y los firma asi.
        p.params = partir(p.query, false);
        String largo = p.cabecera("content-length");
        // Only a body announced by Content-Length is read. An HTTP/1.1 server must also accept a
        // chunked body, but here such a request is passed on with an empty body and the chunked
        // bytes are never read.
        if (largo != null) p.cuerpo = in.readNBytes(Integer.parseInt(largo));
        return p;
    }

    private static boolean finCabecera(byte[] a) {
        int n = a.length;
        return (n >= 2 && a[n - 2] == '\n') || (n >= 4 && a[n - 2] == '\r' && a[n - 3] == '\n');
    }

    /** Parte "a=1&b=2"; descodificar solo para formularios HTML (application/x-www-form-urlencoded). */
    static Map<String, String> partir(String texto, boolean descodificar) {
        Map<String, String> m = new HashMap<>();
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i >= 0 ? par.substring(0, i) : par, v = i >= 0 ? par.substring(i + 1) : "";
            if (descodificar) {
                k = java.net.URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = java.net.URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static void escribir(OutputStream out, Respuesta r) throws IOException {
        // Each connection carries a single request and the reply always sends Connection: close,
        // whereas an HTTP/1.1 server keeps connections open by default. The reason phrase is just
        // OK below 300 and Error otherwise, whatever the actual status code.
        String cabecera = "HTTP/1.1 " + r.codigo + " " + (r.codigo < 300 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + r.tipo + "\r\n"
                + "Content-Length: " + r.cuerpo.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(cabecera.getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.cuerpo);
        out.flush();
    }

    static String escapar(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ****************** imagenes ************

    /** PNG de una sola forma de un color sobre fondo transparente, p. ej. "600x300_1E88E5_round.png". */
    private static Respuesta imagen(String nombre) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,4})x(\\d{1,4})_([0-9A-Fa-f]{6})_(rect|circle|round)\\.png").matcher(nombre);
        if (!m.matches()) return Respuesta.codigo(404);
        int ancho = Integer.parseInt(m.group(1)), alto = Integer.parseInt(m.group(2));
        if (ancho < 1 || alto < 1 || ancho > 2000 || alto > 2000) return Respuesta.codigo(404);
        int color = Integer.parseInt(m.group(3), 16);
        String forma = m.group(4);

        ByteArrayOutputStream filas = new ByteArrayOutputStream();
        double radio = forma.equals("round") ? Math.min(ancho, alto) / 5.0 : Math.min(ancho, alto) / 2.0;
        for (int y = 0; y < alto; y++) {
            filas.write(0);
            for (int x = 0; x < ancho; x++) {
                boolean dentro;
                if (forma.equals("rect")) {
                    dentro = true;
                } else {
                    // distancia al rectangulo interior (esquinas redondeadas); para el circulo, al centro
                    double cx = forma.equals("circle") ? ancho / 2.0 : Math.max(radio, Math.min(ancho - radio, x + 0.5));
                    double cy = forma.equals("circle") ? alto / 2.0 : Math.max(radio, Math.min(alto - radio, y + 0.5));
                    double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                    dentro = dx * dx + dy * dy <= radio * radio;
                }
                filas.write(dentro ? (color >> 16) & 0xff : 0);
                filas.write(dentro ? (color >> 8) & 0xff : 0);
                filas.write(dentro ? color & 0xff : 0);
                filas.write(dentro ? 0xff : 0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(filas.toByteArray());
        deflater.finish();
        ByteArrayOutputStream comprimido = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) comprimido.write(buf, 0, deflater.deflate(buf));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 6, 0, 0, 0};
        entero(ihdr, 0, ancho);
        entero(ihdr, 4, alto);
        bloque(png, "IHDR", ihdr);
        bloque(png, "IDAT", comprimido.toByteArray());
        bloque(png, "IEND", new byte[0]);
        return new Respuesta(200, "image/png", png.toByteArray());
    }

    private static void entero(byte[] a, int pos, int v) {
        a[pos] = (byte) (v >>> 24); a[pos + 1] = (byte) (v >>> 16); a[pos + 2] = (byte) (v >>> 8); a[pos + 3] = (byte) v;
    }

    private static void bloque(ByteArrayOutputStream png, String tipo, byte[] datos) {
        byte[] n = new byte[4];
        entero(n, 0, datos.length);
        png.writeBytes(n);
        byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
        png.writeBytes(t);
        png.writeBytes(datos);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(datos);
        entero(n, 0, (int) crc.getValue());
        png.writeBytes(n);
    }
}
