// Test helper for the backend stand-in (stubs/): starts and stops the stand-in server in its own JVM.
package obraro.com.obraro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Test helper (not a test): starts the backend stand-in (stubs/java, ServidorStub) in its own JVM as the app's
 * HTTPS server on stub.ip:443, waits until it accepts connections, and stops it. Its output goes to
 * target/stub-server.log. The system properties come from surefire (pom.xml).
 */
public final class StubServer {

    private static Process proceso;

    public static void start() throws Exception {
        start(null);
    }

    /** The stand-in for a test class: {@code @ClassRule public static final ExternalResource server = StubServer.running();} */
    public static ExternalResource running() {
        return running(null);
    }

    /** The same with a card gateway class to load instead of the declining one (e.g. ApprovingGateway.class). */
    public static ExternalResource running(Class<?> pasarela) {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                start(pasarela);
            }

            @Override
            protected void after() {
                try {
                    stop();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** pasarela: a card gateway class to load instead of the declining one (ApprovingGateway.class), or null. */
    public static synchronized void start(Class<?> pasarela) throws Exception {
        start(pasarela, System.getProperty("stub.datos", "stubs/data.json"));
    }

    /** datos: the seed data file the stand-in reads instead of stubs/data.json (e.g. a copy with another store version). */
    public static synchronized void start(Class<?> pasarela, String datos) throws Exception {
        stop();
        List<String> comando = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("stub.classpath", System.getProperty("java.class.path")),
                "-Dstub.ip=" + System.getProperty("stub.ip", "127.0.0.1"),
                "-Dstub.keystore=" + System.getProperty("test.tls.keystore", "target/test-tls/server.p12"),
                "-Dstub.datos=" + datos));
        if (pasarela != null)
            comando.add("-Dstub.pasarela=" + pasarela.getName());
        comando.add("obraro.com.obraro.stubs.ServidorStub");

        Process p = new ProcessBuilder(comando).redirectErrorStream(true).start();
        proceso = p;
        CountDownLatch listo = new CountDownLatch(1);
        Thread lector = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter log = new PrintWriter(new FileWriter("target/stub-server.log", true), true)) {
                for (String linea; (linea = in.readLine()) != null; ) {
                    log.println(linea);
                    if (linea.equals("READY"))
                        listo.countDown();
                }
            } catch (IOException e) {
                // the process has ended
            }
        });
        lector.setDaemon(true);
        lector.start();

        // READY is printed once the server socket listens
        long limite = System.currentTimeMillis() + 30000;
        while (!listo.await(100, TimeUnit.MILLISECONDS)) {
            if (!p.isAlive() || System.currentTimeMillis() > limite) {
                stop();
                throw new IllegalStateException("the backend stand-in did not start, see target/stub-server.log");
            }
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (proceso != null) {
            proceso.destroy();
            if (!proceso.waitFor(10, TimeUnit.SECONDS))
                proceso.destroyForcibly().waitFor();
            proceso = null;
        }
    }
}
