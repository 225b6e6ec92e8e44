// Stand-in for the launcher's web servers, on loopback: HTTPS on TCP 443 for Mojang's auth server
// (MojangAuthStandIn) and Mojang's version, library and client files (MojangDownloadsStandIn);
// HTTP on TCP 80 for Mojang's asset files and the launcher's update server (UpdateStandIn).
// Any other request answers 404. Run from the project folder (data files are read from stubs/):
//   java -cp WORK/classes:target/ralsalix-launcher.jar WebStandIn KEYSTORE.p12 PASSWORD

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {

    public static void main(String[] args) throws Exception {
        Path data = Path.of("stubs");
        Map<String, byte[]> httpsFiles = new HashMap<>();
        Map<String, byte[]> httpFiles = new HashMap<>();
        MojangDownloadsStandIn.build(data.resolve("mojang-versions.json"), httpsFiles, httpFiles);
        MojangAuthStandIn auth = new MojangAuthStandIn(data.resolve("mojang-accounts.json"));
        UpdateStandIn update = new UpdateStandIn(data, httpFiles);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[0], args[1].toCharArray())));
        for (String path : MojangAuthStandIn.PATHS) {
            https.createContext(path, auth);
        }
        https.createContext("/", ex -> serve(httpsFiles, ex));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        http.createContext("/", ex -> {
            if (ex.getRequestMethod().equals("POST")) {
                update.handle(ex);
            } else {
                serve(httpFiles, ex);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("WebStandIn: listening on 80 and 443");
    }

    private static SSLContext sslContext(String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(keystore))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /**
     * Answers a GET with the file built for its path, anything else with 404.
     */
    static void serve(Map<String, byte[]> files, HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestMethod().equals("GET") ? files.get(path) : null;
        System.out.println("WebStandIn: " + ex.getRequestMethod() + " " + path + (body == null ? " 404" : " 200"));
        reply(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
