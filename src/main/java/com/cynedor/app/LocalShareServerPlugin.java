/*
 * Serves one encrypted JSON package over plain HTTP on the local network, only to GET requests
 * that carry the matching token. start checks the package and a 64-hex-digit token, binds a server
 * socket to a private IPv4 address, and hands it to a single-thread accept loop that serves
 * clients one at a time. The session state (payload, token, delivery count, running flag) is
 * written under lock and read by the accept thread through volatile fields. stopInternal tears the
 * session down when start runs again, on stop, after five minutes, after the third delivery, or
 * when the plugin is destroyed.
 */
package com.cynedor.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@CapacitorPlugin(name = "LocalShareServer")
public class LocalShareServerPlugin extends Plugin {

    private static final String TAG = "LocalShareServer";
    /**
     * 5 × 60 × 1000 = 300000 ms; used both by the shutdown timer and by status to compute
     * expiresInMs.
     */
    private static final long LIFETIME_MS = 5 * 60 * 1000L;
    /**
     * Applied to each client as a read timeout, so a silent client holds the single accept thread
     * for at most 15 s per blocking read.
     */
    private static final int SOCKET_TIMEOUT_MS = 15_000;
    /**
     * Counts every byte read for one line, CR and LF included.
     */
    private static final int MAX_REQUEST_LINE_BYTES = 8 * 1024;
    /**
     * Cumulative budget across all header lines, each charged its UTF-8 length plus 2.
     */
    private static final int MAX_REQUEST_HEADERS_BYTES = 32 * 1024;
    private static final int MAX_DELIVERIES = 3;

    /**
     * Guards serverSocket, acceptExecutor and lifetimeTimer, and serializes start, stop, status,
     * the timer and the loop's own shutdown.
     */
    private final Object lock = new Object();
    /**
     * The volatile fields let the accept thread see values written under lock without taking the
     * lock itself.
     */
    private volatile boolean running = false;
    private volatile String payload;
    private volatile byte[] tokenBytes;
    private volatile String currentUrl;
    /**
     * Atomic because the accept thread increments it while status reads it.
     */
    private final AtomicInteger delivered = new AtomicInteger(0);
    private volatile long startedAt;

    private ServerSocket serverSocket;
    private ExecutorService acceptExecutor;
    private Timer lifetimeTimer;

