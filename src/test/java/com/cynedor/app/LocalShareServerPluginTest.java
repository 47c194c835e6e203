/*
 * Drives the LocalShareServer plugin over real sockets with hand-written HTTP requests. start
 * sends an encrypted package and a 64-character token to the plugin. The tests check several
 * rules: only GET /p with the exact token is answered, and the package is served three times
 * before the server stops itself. stop ends the server, and bad start arguments are refused.
 * Oversized or unterminated requests, and a wrong first t parameter, go unserved. Each test goes
 * through start(), which first asserts that the namespace's address is present.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynedor.host.WebLayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local share server, run by build/netns/bin/java in a network namespace of its own whose wlan0 is 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
public class LocalShareServerPluginTest {
    /**
     * 16 characters repeated 4 times give a 64-character token.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);
    /**
     * The "type" value matters: changing it, as the second test does, makes start refuse the
     * package.
     */
    private static final String PACKAGE = "{\"type\":\"cynedor_partilha_cifrada\",\"salt\":\"c2FsdA\",\"iv\":\"aXY\",\"data\":\"ZGFkb3M\"}";

    /** Sends raw request bytes to the server and returns its whole answer, or "" when it hung up first. */
    private static String request(int port, String request) throws Exception {
        try (Socket socket = new Socket("10.77.0.2", port)) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            // Shutting down output tells the server the request is complete. Reading then
            // continues until the server closes the connection.
            socket.shutdownOutput();
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            input.transferTo(answer);
            return answer.toString(StandardCharsets.UTF_8);
        } catch (java.net.SocketException reset) {
            return "";
        }
    }

    private static String get(int port, String target) throws Exception {
        // A minimal HTTP/1.1 request: request line, Host header, then the blank line that ends the
        // headers.
        return request(port, "GET " + target + " HTTP/1.1\r\nHost: 10.77.0.2\r\n\r\n");
    }

    private static JSONObject start(WebLayer web) throws Exception {
        // Only inside build/netns/bin/java's namespace: elsewhere the server would bind to this machine's network.
        assertTrue("run by build/netns/bin/java", java.util.Collections.list(java.util.Objects.requireNonNull(
            java.net.NetworkInterface.getByName("wlan0"), "no wlan0").getInetAddresses()).contains(java.net.InetAddress.getByName("10.77.0.2")));
        JSONObject started = web.call("LocalShareServer", "start", new JSONObject().put("payload", PACKAGE).put("token", TOKEN));
        assertTrue(started.toString(), started.getBoolean("success"));
        return started.getJSONObject("data");
    }

    @Test
    public void servesThePackageThreeTimesToItsTokenThenStops() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject server = start(web);
        assertEquals("10.77.0.2", server.getString("ip"));
        int port = server.getInt("port");
        assertEquals("http://10.77.0.2:" + port + "/p?t=" + TOKEN, server.getString("url"));

        // An upper-cased token, the wrong path and a POST all get 404, and none of them counts as
        // a delivery (the status after two good fetches reports 2).
        assertTrue(get(port, "/p?t=" + TOKEN.toUpperCase()).startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(get(port, "/q?t=" + TOKEN).startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(request(port, "POST /p?t=" + TOKEN + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        for (int delivery = 1; delivery <= 3; delivery++) {
            String answer = get(port, "/p?t=" + TOKEN);
            // The body after the blank line must be exactly the package as it was given.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.endsWith("\r\n\r\n" + PACKAGE));
            if (delivery == 2) {
                JSONObject status = web.call("LocalShareServer", "status").getJSONObject("data");
                assertTrue(status.getBoolean("running"));
                assertEquals(2, status.getInt("delivered"));
                // Just after start the remaining time is between 290,000 and 300,000 ms, a
                // five-minute window counting down.
                assertTrue(status.getLong("expiresInMs") > 290_000 && status.getLong("expiresInMs") <= 300_000);
            }
        }
        // The server stops itself once the third delivery's connection is closed.
        JSONObject stopped = web.call("LocalShareServer", "status").getJSONObject("data");
        // Polls for up to 100 × 20 ms, two seconds, for the self-stop.
        for (int wait = 0; wait < 100 && stopped.getBoolean("running"); wait++) {
            Thread.sleep(20);
            stopped = web.call("LocalShareServer", "status").getJSONObject("data");
        }
        assertFalse(stopped.getBoolean("running"));
        // A stopped server reports zero remaining time and no longer accepts connections.
        assertEquals(0, stopped.getLong("expiresInMs"));
        assertEquals("", get(port, "/p?t=" + TOKEN));
    }

    @Test
    public void stopEndsTheServerAndBadPackagesOrTokensAreRefused() throws Exception {
        WebLayer web = WebLayer.start();
        int port = start(web).getInt("port");
        // stop ends a running server before any delivery.
        assertTrue(web.call("LocalShareServer", "stop").getBoolean("success"));
        assertFalse(web.call("LocalShareServer", "status").getJSONObject("data").getBoolean("running"));
        assertEquals("", get(port, "/p?t=" + TOKEN));

        // "abc" is too short for a token. Both error messages are matched exactly.
        JSONObject shortToken = web.call("LocalShareServer", "start", new JSONObject().put("payload", PACKAGE).put("token", "abc"));
        assertEquals("payload e token são obrigatórios.", shortToken.getJSONObject("error").getString("message"));
        JSONObject other = web.call("LocalShareServer", "start", new JSONObject().put("payload", PACKAGE.replace("cifrada", "aberta")).put("token", TOKEN));
        assertEquals("Pacote cifrado inválido.", other.getJSONObject("error").getString("message"));
    }

    @Test
    public void requestsPastTheLimitsOrWithAnotherFirstTokenAreNotServed() throws Exception {
        WebLayer web = WebLayer.start();
        int port = start(web).getInt("port");
        // A query padded past 8,200 characters must not be served.
        assertFalse(get(port, "/p?t=" + TOKEN + "&pad=" + "x".repeat(8200)).startsWith("HTTP/1.1 200"));
        // Thirty-three headers of about 1,008 bytes each, roughly 33 KB of headers, must not be
        // served either.
        assertFalse(request(port, "GET /p?t=" + TOKEN + " HTTP/1.1\r\n" + ("X-Pad: " + "y".repeat(1000) + "\r\n").repeat(33) + "\r\n").startsWith("HTTP/1.1 200"));
        // The headers never end with a blank line, and the server sees end of input first.
        assertFalse(request(port, "GET /p?t=" + TOKEN + " HTTP/1.1\r\nHost: x\r\n").startsWith("HTTP/1.1 200"));
        // Only the first t parameter counts: a wrong first value gives 404 even though the correct
        // token follows.
        assertTrue(get(port, "/p?t=wrong&t=" + TOKEN).startsWith("HTTP/1.1 404"));
        // A valueless "flag" is skipped, and the first t carries the token, so the trailing wrong
        // t doesn't matter.
        assertTrue(get(port, "/p?flag&t=" + TOKEN + "&t=wrong").startsWith("HTTP/1.1 200"));
        // Only that last request counted as a delivery.
        assertEquals(1, web.call("LocalShareServer", "status").getJSONObject("data").getInt("delivered"));
    }
}
