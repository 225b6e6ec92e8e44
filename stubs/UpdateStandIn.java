// Stand-in for the launcher's own update server (HTTP): the changelog POST, at its plain-text URL
// in Utils.readChangelog, answers stubs/changelog.txt; any other POST carrying version=X is the
// version check, answered "0" when X is not older than the latest version, else with the URL of the
// launcher jar served here (a copy of target/ralsalix-launcher.jar taken at start). The latest
// version is "latest" in stubs/update.properties, or the environment variable UPDATE_LATEST.

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

class UpdateStandIn {

    private static final String CHANGELOG_PATH = "/mc/luncher/latestChangelog.php";
    private static final String JAR_URL = "http://downloads.example/update/ralsalix-launcher.jar";

    private final String latest;
    private final byte[] changelog;

    UpdateStandIn(Path data, Map<String, byte[]> httpFiles) throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve("update.properties"))) {
            settings.load(in);
        }
        String env = System.getenv("UPDATE_LATEST");
        latest = env != null && !env.isEmpty() ? env : settings.getProperty("latest");
        changelog = Files.readAllBytes(data.resolve("changelog.txt"));
        httpFiles.put(URI.create(JAR_URL).getPath(), Files.readAllBytes(Path.of("target", "ralsalix-launcher.jar")));
        System.out.println("UpdateStandIn: latest version " + latest);
    }

    void handle(HttpExchange ex) throws IOException {
        String version = null;
        for (String param : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (param.startsWith("version=")) {
                version = param.substring("version=".length());
            }
        }

        if (ex.getRequestURI().getPath().equals(CHANGELOG_PATH)) {
            System.out.println("UpdateStandIn: changelog");
            WebStandIn.reply(ex, 200, changelog);
        } else if (version != null) {
            String answer = compare(version, latest) < 0 ? JAR_URL : "0";
            System.out.println("UpdateStandIn: version check " + version + " -> " + answer);
            WebStandIn.reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
        } else {
            WebStandIn.reply(ex, 404, new byte[0]);
        }
    }

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0.
     */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
