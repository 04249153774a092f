/*
 * Stand-in for an Xtream Codes IPTV panel, the server a user types on the login screen (read by
 * data/XtreamApi.kt, XtreamExtras.kt, Epg.kt, UserInfo.kt and M3u.kt). Not the real service: a
 * stand-in for tests and the start command, on 127.0.0.1 with a free port; log in with server
 * baseUrl() and an account of data/xtream/accounts.json (the first one is user() / password()).
 * Everything is computed from the files under data/xtream/ and data/media/:
 *  - /player_api.php?username=U&password=P[&action=...]: no action gives user_info (auth 1, or 0
 *    for an unknown user or a wrong password; status "Expired" once exp_date, in Unix seconds, is
 *    past; is_trial, max_connections, active_cons = streams this user has open now) and
 *    server_info. Actions: get_live_categories, get_vod_categories, get_series_categories,
 *    get_live_streams, get_vod_streams, get_series (whole, or by category_id), get_vod_info
 *    (vod_id), get_series_info (series_id), get_short_epg (stream_id, limit) and
 *    get_simple_data_table (stream_id): title and description in base64, start_timestamp /
 *    stop_timestamp in Unix seconds, start / end as "yyyy-MM-dd HH:mm:ss" (UTC), the channel's
 *    programme list laid out in a loop from midnight UTC so that one is on air now.
 *  - streams: /live|movie|series/U/P/ID.ext, the short forms /U/P/ID and /U/P/ID.ext, the
 *    timeshift forms /timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID[.ts] and
 *    /streaming/timeshift.php?username&password&stream&start&duration[&output] (a channel with
 *    tv_archive, a start inside its archive days). .m3u8 gives the HLS playlist of data/media/hls/
 *    (its segments are fetched next to it), .ts or no extension data/media/live.ts, any other
 *    extension data/media/movie.mp4; HTTP Range and HEAD honoured. An id the lists lack, or an
 *    extension outside a stream's "formats" list, is 404; an unknown user or wrong password 401; an
 *    account that is expired or not Active 403.
 *  - /get.php?username&password[&type=m3u_plus|m3u][&output=ts|m3u8] and the same at
 *    /playlist.m3u: the whole catalogue as an M3U playlist file.
 * "{images}" in the data files becomes the image stand-in's address, "{self}" this panel's.
 * Plain Java 17, JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves an Xtream-style panel from JSON files read once in the constructor, after "{images}" and
 * "{self}" are replaced, so later edits to the files are not seen until a restart. A single
 * context at "/" hands each request to route, which picks the player_api, playlist, timeshift or
 * stream handler from the number and text of the path segments. The open map is shared between
 * serve, which raises a user's count while a file is being sent, and userInfo, which reports that
 * count as active_cons. Unlike a real panel, every stream id plays one of the same few media
 * files, and expiry and creation dates are worked out from the current clock, not stored.
 */
public final class XtreamPanel {
    private static final List<String> INTERNAL = List.of("info", "seasons", "formats");

    private final HttpServer http;
    private final Path media;
    private final Images ownImages;
    private final List<Object> accounts, live, vod, series;
    private final Map<String, Object> categories, epg;
    private final Map<String, AtomicInteger> open = new ConcurrentHashMap<>();

    private XtreamPanel(Path dataDir, String imagesBase) throws IOException {
        media = dataDir.resolve("media");
        http = Http.server();
        ownImages = imagesBase == null ? Images.start(dataDir) : null;
        String images = imagesBase != null ? imagesBase : ownImages.baseUrl();
        Path x = dataDir.resolve("xtream");
        accounts = Json.arr(load(x.resolve("accounts.json"), images));
        categories = Json.obj(load(x.resolve("categories.json"), images));
        live = Json.arr(load(x.resolve("live.json"), images));
        vod = Json.arr(load(x.resolve("vod.json"), images));
        series = Json.arr(load(x.resolve("series.json"), images));
        epg = Json.obj(load(x.resolve("epg.json"), images));
        http.createContext("/", this::route);
        http.start();
    }

    /** Starts the panel with its own image stand-in for the posters and logos. */
    public static XtreamPanel start(Path dataDir) throws IOException { return new XtreamPanel(dataDir, null); }

    /** Starts the panel; its posters and logos point at imagesBase (an Images stand-in). */
    public static XtreamPanel start(Path dataDir, String imagesBase) throws IOException {
        return new XtreamPanel(dataDir, imagesBase);
    }

    public int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT - the server to type on the login screen. */
    public String baseUrl() { return Http.base(http); }

