package ru.ralsalix.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP server of the tests' own on loopback. Every http and https URL that the launcher opens
 * in the test JVM goes to it by path, whatever its host (but 127.0.0.1), so the code's own URLs
 * are served here.
 */
public final class LocalWeb {

    private static HttpServer server;

    public static synchronized void serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
            // Made before the factory, so it keeps the JDK's own http handler.
            URL base = new URL("http", "127.0.0.1", server.getAddress().getPort(), "/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // A URL that names loopback itself keeps its own port.
                    boolean loopback = url.getHost().equals("127.0.0.1");
                    return new URL(base, loopback ? url.toString() : url.getFile()).openConnection();
                }
            });
        }
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
        }
        server.createContext(path, handler);
    }

    public static void reply(HttpExchange ex, int code, String body) {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int code, byte[] body) {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
