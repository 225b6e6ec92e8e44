/*
 * Holds the outcome of an auth server call as a status plus a raw JSON body string. The connection
 * constructor reads the reply, the no-argument constructor stands for a network failure with a
 * fixed error JSON, and getSerializedResponse maps the body into a caller-given class with Gson.
 */
package ru.ralsalix.launcher.mojang;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class Response {

    private static final String NETWORK_ERROR = new JsonParser().parse("{\"error\": \"Сетевая ошибка\",\"errorMessage\": \"Произошла сетевая ошибка при выполнении действия\"}").toString();

    private final Status status;
    private final String response;

    public Response(HttpURLConnection response) throws IOException {
        final int rc = response.getResponseCode();
        // Only 200 and 204 count as success; any other code, including other 2xx codes, is FAILED.
        this.status = (rc == 200 || rc == 204) ? Status.SUCCESS : Status.FAILED;
        final StringBuilder sb = new StringBuilder();
        // An error status has its body, such as {error, errorMessage}, on the error stream.
        final InputStream body = rc >= 400 ? response.getErrorStream() : response.getInputStream();
        // A null stream, such as an error code sent with no body, is replaced by an empty stream,
        // so the reader never receives null.
        try (InputStreamReader isr = new InputStreamReader(body != null ? body : InputStream.nullInputStream())) {
            try (BufferedReader rdr = new BufferedReader(isr)) {
                // Only the first line is read; with an empty body readLine returns null and append
                // stores the text "null".
                sb.append(rdr.readLine());
            }
        }
        this.response = sb.toString();
    }

    public Response() {
        this.status = Status.FAILED;
        this.response = NETWORK_ERROR;
    }

    public Status getStatus() {
        return this.status;
    }

    public String getResponse() {
        return this.response;
    }

    public <T> T getSerializedResponse(Class<T> classOfT) {
        final Gson gson = new Gson();
        // The body is parsed again on each call, and the text "null" from an empty reply maps to a
        // null result.
        return gson.fromJson(this.response, classOfT);
    }

    @Override
    public String toString() {
        return "Response{status=" + this.status + ", response=" + this.response + '}';
    }

    public static enum Status {
        SUCCESS, FAILED;
    }

}
