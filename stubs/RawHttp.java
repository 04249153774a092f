/*
 * Part of the stand-in servers in stubs/ (not a stand-in itself): a very small HTTP/1.1 server on a
 * plain ServerSocket (127.0.0.1, free port), one request per connection, for the two stand-ins the
 * JDK's HttpServer cannot carry:
 *  - the image host: Img.kt upgrades every http:// image address to https:// and falls back to
 *    http:// only when the https attempt fails. HttpServer would sit on a TLS ClientHello until the
 *    client's read timeout; this server sees the TLS record byte (0x16) and closes at once, so the
 *    https attempt fails fast and the http retry is served.
 *  - the translation service: Translate.kt sends "langpair=en|ar" with a bare '|', which HttpServer
 *    refuses with 400 while the real service accepts it.
 * Plain Java 17, JDK only.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class RawHttp {

    public static final class Request {
        public final String method;
        public final String path;       // decoded path, no query
        public final String rawQuery;   // as sent, or "" when absent
        public final Map<String, String> headers; // lower-case names

        Request(String method, String path, String rawQuery, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
        }

        public Map<String, String> query() { return Http.query(rawQuery); }
    }

    public static final class Response {
        public final int code;
        public final String type;
        public final byte[] body;

        public Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Response text(int code, String s) {
            return new Response(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(Object v) {
            return new Response(200, "application/json; charset=utf-8",
                Json.write(v).getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Response handle(Request r) throws IOException;
    }

    private final ServerSocket socket;
    private final Handler handler;
    private volatile boolean open = true;

    private RawHttp(Handler handler) throws IOException {
        this.handler = handler;
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread t = new Thread(this::acceptLoop, "stub-raw-http");
        t.setDaemon(true);
        t.start();
    }

    public static RawHttp start(Handler handler) throws IOException { return new RawHttp(handler); }

    public int port() { return socket.getLocalPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        open = false;
        try { socket.close(); } catch (IOException ignored) {}
    }

    private void acceptLoop() {
        while (open) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "stub-raw-http-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!open) return;
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            int first = in.read();
            if (first < 0 || first == 0x16) return; // a TLS handshake: this server speaks plain HTTP only
            String requestLine = (char) first + line(in);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = c.getOutputStream();
            if (parts.length < 3) { write(out, Response.text(400, "bad request"), false); return; }
            String len = headers.get("content-length");
            if (len != null) in.skipNBytes(Long.parseLong(len));
            String target = parts[1];
            int q = target.indexOf('?');
            String path = Http.decode(q < 0 ? target : target.substring(0, q).replace("+", "%2B"));
            String rawQuery = q < 0 ? "" : target.substring(q + 1);
            Request r = new Request(parts[0].toUpperCase(Locale.ROOT), path, rawQuery, headers);
            Response resp;
            try {
                resp = handler.handle(r);
            } catch (RuntimeException e) {
                resp = Response.text(500, String.valueOf(e));
            }
            write(out, resp, "HEAD".equals(r.method));
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') b.write(ch);
        return b.toString(StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response r, boolean head) throws IOException {
        String status = r.code == 200 ? "OK" : r.code == 404 ? "Not Found" : r.code == 405 ? "Method Not Allowed" : "Error";
        String h = "HTTP/1.1 " + r.code + " " + status + "\r\n"
            + "Content-Type: " + r.type + "\r\n"
            + "Content-Length: " + r.body.length + "\r\n"
            + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(r.body);
        out.flush();
    }
}
