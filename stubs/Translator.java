/*
 * Stand-in for the two translation services of data/Translate.kt: Google's translate_a/single
 * "gtx" endpoint (translate.googleapis.com) and MyMemory's /get (api.mymemory.translated.net). Not
 * the real services: a stand-in for tests and the start command, on 127.0.0.1 with a free port.
 * Point Translate.GTX and Translate.MYMEMORY at baseUrl() (both paths are on this one server).
 * The text is translated word by word with the dictionary data/translate/en-ar.txt (English to
 * Arabic; a word it lacks stays as it is, a word with an empty Arabic side is dropped); any other
 * language pair comes back unchanged.
 *  - GET /translate_a/single?client=gtx&sl=en&tl=ar&dt=t&q=TEXT -> [[["ترجمة","source",null,null,10],...],null,"en"]
 *    with one segment per sentence of TEXT.
 *  - GET /get?q=TEXT&langpair=en|ar -> {"responseData":{"translatedText":"...","match":1},
 *    "responseDetails":"","responseStatus":200}
 * Plain Java 17, JDK only (RawHttp: the '|' of langpair is sent bare, which HttpServer refuses).
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Translator {
    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");

    private final RawHttp http;
    private final Map<String, String> dict = new HashMap<>();

    private Translator(Path dataDir) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("translate/en-ar.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            dict.putIfAbsent(line.substring(0, tab).trim().toLowerCase(Locale.ROOT), line.substring(tab + 1).trim());
        }
        http = RawHttp.start(this::handle);
    }

    public static Translator start(Path dataDir) throws IOException { return new Translator(dataDir); }

    public int port() { return http.port(); }

    /** The value for Translate.GTX and Translate.MYMEMORY. */
    public String baseUrl() { return http.base(); }

    public void stop() { http.stop(); }

    /** Word by word, English to Arabic; other pairs unchanged. */
    public String translate(String text, String from, String to) {
        if (!(from.equals("en") || from.equals("auto")) || !to.equals("ar")) return text;
        Matcher m = WORD.matcher(text);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String ar = dict.get(m.group().toLowerCase(Locale.ROOT));
            m.appendReplacement(b, Matcher.quoteReplacement(ar == null ? m.group() : ar));
        }
        m.appendTail(b);
        return b.toString().replaceAll("[ \\t]{2,}", " ").replaceAll(" ([.,!?;:])", "$1").trim();
    }

    private RawHttp.Response handle(RawHttp.Request r) {
        if (!r.method.equals("GET")) return RawHttp.Response.text(405, "GET only");
        Map<String, String> q = r.query();
        String text = q.getOrDefault("q", "");
        if (r.path.equals("/translate_a/single")) {
            String sl = q.getOrDefault("sl", "auto"), tl = q.getOrDefault("tl", "");
            if (text.isEmpty()) return RawHttp.Response.text(400, "q is empty");
            List<Object> segments = new ArrayList<>();
            for (String sentence : text.split("(?<=[.!?])\\s+")) {
                segments.add(Arrays.asList(translate(sentence, sl, tl) + " ", sentence + " ", null, null, 10));
            }
            return RawHttp.Response.json(Arrays.asList(segments, null, sl.equals("auto") ? "en" : sl));
        }
        if (r.path.equals("/get")) {
            String[] pair = q.getOrDefault("langpair", "").split("\\|");
            Map<String, Object> out = new LinkedHashMap<>();
            Map<String, Object> data = new LinkedHashMap<>();
            if (text.isEmpty() || pair.length != 2) {
                data.put("translatedText", "NO QUERY SPECIFIED. EXAMPLE REQUEST: GET?Q=HELLO&LANGPAIR=EN|IT");
                out.put("responseData", data);
                out.put("responseDetails", "NO QUERY SPECIFIED");
                out.put("responseStatus", 403);
                return RawHttp.Response.json(out);
            }
            data.put("translatedText", translate(text, pair[0].toLowerCase(Locale.ROOT), pair[1].toLowerCase(Locale.ROOT)));
            data.put("match", 1);
            out.put("responseData", data);
            out.put("responseDetails", "");
            out.put("responseStatus", 200);
            return RawHttp.Response.json(out);
        }
        return RawHttp.Response.text(404, "not found");
    }
}
