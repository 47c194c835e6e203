/*
 * The app's start on this machine, where Robolectric is the Android host and this class stands in
 * for the web layer: it launches MainActivity with its bridge and every plugin, then posts each
 * line of standard input to the bridge as the page posts a plugin call, e.g.
 *   {"callbackId":"1","pluginId":"KinioLocale","methodName":"deviceInfo","options":{}}
 * and prints every answer and event the bridge sends back, one JSON object a line. After the input
 * ends it waits for the calls still open (at most 30 s), then stops.
 */
package com.cynedor.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebLayer web = WebLayer.start();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception error) {
                System.err.println(error);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        Set<String> open = new HashSet<>();
        long endedAt = 0;
        while (endedAt == 0 || (!open.isEmpty() && System.currentTimeMillis() - endedAt < 30_000)) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals(END)) {
                    endedAt = System.currentTimeMillis();
                } else if (!line.isBlank()) {
                    JSONObject message = new JSONObject(line);
                    if (!"addListener".equals(message.optString("methodName"))) open.add(message.optString("callbackId"));
                    web.post(line);
                }
            }
            for (JSONObject answer : web.pump(20)) {
                System.out.println(answer);
                open.remove(answer.optString("callbackId"));
            }
        }
        System.out.flush();
    }
}
