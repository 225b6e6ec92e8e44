package ru.ralsalix.launcher.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ralsalix.launcher.LocalWeb;
import ru.ralsalix.launcher.mojang.serialisation.AuthenticateResponse;

class RequestTest {

    @BeforeAll
    static void serve() throws IOException {
        // Answers a JSON POST with its own body, so the reply shows what createConnection sent.
        LocalWeb.serve("/request-test/echo", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean json = ex.getRequestMethod().equals("POST") && type != null && type.startsWith("application/json");
            LocalWeb.reply(ex, json ? 200 : 400, ex.getRequestBody().readAllBytes());
        });
        LocalWeb.serve("/request-test/empty", ex -> LocalWeb.reply(ex, 204, ""));
        LocalWeb.serve("/request-test/forbidden", ex -> LocalWeb.reply(ex, 403, "{\"error\":\"ForbiddenOperationException\"}"));
    }

    /**
     * Sends the payload the way the five requests do.
     */
    private static Response send(String path, String payload) {
        return sendTo("https://authserver.mojang.com/request-test/" + path, payload);
    }

    private static Response sendTo(String url, String payload) {
        Request request = new Request() {
            @Override
            public Response proccessRequest() {
                try {
                    return new Response(createConnection(new URL(url), payload));
                } catch (IOException ignore) {
                    return new Response();
                }
            }
        };
        return request.proccessRequest();
    }

    @Test
    void okReplyIsParsedWithItsProfile() {
        Response res = send("echo", "{\"accessToken\":\"a1\",\"clientToken\":\"c1\",\"selectedProfile\":{\"id\":\"0f1e\",\"name\":\"Notch_Test\"}}");

        assertEquals(Response.Status.SUCCESS, res.getStatus());
        AuthenticateResponse auth = res.getSerializedResponse(AuthenticateResponse.class);
        assertEquals("a1", auth.getAccessToken());
        assertEquals("0f1e", auth.getSelectedProfile().getId());
        assertEquals("Notch_Test", auth.getSelectedProfile().getName());
    }

    @Test
    void noContentIsSuccess() {
        assertEquals(Response.Status.SUCCESS, send("empty", "{}").getStatus());
    }

    @Test
    void forbiddenGivesTheNetworkError() {
        Response res = send("forbidden", "{}");

        assertEquals(Response.Status.FAILED, res.getStatus());
        assertEquals(new Response().getResponse(), res.getResponse());
    }

    @Test
    void nothingListeningGivesTheNetworkError() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Response res = sendTo("http://127.0.0.1:" + port + "/authenticate", "{}");

        assertEquals(Response.Status.FAILED, res.getStatus());
        assertEquals(new Response().getResponse(), res.getResponse());
    }
}