    @PluginMethod
    public void start(PluginCall call) {
        String payloadValue = call.getString("payload");
        String tokenValue = call.getString("token");
        // matches must cover the whole string, so the token is exactly 64 hex digits; anything
        // else is rejected with the same message as a missing payload.
        if (payloadValue == null || tokenValue == null || !tokenValue.matches("[0-9a-fA-F]{64}")) {
            call.reject("payload e token são obrigatórios.");
            return;
        }
        // The JSON is parsed only to check its shape; the original string is what gets served,
        // unchanged.
        try {
            JSONObject encrypted = new JSONObject(payloadValue);
            if (
                !"cynedor_partilha_cifrada".equals(encrypted.optString("type")) ||
                encrypted.optString("salt").isEmpty() ||
                encrypted.optString("iv").isEmpty() ||
                encrypted.optString("data").isEmpty()
            ) {
                // Sends a missing field down the same rejection path as unparsable JSON.
                throw new IllegalArgumentException();
            }
        } catch (Exception error) {
            call.reject("Pacote cifrado inválido.");
            return;
        }

        synchronized (lock) {
            // Ends any earlier session first, so only one server runs and the old token stops
            // working.
            stopInternal();
            String ip = findLocalIpv4();
            if (ip == null) {
                call.reject("SEM_REDE_LOCAL");
                return;
            }
            ServerSocket socket;
            try {
                // Port 0 lets the OS pick a free port; backlog 8; binding to this one address
                // keeps other interfaces from reaching it.
                socket = new ServerSocket(0, 8, InetAddress.getByName(ip));
            } catch (IOException error) {
                Log.w(TAG, "Falha ao abrir servidor local", error);
                call.reject("Falha ao abrir servidor local.");
                return;
            }

            int port = socket.getLocalPort();
            // Session fields are set only after the bind succeeds, so a failed bind leaves the
            // stopped state from stopInternal.
            serverSocket = socket;
            payload = payloadValue;
            // Stored as the raw string's bytes, so comparison is case-sensitive: a token given in
            // uppercase hex must be requested in uppercase.
            tokenBytes = tokenValue.getBytes(StandardCharsets.UTF_8);
            delivered.set(0);
            running = true;
            startedAt = System.currentTimeMillis();
            currentUrl = "http://" + ip + ":" + port + "/p?t=" + tokenValue;

            acceptExecutor = Executors.newSingleThreadExecutor();
            // The loop gets this socket, not the field, so it ends when this session's socket
            // closes.
            acceptExecutor.execute(() -> acceptLoop(socket));

            // Daemon timer, so it does not keep the process alive; stopInternal cancels it, and a
            // task already waiting for the lock finds another socket, so an old timer never ends a
            // newer session.
            lifetimeTimer = new Timer("local-share-lifetime", true);
            lifetimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (serverSocket == socket) stopInternal();
                    }
                }
            }, LIFETIME_MS);

            JSObject result = new JSObject();
            result.put("url", currentUrl);
            result.put("ip", ip);
            result.put("port", port);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        synchronized (lock) {
            stopInternal();
        }
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        synchronized (lock) {
            result.put("running", running);
            result.put("delivered", delivered.get());
            if (running && currentUrl != null) result.put("url", currentUrl);
            // Example: started 120000 ms ago gives 300000 − 120000 = 180000; clamped to 0 if the
            // timer has not yet fired, and 0 when stopped.
            result.put(
                "expiresInMs",
                running ? Math.max(0L, LIFETIME_MS - (System.currentTimeMillis() - startedAt)) : 0L
            );
        }
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        synchronized (lock) {
            stopInternal();
        }
        super.handleOnDestroy();
    }

    /**
     * Caller must hold lock. Each resource is nulled after release, so a second call does nothing
     * more.
     */
    private void stopInternal() {
        running = false;
        currentUrl = null;
        if (lifetimeTimer != null) {
            lifetimeTimer.cancel();
            lifetimeTimer = null;
        }
        if (serverSocket != null) {
            try {
                // Closing the socket makes the blocked accept throw SocketException, which ends
                // acceptLoop.
                serverSocket.close();
            } catch (IOException error) {
                Log.w(TAG, "Falha ao fechar servidor local", error);
            }
            serverSocket = null;
        }
        if (acceptExecutor != null) {
            acceptExecutor.shutdownNow();
            acceptExecutor = null;
        }
        // Once cleared, a request still in handleClient gets a 404 if it reads these fields after
        // this point.
        payload = null;
        tokenBytes = null;
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            Socket client;
            try {
                client = socket.accept();
            } catch (SocketException error) {
                return;
            } catch (IOException error) {
                Log.w(TAG, "Erro ao aceitar conexão local", error);
                // Other accept errors are logged and the loop keeps listening.
                continue;
            }
            try {
                client.setSoTimeout(SOCKET_TIMEOUT_MS);
                handleClient(client);
            } catch (IOException error) {
                Log.w(TAG, "Falha ao atender conexão local", error);
            } finally {
                try {
                    client.close();
                } catch (IOException ignored) {}
            }
            // Checked after each connection; once the count reaches 3 the loop stops its own
            // session under lock, unless start has already replaced it.
            if (delivered.get() >= MAX_DELIVERIES) {
                synchronized (lock) {
                    if (serverSocket == socket) stopInternal();
                }
                return;
            }
        }
    }

    private void handleClient(Socket client) throws IOException {
        InputStream input = client.getInputStream();
        String requestLine = readRequestLine(input);
        OutputStream output = client.getOutputStream();

        // All headers are read, within limits, before any reply; a malformed request gets the same
        // 404 as a wrong token.
        if (requestLine == null || !readRequestHeaders(input)) {
            writeNotFound(output);
            return;
        }
        // "GET /p?t=abc HTTP/1.1" splits into GET, /p?t=abc and HTTP/1.1.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            writeNotFound(output);
            return;
        }

        String target = parts[1];
        String path = target;
        String query = "";
        // Only the first '?' splits; the path must be exactly /p.
        int queryIndex = target.indexOf('?');
        if (queryIndex >= 0) {
            path = target.substring(0, queryIndex);
            query = target.substring(queryIndex + 1);
        }
        if (!"/p".equals(path)) {
            writeNotFound(output);
            return;
        }
        // The value is not URL-decoded; the raw query text is compared.
        String providedToken = extractQueryParam(query, "t");
        // Each volatile field is read once here, so a concurrent stop cannot change them between
        // the check and the write.
        byte[] expectedToken = tokenBytes;
        String currentPayload = payload;
        // Constant-time comparison of the token
        if (
            providedToken == null ||
            expectedToken == null ||
            currentPayload == null ||
            !MessageDigest.isEqual(providedToken.getBytes(StandardCharsets.UTF_8), expectedToken)
        ) {
            writeNotFound(output);
            return;
        }

        writeSuccess(output, currentPayload);
        // Counted only after the write and flush succeed; a failed write throws to acceptLoop and
        // does not count.
        int deliveredTotal = delivered.incrementAndGet();
        Log.i(TAG, "Entrega local concluída (" + deliveredTotal + "/" + MAX_DELIVERIES + ")");
    }

    /**
     * Reads byte by byte up to LF and drops every CR. Returns null on EOF before any byte or past
     * 8192 bytes; a bare "\r\n" returns "" (total 2), which ends the headers. EOF mid-line returns
     * the partial line.
     */
    private String readRequestLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(256);
        int total = 0;
        int current;
        while ((current = input.read()) != -1) {
            total++;
            if (total > MAX_REQUEST_LINE_BYTES) return null;
            if (current == '\n') break;
            if (current != '\r') line.write(current);
        }
        if (total == 0) return null;
        return line.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Returns true at the blank line. Returns false if EOF comes first (the next read returns
     * null) or if the total passes 32768.
     */
    private boolean readRequestHeaders(InputStream input) throws IOException {
        int total = 0;
        while (true) {
            String line = readRequestLine(input);
            if (line == null) return false;
            total += line.getBytes(StandardCharsets.UTF_8).length + 2;
            if (total > MAX_REQUEST_HEADERS_BYTES) return false;
            if (line.isEmpty()) return true;
        }
    }

    /**
     * The first matching key wins: "t=abc&t=def" gives abc. Entries without '=' are skipped.
     */
    private String extractQueryParam(String query, String name) {
        if (query == null || query.isEmpty()) return null;
        for (String entry : query.split("&")) {
            int separator = entry.indexOf('=');
            if (separator < 0) continue;
            if (name.equals(entry.substring(0, separator))) {
                return entry.substring(separator + 1);
            }
        }
        return null;
    }

    private void writeSuccess(OutputStream output, String body) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters: "ç" adds 2.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String headers =
            "HTTP/1.1 200 OK\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: " + bytes.length + "\r\n" +
            "Connection: close\r\n" +
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "\r\n";
        output.write(headers.getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.flush();
    }

    private void writeNotFound(OutputStream output) throws IOException {
        // The body is 9 bytes.
        byte[] bytes = "not found".getBytes(StandardCharsets.UTF_8);
        String headers =
            "HTTP/1.1 404 Not Found\r\n" +
            "Content-Type: text/plain; charset=utf-8\r\n" +
            "Content-Length: " + bytes.length + "\r\n" +
            "Connection: close\r\n" +
            "\r\n";
        output.write(headers.getBytes(StandardCharsets.UTF_8));
        output.write(bytes);
        output.flush();
    }

    // Prefers a Wi-Fi (wlan) address, otherwise the first private IPv4 found
    private String findLocalIpv4() {
        String fallback = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return null;
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Skips interfaces that are down or loopback.
                if (iface == null || !iface.isUp() || iface.isLoopback()) continue;
                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // Keeps only IPv4 addresses in the private ranges (10/8, 172.16/12,
                    // 192.168/16) or link-local 169.254/16.
                    if (
                        !(address instanceof Inet4Address) ||
                        address.isLoopbackAddress() ||
                        (!address.isSiteLocalAddress() && !address.isLinkLocalAddress())
                    ) {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    if (ip == null) continue;
                    String name = iface.getName() != null ? iface.getName().toLowerCase(Locale.ROOT) : "";
                    // The first address on a wlan interface is returned at once; otherwise the
                    // first match seen is kept.
                    if (name.contains("wlan")) return ip;
                    if (fallback == null) fallback = ip;
                }
            }
        } catch (Exception error) {
            // Any enumeration error returns whatever fallback was found so far, possibly null.
            Log.w(TAG, "Falha ao enumerar interfaces de rede", error);
        }
        return fallback;
    }
}
