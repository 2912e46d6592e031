package es.lorlavel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on 127.0.0.1 that the app's fixed https:// hosts are routed to, for the whole
 * test JVM. The port lives in a system property, since each Robolectric sandbox loads this class
 * anew; with no server open the requests are refused.
 */
public class LocalServer implements AutoCloseable {

    private static final String PORT_PROPERTY = "lorlavel.test.port";

    public final HttpServer server;

    /** What the last request asked for: its path and query, and its body. */
    public volatile String lastRequest;
    public volatile String lastBody;
    public volatile Headers lastHeaders;

    /** While set, answers wait until it is counted down. */
    volatile CountDownLatch hold;

    public LocalServer() throws IOException {
        routeHttpsHere();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
    }

    /** Answers every request below path with this status, body and header name/value pairs. */
    public void answer(String path, int status, byte[] body, String... headers) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException noContextYet) {
            // the first answer for this path
        }
        server.createContext(path, exchange -> {
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            lastRequest = exchange.getRequestURI().toString();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastHeaders = exchange.getRequestHeaders();
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(PORT_PROPERTY);
    }

    private static synchronized void routeHttpsHere() {
        if (System.getProperty("lorlavel.test.routed") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                int port = Integer.getInteger(PORT_PROPERTY, 1);
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        System.setProperty("lorlavel.test.routed", "true");
    }

    /** Runs the main looper until the condition holds, while background requests go on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