    /** The first account of accounts.json. */
    public String user() { return str(Json.obj(accounts.get(0)), "username"); }

    public String password() { return str(Json.obj(accounts.get(0)), "password"); }

    public void stop() {
        http.stop(0);
        if (ownImages != null) ownImages.stop();
    }

    private Object load(Path f, String images) throws IOException {
        String t = Files.readString(f, StandardCharsets.UTF_8)
            .replace("{images}", images).replace("{self}", baseUrl());
        return Json.parse(t);
    }

    // ---------- routing ----------

    private void route(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            List<String> segs = new ArrayList<>();
            for (String s : raw.split("/")) if (!s.isEmpty()) segs.add(Http.decode(s));
            Map<String, String> q = Http.query(ex);
            if (segs.size() == 1 && segs.get(0).equals("player_api.php")) api(ex, q);
            else if (segs.size() == 1 && (segs.get(0).equals("get.php") || segs.get(0).equals("playlist.m3u"))) playlist(ex, q);
            else if (segs.size() == 2 && segs.get(0).equals("streaming") && segs.get(1).equals("timeshift.php"))
                timeshift(ex, q.get("username"), q.get("password"), q.get("duration"), q.get("start"), q.get("stream"));
            else if (segs.size() == 6 && segs.get(0).equals("timeshift")) {
                String id = segs.get(5);
                if (id.endsWith(".ts")) id = id.substring(0, id.length() - 3);
                timeshift(ex, segs.get(1), segs.get(2), segs.get(3), segs.get(4), id);
            } else if (segs.size() == 4 && List.of("live", "movie", "series").contains(segs.get(0)))
                stream(ex, segs.get(0), segs.get(1), segs.get(2), segs.get(3));
            else if (segs.size() == 3) stream(ex, null, segs.get(0), segs.get(1), segs.get(2));
            else Http.text(ex, 404, "not found");
        } catch (RuntimeException e) {
            Http.text(ex, 500, String.valueOf(e));
        }
    }

    // ---------- accounts ----------

    private Map<String, Object> account(String user) {
        if (user == null) return null;
        for (Object o : accounts) if (user.equals(str(Json.obj(o), "username"))) return Json.obj(o);
        return null;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** exp_date in Unix seconds (midnight UTC, exp_days from today), or null when it never ends. */
    private static Long expDate(Map<String, Object> a) {
        Object d = a.get("exp_days");
        if (d == null) return null;
        // Unlike a real panel, which keeps a fixed expiry, the date moves with the clock: exp_days
        // 30 always gives midnight UTC thirty days after today, so an account never runs out
        // unless exp_days is 0 or below (0 gives today's midnight, already past, hence "Expired").
        return (now() / 86400 + ((Number) d).longValue()) * 86400;
    }

    private static String status(Map<String, Object> a) {
        Long exp = expDate(a);
        if (exp != null && exp <= now()) return "Expired";
        return str(a, "status");
    }

    /** 0 when the user and password match an account that may watch; else 401 or 403. */
    private int check(String user, String pass) {
        Map<String, Object> a = account(user);
        if (a == null || !str(a, "password").equals(pass)) return 401;
        if (!"Active".equals(status(a))) return 403;
        return 0;
    }

    private Map<String, Object> userInfo(Map<String, Object> a) {
        Map<String, Object> u = new LinkedHashMap<>();
        String name = str(a, "username");
        Long exp = expDate(a);
        u.put("username", name);
        u.put("password", str(a, "password"));
        u.put("message", str(a, "message"));
        u.put("auth", 1);
        u.put("status", status(a));
        u.put("exp_date", exp == null ? null : Long.toString(exp));
        u.put("is_trial", String.valueOf(num(a, "is_trial")));
        u.put("active_cons", String.valueOf(open.computeIfAbsent(name, k -> new AtomicInteger()).get()));
        // created_at is also relative to today, whole days back from midnight UTC, so it shifts
        // each day instead of staying fixed as a real account's would.
        u.put("created_at", Long.toString((now() / 86400 - num(a, "created_days_ago")) * 86400));
        u.put("max_connections", String.valueOf(num(a, "max_connections")));
        u.put("allowed_output_formats", List.of("m3u8", "ts"));
        return u;
    }

    private Map<String, Object> serverInfo() {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("url", "127.0.0.1");
        s.put("port", Integer.toString(port()));
        s.put("https_port", "");
        s.put("server_protocol", "http");
        s.put("rtmp_port", "");
        s.put("timezone", "UTC");
        s.put("timestamp_now", now());
        s.put("time_now", utc("yyyy-MM-dd HH:mm:ss").format(new Date(now() * 1000)));
        return s;
    }

    // ---------- player_api.php ----------

    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> a = account(q.get("username"));
        if (a == null || !str(a, "password").equals(q.get("password"))) {
            Http.json(ex, 200, Map.of("user_info", Map.of("auth", 0)));
            return;
        }
        String action = q.getOrDefault("action", "");
        if (action.isEmpty()) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("user_info", userInfo(a));
            r.put("server_info", serverInfo());
            Http.json(ex, 200, r);
            return;
        }
        if (!"Active".equals(status(a))) {
            Http.text(ex, 403, "account " + status(a));
            return;
        }
        String cat = q.get("category_id");
        Object out;
        switch (action) {
            case "get_live_categories": out = categories.get("live"); break;
            case "get_vod_categories": out = categories.get("movie"); break;
            case "get_series_categories": out = categories.get("series"); break;
            case "get_live_streams": out = listing(live, "live", cat); break;
            case "get_vod_streams": out = listing(vod, "movie", cat); break;
            case "get_series": out = listing(series, null, cat); break;
            case "get_vod_info": out = vodInfo(q.get("vod_id")); break;
            case "get_series_info": out = seriesInfo(q.get("series_id")); break;
            case "get_short_epg": out = epg(q.get("stream_id"), parseInt(q.get("limit"), 4), true); break;
            case "get_simple_data_table": out = epg(q.get("stream_id"), 0, false); break;
            default: out = List.of();
        }
        Http.json(ex, 200, out);
    }

    private static List<Object> listing(List<Object> all, String type, String cat) {
        List<Object> out = new ArrayList<>();
        int n = 0;
        for (Object o : all) {
            Map<String, Object> r = Json.obj(o);
            n++;
            if (cat != null && !cat.equals(str(r, "category_id"))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("num", n);
            if (type != null) m.put("stream_type", type);
            for (Map.Entry<String, Object> e : r.entrySet())
                if (!INTERNAL.contains(e.getKey())) m.put(e.getKey(), e.getValue());
            out.add(m);
        }
        return out;
    }

    private static Map<String, Object> find(List<Object> all, String key, String id) {
        if (id == null) return null;
        for (Object o : all) if (id.equals(str(Json.obj(o), key))) return Json.obj(o);
        return null;
    }

    private Object vodInfo(String id) {
        Map<String, Object> r = find(vod, "stream_id", id);
        Map<String, Object> out = new LinkedHashMap<>();
        if (r == null) {
            out.put("info", List.of());
            out.put("movie_data", List.of());
            return out;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", r.get("name"));
        info.put("movie_image", r.get("stream_icon"));
        Object extra = r.get("info");
        if (extra != null) info.putAll(Json.obj(extra));
        Map<String, Object> data = new LinkedHashMap<>();
        for (String k : List.of("stream_id", "name", "added", "category_id", "container_extension"))
            data.put(k, r.get(k));
        data.put("custom_sid", "");
        data.put("direct_source", "");
        out.put("info", info);
        out.put("movie_data", data);
        return out;
    }

    private Object seriesInfo(String id) {
        Map<String, Object> r = find(series, "series_id", id);
        Map<String, Object> out = new LinkedHashMap<>();
        if (r == null) {
            out.put("seasons", List.of());
            out.put("info", List.of());
            out.put("episodes", List.of());
            return out;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : r.entrySet())
            if (!INTERNAL.contains(e.getKey()) && !e.getKey().equals("series_id")) info.put(e.getKey(), e.getValue());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Object so : Json.arr(r.get("seasons"))) {
            Map<String, Object> s = Json.obj(so);
            long sn = num(s, "season_number");
            List<Object> eps = Json.arr(s.get("episodes"));
            Map<String, Object> season = new LinkedHashMap<>();
            season.put("air_date", s.getOrDefault("air_date", ""));
            season.put("episode_count", eps.size());
            season.put("id", sn);
            season.put("name", s.getOrDefault("name", "Season " + sn));
            season.put("overview", s.getOrDefault("overview", ""));
            season.put("season_number", sn);
            season.put("cover", r.get("cover"));
            seasons.add(season);
            List<Object> list = new ArrayList<>();
            int k = 0;
            for (Object eo : eps) {
                Map<String, Object> e = Json.obj(eo);
                k++;
                Map<String, Object> ep = new LinkedHashMap<>();
                ep.put("id", str(e, "id"));
                ep.put("episode_num", e.containsKey("episode_num") ? e.get("episode_num") : k);
                ep.put("title", e.get("title"));
                ep.put("container_extension", e.get("container_extension"));
                Map<String, Object> ei = new LinkedHashMap<>();
                ei.put("movie_image", e.containsKey("image") ? e.get("image") : r.get("cover"));
                ei.put("plot", e.getOrDefault("plot", ""));
                ei.put("duration", e.getOrDefault("duration", ""));
                ei.put("rating", e.getOrDefault("rating", ""));
                ep.put("info", ei);
                ep.put("custom_sid", "");
                ep.put("added", r.getOrDefault("last_modified", ""));
                ep.put("season", sn);
                ep.put("direct_source", "");
                list.add(ep);
            }
            episodes.put(Long.toString(sn), list);
        }
        out.put("seasons", seasons);
        out.put("info", info);
        out.put("episodes", episodes);
        return out;
    }

    private Map<String, Object> episode(String id) {
        for (Object so : series)
            for (Object s : Json.arr(Json.obj(so).get("seasons")))
                for (Object e : Json.arr(Json.obj(s).get("episodes")))
                    if (id.equals(str(Json.obj(e), "id"))) return Json.obj(e);
        return null;
    }

    // ---------- EPG ----------

    private Object epg(String streamId, int limit, boolean shortList) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("epg_listings", out);
        Map<String, Object> ch = find(live, "stream_id", streamId);
        String chan = ch == null ? "" : str(ch, "epg_channel_id");
        Object progs = chan.isEmpty() ? null : epg.get(chan);
        if (progs == null || Json.arr(progs).isEmpty()) return res;
        List<Object> list = Json.arr(progs);
        long now = now();
        long archive = num(ch, "tv_archive") == 1 ? num(ch, "tv_archive_duration") : 0;
        long t = (now / 86400 - Math.max(1, archive)) * 86400;
        long end = now + 86400;
        SimpleDateFormat f = utc("yyyy-MM-dd HH:mm:ss");
        Base64.Encoder b64 = Base64.getEncoder();
        int id = 0;
        for (int i = 0; t < end; i = (i + 1) % list.size()) {
            Map<String, Object> p = Json.obj(list.get(i));
            long stop = t + Math.max(1, num(p, "minutes")) * 60;
            if (!shortList || stop > now) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", Integer.toString(++id));
                e.put("epg_id", chan);
                e.put("title", b64.encodeToString(str(p, "title").getBytes(StandardCharsets.UTF_8)));
                e.put("lang", p.getOrDefault("lang", "en"));
                e.put("start", f.format(new Date(t * 1000)));
                e.put("end", f.format(new Date(stop * 1000)));
                e.put("description", b64.encodeToString(str(p, "description").getBytes(StandardCharsets.UTF_8)));
                e.put("channel_id", chan);
                e.put("start_timestamp", Long.toString(t));
                e.put("stop_timestamp", Long.toString(stop));
                if (!shortList) {
                    e.put("now_playing", t <= now && now < stop ? 1 : 0);
                    e.put("has_archive", stop <= now && t >= now - archive * 86400 ? 1 : 0);
                }
                out.add(e);
                if (shortList && out.size() >= limit) break;
            }
            t = stop;
        }
        return res;
    }

    // ---------- streams ----------

    private void stream(HttpExchange ex, String kind, String user, String pass, String file) throws IOException {
        int bad = check(user, pass);
        if (bad != 0) { Http.text(ex, bad, bad == 401 ? "wrong user or password" : "account not active"); return; }
        if (file.matches("[A-Za-z0-9_-]+\\.ts") && Files.isRegularFile(media.resolve("hls").resolve(file))) {
            serve(ex, user, media.resolve("hls").resolve(file));
            return;
        }
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "ts" : file.substring(dot + 1).toLowerCase(Locale.ROOT);
        Map<String, Object> r = null;
        if (kind == null || kind.equals("live")) r = find(live, "stream_id", id);
        if (r == null && (kind == null || kind.equals("movie"))) r = find(vod, "stream_id", id);
        if (r == null && (kind == null || kind.equals("series"))) r = episode(id);
        if (r == null) { Http.text(ex, 404, "no stream " + id); return; }
        Object formats = r.get("formats");
        if (formats != null && !Json.arr(formats).contains(ext)) { Http.text(ex, 404, "no ." + ext + " for " + id); return; }
        Path f = ext.equals("m3u8") ? media.resolve("hls/index.m3u8")
            : ext.equals("ts") ? media.resolve("live.ts") : media.resolve("movie.mp4");
        serve(ex, user, f);
    }

    private void timeshift(HttpExchange ex, String user, String pass, String minutes, String start, String id) throws IOException {
        int bad = check(user, pass);
        if (bad != 0) { Http.text(ex, bad, bad == 401 ? "wrong user or password" : "account not active"); return; }
        Map<String, Object> ch = find(live, "stream_id", id);
        if (ch == null || num(ch, "tv_archive") != 1) { Http.text(ex, 404, "no archive for " + id); return; }
        long from;
        try {
            from = utc("yyyy-MM-dd:HH-mm").parse(start == null ? "" : start).getTime() / 1000;
        } catch (ParseException e) {
            Http.text(ex, 400, "bad start " + start);
            return;
        }
        if (parseInt(minutes, 0) < 1) { Http.text(ex, 400, "bad duration " + minutes); return; }
        long now = now();
        if (from > now || from < now - num(ch, "tv_archive_duration") * 86400) {
            Http.text(ex, 404, "not in the archive: " + start);
            return;
        }
        // The start time and duration only decide whether the request is accepted; live.ts is
        // always sent from its beginning, whatever start was asked for, where a real archive would
        // play the recorded programme from that moment.
        serve(ex, user, media.resolve("live.ts"));
    }

    private void serve(HttpExchange ex, String user, Path f) throws IOException {
        AtomicInteger n = open.computeIfAbsent(user, k -> new AtomicInteger());
        n.incrementAndGet();
        try {
            Http.file(ex, f);
        } finally {
            n.decrementAndGet();
        }
    }

    // ---------- M3U ----------

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.get("username"), pass = q.get("password");
        int bad = check(user, pass);
        if (bad != 0) { Http.text(ex, bad, bad == 401 ? "wrong user or password" : "account not active"); return; }
        boolean plus = !"m3u".equals(q.get("type"));
        String out = q.getOrDefault("output", "ts");
        String liveExt = out.equals("m3u8") || out.equals("hls") ? "m3u8" : "ts";
        String u = URLEncoder.encode(user, StandardCharsets.UTF_8), p = URLEncoder.encode(pass, StandardCharsets.UTF_8);
        String base = baseUrl();
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (Object o : live) {
            Map<String, Object> r = Json.obj(o);
            Object formats = r.get("formats");
            String ext = formats == null || Json.arr(formats).contains(liveExt) ? liveExt : String.valueOf(Json.arr(formats).get(0));
            entry(b, plus, str(r, "epg_channel_id"), str(r, "name"), str(r, "stream_icon"), catName("live", str(r, "category_id")));
            b.append(base).append("/live/").append(u).append('/').append(p).append('/').append(str(r, "stream_id")).append('.').append(ext).append('\n');
        }
        for (Object o : vod) {
            Map<String, Object> r = Json.obj(o);
            entry(b, plus, "", str(r, "name"), str(r, "stream_icon"), catName("movie", str(r, "category_id")));
            b.append(base).append("/movie/").append(u).append('/').append(p).append('/').append(str(r, "stream_id")).append('.').append(str(r, "container_extension")).append('\n');
        }
        for (Object o : series) {
            Map<String, Object> r = Json.obj(o);
            for (Object so : Json.arr(r.get("seasons"))) {
                Map<String, Object> s = Json.obj(so);
                int k = 0;
                for (Object eo : Json.arr(s.get("episodes"))) {
                    Map<String, Object> e = Json.obj(eo);
                    k++;
                    String name = String.format(Locale.US, "%s S%02d E%02d", str(r, "name"), num(s, "season_number"), k);
                    entry(b, plus, "", name, str(r, "cover"), catName("series", str(r, "category_id")));
                    b.append(base).append("/series/").append(u).append('/').append(p).append('/').append(str(e, "id")).append('.').append(str(e, "container_extension")).append('\n');
                }
            }
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"playlist.m3u\"");
        Http.send(ex, 200, "audio/x-mpegurl; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void entry(StringBuilder b, boolean plus, String tvgId, String name, String logo, String group) {
        b.append("#EXTINF:-1");
        if (plus) b.append(" tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name)
            .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append('"');
        b.append(',').append(name).append('\n');
    }

    private String catName(String kind, String id) {
        for (Object o : Json.arr(categories.get(kind)))
            if (id.equals(str(Json.obj(o), "category_id"))) return str(Json.obj(o), "category_name");
        return "";
    }

    // ---------- small helpers ----------

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        try { return v == null ? 0 : Long.parseLong(v.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static int parseInt(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }
}
