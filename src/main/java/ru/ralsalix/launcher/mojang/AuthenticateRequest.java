/*
 * Sends a login/password authenticate call to the Mojang auth server and wraps the HTTP result in
 * a Response. processRequest fills a JSON template, parses and re-serialises it, posts it through
 * the inherited createConnection, and falls back to a failed Response with the network-error body
 * when the URL or the connection fails.
 */
package ru.ralsalix.launcher.mojang;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import ru.ralsalix.launcher.MainApp;

/**
 * Запрос authenticate к серверу авторизации Mojang
 *
 */
public class AuthenticateRequest extends Request {

    private static final String REQUEST_URI = "https://authserver.mojang.com/authenticate";

    /**
     * The &login, &password and &token markers are swapped for escaped values by plain string
     * replacement in processRequest.
     */
    private static final String PAYLOAD = "{\"agent\":{\"name\":\"Minecraft\",\"version\": 1},\"username\":\"&login\",\"password\":\"&password\",\"clientToken\":\"&token\"}";

    private final String login, password, token;

    /**
     *
     * @param login Логин, емайл
     * @param password пароль
     * @param token токен клиента
     */
    public AuthenticateRequest(String login, String password, String token) {
        this.login = login;
        this.password = password;
        this.token = token;
    }

    /**
     * Экранирует значение для вставки внутрь JSON-строки
     */
    private static String escape(String value) {
        // JsonPrimitive.toString gives a quoted, escaped JSON string; dropping the first and last
        // characters keeps only the escaped body, so input a"b becomes a\"b, ready to sit inside
        // the template's quotes.
        String quoted = new JsonPrimitive(value).toString();
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public Response processRequest() {
        // Parsing and calling toString re-serialises the JSON compactly, so the spaces in the
        // template are not sent.
        String payload = new JsonParser().parse(PAYLOAD.replace("&login", escape(this.login)).replace("&password", escape(this.password)).replace("&token", escape(this.token))).toString();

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
            // The IOException is discarded without logging; callers see only the failed Response.
            return new Response();
        }
    }

}
