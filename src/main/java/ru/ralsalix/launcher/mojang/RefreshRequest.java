/*
 * Sends a refresh call with the previous access token and the client token to the Mojang auth
 * server and returns the wrapped HTTP result. The JSON body is concatenated, parsed and
 * re-serialised, then posted through the inherited createConnection; a bad URL or an IOException
 * gives the failed Response with the network-error body.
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
 * Запрос refresh к серверу авторизации Mojang
 *
 */
public class RefreshRequest extends Request {

    private static final String REQUEST_URI = "https://authserver.mojang.com/refresh";

    private final String accessToken, clientToken;

    /**
     *
     * @param accessToken предыдущий токен
     * @param clientToken токен клиента
     */
    public RefreshRequest(String accessToken, String clientToken) {
        this.accessToken = accessToken;
        this.clientToken = clientToken;
    }

    @Override
    public Response processRequest() {
        // The token values are placed between quotes as they are; the parse and toString round
        // trip only makes the JSON compact.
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
            // The exception is dropped without logging, so the caller cannot tell a connection
            // failure from any other network error.
            return new Response();
        }
    }
}
