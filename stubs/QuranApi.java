/*
 * Stand-in for the mp3quran.net API v3 and its audio servers (data/Radio.kt: Radio.surahs,
 * Radio.reciters, Radio.surahUrl). Not the real service: a stand-in for tests and the start
 * command, on 127.0.0.1 with a free port. Point Radio.API at apiBase() (".../api/v3").
 *  - GET /api/v3/suwar[?language=ar] -> {"suwar":[{"id","name","makkia"}]} from data/quran/suwar.json
 *  - GET /api/v3/reciters[?language=ar][&reciter=ID] -> {"reciters":[{"id","name","letter","date",
 *    "moshaf":[{"id","name","server","surah_total","moshaf_type","surah_list"}]}]} from
 *    data/quran/reciters.json, where each moshaf's "folder" becomes server = {this server}/audio/FOLDER/
 *    and its "surah_list" ranges ("1-3,18") are written out as the API does ("1,2,3,18").
 *  - GET or HEAD /audio/FOLDER/NNN.mp3 -> data/media/audio.mp3 with HTTP Range, when surah NNN is
 *    in that moshaf's list; 404 otherwise.
 * Plain Java 17, JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Imitates the mp3quran.net v3 endpoints the app reads, built from fixed data files loaded once at
 * start.
 */
public final class QuranApi {
    private final HttpServer http;
    private final Path audio;
    private final Map<String, Object> suwar;
    private final List<Object> reciters;
    /** folder -> surah numbers of that moshaf */
    private final Map<String, List<Integer>> folders = new LinkedHashMap<>();

    private QuranApi(Path dataDir) throws IOException {
        audio = dataDir.resolve("media/audio.mp3");
        suwar = Json.obj(Json.parse(Files.readString(dataDir.resolve("quran/suwar.json"), StandardCharsets.UTF_8)));
        reciters = Json.arr(Json.obj(Json.parse(
            Files.readString(dataDir.resolve("quran/reciters.json"), StandardCharsets.UTF_8))).get("reciters"));
        for (Object r : reciters)
            for (Object m : Json.arr(Json.obj(r).get("moshaf")))
                folders.put(XtreamPanel.str(Json.obj(m), "folder"), expand(XtreamPanel.str(Json.obj(m), "surah_list")));
        http = Http.server();
        http.createContext("/api/v3/suwar", this::suwar);
        http.createContext("/api/v3/reciters", this::reciters);
        http.createContext("/audio/", this::audio);
        http.start();
    }

    public static QuranApi start(Path dataDir) throws IOException { return new QuranApi(dataDir); }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return Http.base(http); }

    /** The value for Radio.API. */
    public String apiBase() { return baseUrl() + "/api/v3"; }

    public void stop() { http.stop(0); }

    /** "1-3,18" -> [1, 2, 3, 18] */
    private static List<Integer> expand(String list) {
        List<Integer> out = new ArrayList<>();
        for (String part : list.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            int dash = p.indexOf('-');
            int a = Integer.parseInt(dash < 0 ? p : p.substring(0, dash).trim());
            int b = dash < 0 ? a : Integer.parseInt(p.substring(dash + 1).trim());
            for (int i = a; i <= b; i++) out.add(i);
        }
        return out;
    }

    private void suwar(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/v3/suwar")) { Http.text(ex, 404, "not found"); return; }
        Http.json(ex, 200, suwar);
    }

    private void reciters(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/v3/reciters")) { Http.text(ex, 404, "not found"); return; }
        // The language parameter is never read, so names come back as the data file holds them
        // whatever language is asked for, while the real API gives them in the requested language.
        String only = Http.query(ex).get("reciter");
        List<Object> out = new ArrayList<>();
        for (Object ro : reciters) {
            Map<String, Object> r = Json.obj(ro);
            if (only != null && !only.equals(XtreamPanel.str(r, "id"))) continue;
            Map<String, Object> o = new LinkedHashMap<>(r);
            List<Object> moshaf = new ArrayList<>();
            for (Object mo : Json.arr(r.get("moshaf"))) {
                Map<String, Object> m = Json.obj(mo);
                String folder = XtreamPanel.str(m, "folder");
                List<Integer> ids = folders.get(folder);
                StringJoiner list = new StringJoiner(",");
                for (int id : ids) list.add(Integer.toString(id));
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("id", m.get("id"));
                v.put("name", m.get("name"));
                v.put("server", baseUrl() + "/audio/" + folder + "/");
                v.put("surah_total", ids.size());
                v.put("moshaf_type", m.get("moshaf_type"));
                v.put("surah_list", list.toString());
                moshaf.add(v);
            }
            o.put("moshaf", moshaf);
            out.add(o);
        }
        Http.json(ex, 200, Map.of("reciters", out));
    }

    private void audio(HttpExchange ex) throws IOException {
        String[] segs = ex.getRequestURI().getPath().split("/");
        // "", "audio", FOLDER, "NNN.mp3"
        if (segs.length != 4 || !segs[3].matches("\\d{3}\\.mp3")) { Http.text(ex, 404, "not found"); return; }
        List<Integer> ids = folders.get(segs[2]);
        int surah = Integer.parseInt(segs[3].substring(0, 3));
        if (ids == null || !ids.contains(surah)) { Http.text(ex, 404, "no surah " + surah + " in " + segs[2]); return; }
        // Every surah of every moshaf gets this same media file, where the real servers send that
        // reciter's recitation of the surah.
        Http.file(ex, audio);
    }
}
