/*
 * Part of the stand-in servers in stubs/ (not a stand-in itself): what the stand-ins built on the
 * JDK's com.sun.net.httpserver share - query parsing, JSON and text answers, and files served with
 * HTTP Range (206 and Content-Range, 416 past the end), HEAD, ETag and Last-Modified.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Http {
    private Http() {}

    /** A server on 127.0.0.1 and a free port, with a thread per request (streams can be long). */
    public static HttpServer server() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        return s;
    }

    public static String base(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort(); }

    /** Decodes a form-encoded query string ("+" is a space); the first value of a key wins. */
    public static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq));
            String v = eq < 0 ? "" : decode(part.substring(eq + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    public static Map<String, String> query(HttpExchange ex) { return query(ex.getRequestURI().getRawQuery()); }

    public static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (isHead(ex)) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        }
        ex.close();
    }

    public static boolean isHead(HttpExchange ex) { return "HEAD".equalsIgnoreCase(ex.getRequestMethod()); }

    public static void drain(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { in.transferTo(OutputStream.nullOutputStream()); }
    }

    public static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        return "application/octet-stream";
    }

    /** GET or HEAD of a whole file, or of the one byte range asked for. */
    public static void file(HttpExchange ex, Path f) throws IOException {
        long len = Files.size(f);
        long mtime = Files.getLastModifiedTime(f).toMillis();
        var h = ex.getResponseHeaders();
        h.set("Content-Type", contentType(f.getFileName().toString()));
        h.set("Accept-Ranges", "bytes");
        h.set("ETag", "\"" + Long.toHexString(len) + "-" + Long.toHexString(mtime) + "\"");
        h.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
            Instant.ofEpochMilli(mtime).atZone(ZoneOffset.UTC)));
        long from = 0, to = len - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        // A list of ranges, or a range that does not parse, gets the whole file with 200 rather
        // than a multipart/byteranges answer. HTTP lets a server ignore Range this way.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String r = range.substring(6).trim();
            int dash = r.indexOf('-');
            try {
                if (dash == 0) {
                    long n = Long.parseLong(r.substring(1).trim());
                    from = Math.max(0, len - n);
                } else {
                    from = Long.parseLong(r.substring(0, dash).trim());
                    String end = r.substring(dash + 1).trim();
                    if (!end.isEmpty()) to = Math.min(len - 1, Long.parseLong(end));
                }
                if (from >= len || from > to) {
                    h.set("Content-Range", "bytes */" + len);
                    if (!isHead(ex)) drain(ex);
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                code = 206;
                h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            } catch (NumberFormatException bad) {
                from = 0; to = len - 1;
            }
        }
        long count = to - from + 1;
        if (isHead(ex)) {
            h.set("Content-Length", Long.toString(count));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, count);
        try (InputStream in = Files.newInputStream(f); OutputStream o = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[16 * 1024];
            long left = count;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                o.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException gone) {
            // the client stopped reading (a player seeking or a paused download)
        }
        ex.close();
    }
}
