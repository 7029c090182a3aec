/*
 * A stand-in for the engine's service. The real one runs the app's engine, a local server of pages
 * that is not part of this code. This one serves a single plain page on 127.0.0.1, at a port of its
 * own, that tells the app it is ready, so that the app can start and be tried without the engine.
 */
package si.privinex.trainerpower;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ServiceEngine {

    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<title>TrainerPower</title></head>"
        + "<body style=\"background:#101216;color:#f0f0f0;font-family:sans-serif\">"
        + "<p>The engine's stand-in is running.</p>"
        + "<script>window.TrainerPowerAndroid&&TrainerPowerAndroid.appReady();</script>"
        + "</body></html>";

    private static ServerSocket server;

    private ServiceEngine() {}

    /** Starts serving unless it already does, and gives the address of the page. */
    public static synchronized String start(Context c) {
        try {
            if (server == null) {
                final ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                server = s;
                new Thread(new Runnable() { public void run() { serve(s); }}, "engine").start();
            }
            return "http://127.0.0.1:" + server.getLocalPort() + "/";
        } catch (IOException e) {
            throw new IllegalStateException("the engine could not start", e);
        }
    }

    public static synchronized void stop(Context c) {
        if (server == null) return;
        try { server.close(); } catch (IOException e) {}
        server = null;
    }

    // Answers every request with the page, until the socket is closed.
    private static void serve(ServerSocket s) {
        byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
        while (!s.isClosed()) {
            try (Socket k = s.accept()) {
                BufferedReader r = new BufferedReader(
                    new InputStreamReader(k.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String l = r.readLine(); l != null && !l.isEmpty(); l = r.readLine()) {}
                OutputStream out = k.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (IOException e) {
                if (!s.isClosed()) Log.w("ServiceEngine", "a request failed", e);
            }
        }
    }
}
