/*
 * Stand-in for the Radio Browser API (de1.api.radio-browser.info) and the stations' streams, as
 * read by Radio.stations in data/Radio.kt. Not the real service: a stand-in for tests and the start
 * command, on 127.0.0.1 with a free port. Point Radio.STATIONS at baseUrl().
 *  - GET /json/stations/bycountrycodeexact/CC and GET /json/stations/search (name, countrycode,
 *    language, tag: a part of the field, any case), both with order (a field; clickcount sorts as
 *    a number), reverse, offset, limit and hidebroken (drops lastcheckok 0); the stations come from
 *    data/radio/stations.json, where "{self}" is this server and "{images}" the image stand-in.
 *  - GET or HEAD of a station's stream address (/listen/NAME.mp3 on this server) -> data/media/audio.mp3
 *    with HTTP Range; 404 for an address no station has.
 * Plain Java 17, JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RadioBrowser {
    private final HttpServer http;
    private final Path audio;
    private final Images ownImages;
    private final List<Object> stations;

    private RadioBrowser(Path dataDir, String imagesBase) throws IOException {
        audio = dataDir.resolve("media/audio.mp3");
        http = Http.server();
        ownImages = imagesBase == null ? Images.start(dataDir) : null;
        String images = imagesBase != null ? imagesBase : ownImages.baseUrl();
        stations = Json.arr(Json.parse(Files.readString(dataDir.resolve("radio/stations.json"), StandardCharsets.UTF_8)
            .replace("{self}", Http.base(http)).replace("{images}", images)));
        http.createContext("/json/stations/", this::stations);
        http.createContext("/listen/", this::listen);
        http.start();
    }

    public static RadioBrowser start(Path dataDir) throws IOException { return new RadioBrowser(dataDir, null); }

    public static RadioBrowser start(Path dataDir, String imagesBase) throws IOException {
        return new RadioBrowser(dataDir, imagesBase);
    }

    public int port() { return http.getAddress().getPort(); }

    /** The value for Radio.STATIONS. */
    public String baseUrl() { return Http.base(http); }

    public void stop() {
        http.stop(0);
        if (ownImages != null) ownImages.stop();
    }

    private static String field(Map<String, Object> s, String k) {
        return XtreamPanel.str(s, k).toLowerCase(Locale.ROOT);
    }

    private void stations(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        List<Map<String, Object>> out = new ArrayList<>();
        String exactCc = null;
        if (path.startsWith("/json/stations/bycountrycodeexact/")) {
            exactCc = path.substring("/json/stations/bycountrycodeexact/".length()).toLowerCase(Locale.ROOT);
        } else if (!path.equals("/json/stations/search")) {
            Http.text(ex, 404, "not found");
            return;
        }
        boolean hideBroken = "true".equalsIgnoreCase(q.get("hidebroken"));
        for (Object o : stations) {
            Map<String, Object> s = Json.obj(o);
            if (exactCc != null && !field(s, "countrycode").equals(exactCc)) continue;
            if (!matches(s, "name", q.get("name")) || !matches(s, "language", q.get("language"))
                || !matches(s, "tags", q.get("tag"))) continue;
            if (q.get("countrycode") != null && !field(s, "countrycode").equals(q.get("countrycode").toLowerCase(Locale.ROOT))) continue;
            if (hideBroken && XtreamPanel.num(s, "lastcheckok") == 0) continue;
            out.add(s);
        }
        String order = q.get("order");
        if (order != null && !order.isEmpty()) {
            Comparator<Map<String, Object>> c = order.equals("clickcount") || order.equals("votes")
                ? Comparator.comparingLong(s -> XtreamPanel.num(s, order))
                : Comparator.comparing(s -> field(s, order));
            if ("true".equalsIgnoreCase(q.get("reverse"))) c = c.reversed();
            out.sort(c);
        }
        int offset = Math.min(out.size(), parse(q.get("offset"), 0));
        int limit = parse(q.get("limit"), 100000);
        Http.json(ex, 200, new ArrayList<>(out.subList(offset, Math.min(out.size(), offset + limit))));
    }

    private static boolean matches(Map<String, Object> s, String key, String want) {
        return want == null || want.isEmpty() || field(s, key).contains(want.toLowerCase(Locale.ROOT));
    }

    private static int parse(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private void listen(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (Object o : stations) {
            Map<String, Object> s = Json.obj(o);
            for (String k : new String[] {"url_resolved", "url"}) {
                String u = XtreamPanel.str(s, k);
                if (!u.isEmpty() && u.endsWith(".mp3") && path.equals(URI.create(u).getPath())) {
                    Http.file(ex, audio);
                    return;
                }
            }
        }
        Http.text(ex, 404, "no station streams at " + path);
    }
}
