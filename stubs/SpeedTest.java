/*
 * Stand-in for the speed-test servers of ui/SpeedTestActivity.kt: Cloudflare's speed host
 * (speed.cloudflare.com) and the TCP address its ping connects to (1.1.1.1:443). Not the real
 * services: a stand-in for tests and the start command, on 127.0.0.1 with free ports.
 * Point SpeedTestActivity.SPEED at baseUrl(), SpeedTestActivity.PING_HOST at pingHost() and
 * SpeedTestActivity.PING_PORT at pingPort().
 *  - GET /__down?bytes=N streams N bytes (Content-Length N).
 *  - POST /__up reads the whole body (chunked or not) and answers 200 with the byte count.
 *  - the ping port accepts TCP connections and closes them.
 * Both transfers move at most lineMbit megabits a second (200 unless changed), as over a real
 * line: on 127.0.0.1 they would otherwise end in a few milliseconds, which the activity counts as
 * a failed test (it needs more than 0.2 s).
 * Plain Java 17, JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public final class SpeedTest {
    /** The simulated line speed, megabits a second, for both directions. */
    public static volatile int lineMbit = 200;

    private final HttpServer http;
    private final ServerSocket ping;
    private volatile boolean open = true;

    private SpeedTest() throws IOException {
        http = Http.server();
        http.createContext("/__down", this::down);
        http.createContext("/__up", this::up);
        http.start();
        ping = new ServerSocket();
        ping.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread t = new Thread(() -> {
            while (open) {
                try {
                    ping.accept().close(); // connected: that is all a ping measures
                } catch (IOException e) {
                    if (!open) return;
                }
            }
        }, "stub-ping");
        t.setDaemon(true);
        t.start();
    }

    /** dataDir is unused (nothing to read); kept so every stand-in starts the same way. */
    public static SpeedTest start(java.nio.file.Path dataDir) throws IOException { return new SpeedTest(); }

    public int port() { return http.getAddress().getPort(); }

    /** The value for SpeedTestActivity.SPEED. */
    public String baseUrl() { return Http.base(http); }

    public String pingHost() { return "127.0.0.1"; }

    public int pingPort() { return ping.getLocalPort(); }

    public void stop() {
        open = false;
        http.stop(0);
        try { ping.close(); } catch (IOException ignored) {}
    }

    /** Sleeps so that `total` bytes since `t0` (nanos) take no less than the line allows. */
    private static void pace(long total, long t0) {
        long due = t0 + total * 8L * 1000L / Math.max(1, lineMbit); // ns: bits / (Mbit/s) * 1000
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException ignored) {}
        }
    }

    private void down(HttpExchange ex) throws IOException {
        long n;
        try {
            n = Long.parseLong(Http.query(ex).getOrDefault("bytes", "0").trim());
        } catch (NumberFormatException e) {
            Http.text(ex, 400, "bytes must be a number");
            return;
        }
        if (n < 0) { Http.text(ex, 400, "bytes must not be negative"); return; }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (Http.isHead(ex)) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(n));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, n == 0 ? -1 : n);
        byte[] buf = new byte[16 * 1024];
        long t0 = System.nanoTime(), sent = 0;
        try (OutputStream o = ex.getResponseBody()) {
            while (sent < n) {
                int k = (int) Math.min(buf.length, n - sent);
                o.write(buf, 0, k);
                sent += k;
                pace(sent, t0);
            }
        } catch (IOException gone) {
            // the activity stops reading after 8 s
        }
        ex.close();
    }

    private void up(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { Http.text(ex, 405, "POST only"); return; }
        long total = 0, t0 = System.nanoTime();
        byte[] buf = new byte[16 * 1024];
        try (InputStream in = ex.getRequestBody()) {
            for (int k; (k = in.read(buf)) > 0; ) {
                total += k;
                pace(total, t0);
            }
        }
        Http.text(ex, 200, Long.toString(total));
    }
}
