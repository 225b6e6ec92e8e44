// Stand-in for Mojang's auth server (authserver.mojang.com, JSON POSTs over HTTPS): authenticate,
// refresh, validate and signout. Accounts come from stubs/mojang-accounts.json
// (username, password, and a game profile {id, name} or none); tokens are issued and checked in
// memory.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class MojangAuthStandIn implements HttpHandler {

    static final List<String> PATHS = List.of("/authenticate", "/refresh", "/validate", "/signout");

    private final JsonArray accounts;
    // access token -> the session it belongs to
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private record Session(JsonObject account, String clientToken) {
    }

    MojangAuthStandIn(Path accountsFile) throws IOException {
        accounts = JsonParser.parseString(Files.readString(accountsFile)).getAsJsonArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            req = null;
        }
        if (!ex.getRequestMethod().equals("POST") || req == null || !PATHS.contains(path)) {
            answer(ex, path, 400, error("IllegalArgumentException", "Bad request"));
            return;
        }

        String clientToken = text(req, "clientToken");
        String accessToken = text(req, "accessToken");
        Session session = accessToken == null ? null : sessions.get(accessToken);
        boolean live = session != null && (clientToken == null || clientToken.equals(session.clientToken()));

        switch (path) {
        case "/authenticate": {
            JsonObject account = find(text(req, "username"), text(req, "password"));
            if (account == null) {
                answer(ex, path, 403, error("ForbiddenOperationException", "Invalid credentials. Invalid username or password."));
            } else {
                answer(ex, path, 200, issue(account, clientToken != null ? clientToken : UUID.randomUUID().toString()));
            }
            break;
        }
        case "/refresh": {
            if (live) {
                sessions.remove(accessToken);
                answer(ex, path, 200, issue(session.account(), session.clientToken()));
            } else {
                answer(ex, path, 403, error("ForbiddenOperationException", "Invalid token."));
            }
            break;
        }
        // Signout here ends only the one session named by accessToken, unlike Mojang's signout,
        // which takes the account's username and password and ends all of that account's tokens;
        // ending a single token by accessToken is what Mojang's invalidate does.
        default: {
            // validate keeps a live token; signout ends it.
            if (live && !path.equals("/validate")) {
                sessions.remove(accessToken);
            }
            answer(ex, path, live ? 204 : 403, live ? null : error("ForbiddenOperationException", "Invalid token."));
        }
        }
    }

    private JsonObject find(String username, String password) {
        for (JsonElement e : accounts) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("username").getAsString().equalsIgnoreCase(username)
                    && account.get("password").getAsString().equals(password)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject issue(JsonObject account, String clientToken) {
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        sessions.put(accessToken, new Session(account, clientToken));

        JsonObject res = new JsonObject();
        res.addProperty("accessToken", accessToken);
        res.addProperty("clientToken", clientToken);
        JsonArray profiles = new JsonArray();
        if (account.has("profile")) {
            profiles.add(account.get("profile"));
            res.add("selectedProfile", account.get("profile"));
        }
        res.add("availableProfiles", profiles);
        return res;
    }

    private static JsonObject error(String error, String message) {
        JsonObject res = new JsonObject();
        res.addProperty("error", error);
        res.addProperty("errorMessage", message);
        return res;
    }

    private static String text(JsonObject req, String key) {
        JsonElement value = req.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void answer(HttpExchange ex, String path, int code, JsonObject body) throws IOException {
        System.out.println("MojangAuthStandIn: " + path + " " + code);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        WebStandIn.reply(ex, code, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
