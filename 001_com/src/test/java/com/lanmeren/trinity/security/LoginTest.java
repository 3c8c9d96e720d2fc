/*
 * Drives the login endpoint with each grant it accepts, checks its refusals and checks that logout
 * ends the session. login builds the JSON body, starts the web service and posts without a token.
 * bearer takes the token from the Authorization header, and status tests a token by calling a user
 * listing that answers 200 while the token is accepted and 401 after logout. acAccessToken pulls
 * the access control token out of a login token so the two token-based grants can reuse it.
 */
package com.lanmeren.trinity.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.TestWebService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * POST /login with its three grants, its refusals, /logout and /reset-accessright-token.
 */
class LoginTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The password is sent Base64-encoded from UTF-8, and extra is pasted raw before the closing
     * brace, so any extra field must begin with a comma, as in the ac_access_token and url calls
     * below.
     */
    private static String body(String clientId, String grant, String username, String password, String extra) {
        return "{\"client_id\":\"" + clientId + "\",\"grant_type\":\"" + grant + "\",\"username\":\"" + username
                + "\",\"password\":\"" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8))
                + "\"" + extra + "}";
    }

    static HttpResponse<String> login(String clientId, String grant, String username, String password, String extra)
            throws Exception {
        TestWebService.start();
        return TestWebService.call("POST", "/login", body(clientId, grant, username, password, extra), null);
    }

    static String bearer(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        // Fails the test unless the login answered 200, then strips the Bearer prefix; a reply
        // without an Authorization header throws from orElseThrow.
        return response.headers().firstValue("Authorization").orElseThrow().substring("Bearer ".length());
    }

    /** The access token of the access control service, which the login token carries in its user claim. */
    private static String acAccessToken(String token) throws Exception {
        // The second dot-separated part of the token is its payload, decoded with the URL-safe
        // Base64 alphabet and read as JSON.
        String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return JSON.readTree(payload).path("user").path("actoken").asText();
    }

    private static int status(String token) throws Exception {
        return TestWebService.call("GET", "/4100/trinityuser-resource/visit-all-trinityusers", null, token).statusCode();
    }

    @Test
    void passwordGrantGivesATokenThatOpensTheService() throws Exception {
        HttpResponse<String> response = login(TestWebService.CLIENT_ID, "password", TestWebService.USER,
                TestWebService.PASSWORD, "");
        String token = bearer(response);
        JsonNode reply = JSON.readTree(response.body());
        // The reply body carries the same token as access_token, and it must equal the one in the
        // header.
        assertEquals(token, reply.path("access_token").asText());
        assertEquals(200, status(token));
    }

    @Test
    void wrongPasswordUnknownClientAndEmptyUserAreRefused() throws Exception {
        HttpResponse<String> wrong = login(TestWebService.CLIENT_ID, "password", TestWebService.USER, "not-it", "");
        // Each refusal is a 401, but each carries its own message, and that message is what tells
        // the three cases apart.
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.body().contains("EAC00001"), wrong.body());

        HttpResponse<String> client = login("00000000-0000-0000-0000-000000000000", "password", TestWebService.USER,
                TestWebService.PASSWORD, "");
        assertEquals(401, client.statusCode());
        assertTrue(client.body().contains("invalid client_id"), client.body());

        HttpResponse<String> empty = login(TestWebService.CLIENT_ID, "password", "", TestWebService.PASSWORD, "");
        assertEquals(401, empty.statusCode());
        assertTrue(empty.body().contains("check your username and password"), empty.body());
    }

    @Test
    void accessTokenAndUrlGrantsLogInWithTheServiceToken() throws Exception {
        String acToken = acAccessToken(TestWebService.token());
        String byToken = bearer(login(TestWebService.CLIENT_ID, "ac_access_token", "", "",
                ",\"ac_access_token\":\"" + acToken + "\""));
        assertEquals(200, status(byToken));

        // Port 0 lets the system pick a free port; the context answers with JSON carrying the
        // token, so the url grant can fetch the token from there.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", exchange -> {
            byte[] reply = ("{\"ac_access_token\":\"" + acToken + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
            assertEquals(200, status(bearer(login(TestWebService.CLIENT_ID, "url", "", "", ",\"url\":\"" + url + "\""))));
        } finally {
            server.stop(0);
        }

        HttpResponse<String> forged = login(TestWebService.CLIENT_ID, "ac_access_token", "", "",
                ",\"ac_access_token\":\"" + acToken.substring(0, acToken.length() - 4) + "AAAA\"");
        assertEquals(401, forged.statusCode());
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        String token = bearer(login(TestWebService.CLIENT_ID, "password", TestWebService.USER, TestWebService.PASSWORD,
                ",\"application\":\"logout-test\""));
        // Resetting the access rights of a live session must succeed before logout; after logout
        // the same token is rejected with 401.
        assertEquals(200, TestWebService.call("POST", "/reset-accessright-token", null, token).statusCode());
        assertEquals(200, TestWebService.call("POST", "/logout", null, token).statusCode());
        assertEquals(401, status(token));
    }
}
