/*
 * Sends an invalidate call for an access token and client token pair to the Mojang auth server and
 * returns the wrapped HTTP result. The payload is built by string concatenation, parsed and
 * re-serialised, then posted through the inherited createConnection; a bad URL or an IOException
 * yields the failed Response with the network-error body.
 */
package ru.ralsalix.launcher.mojang;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;

/**
 * Запрос invalidate к серверу авторизации Mojang
 *
 */
public class InvalidateRequest extends Request {

    private static final String REQUEST_URI = "https://authserver.mojang.com/invalidate";

    private final String accessToken, clientToken;

    /**
     *
     * @param accessToken токен, который использовался в игре
     * @param clientToken токен клиента
     */
    public InvalidateRequest(String accessToken, String clientToken) {
        this.accessToken = accessToken;
        this.clientToken = clientToken;
    }

    @Override
    public Response processRequest() {
        // Parsing and calling toString re-serialises the JSON compactly, so the spacing in this
        // literal is not what gets sent.
        String payload = new JsonParser().parse("{\"accessToken\": \"" + this.accessToken + "\",\"clientToken\": \"" + this.clientToken + "\"}").toString();

        URL url = null;
        try {
            url = new URL(REQUEST_URI);
        } catch (MalformedURLException ex) {
            MainApp.getLogger().log(
                    Level.WARNING,
                    "Failed to create URL for authnticate session.",
                    ex
            );
        }

        if(url == null) return new Response();

        try {
            final HttpURLConnection connection = createConnection(url, payload);
            return new Response(connection);
        } catch (IOException ignore) {
            // The exception is discarded without logging, so callers see only the failed Response.
            return new Response();
        }
    }
}
