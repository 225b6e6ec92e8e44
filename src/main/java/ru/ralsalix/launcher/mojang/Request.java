package ru.ralsalix.launcher.mojang;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Запрос к серверу авторизации Mojang
 *
 */
public abstract class Request {

    public abstract Response processRequest();

    /**
     * Отправляет JSON методом POST
     *
     * @param url адрес запроса
     * @param payload тело запроса в JSON
     * @return соединение, из которого {@link Response} читает код и ответ
     * @throws IOException если соединиться или отправить не удалось
     */
    protected HttpURLConnection createConnection(URL url, String payload) throws IOException {
        final byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
        return connection;
    }
}
