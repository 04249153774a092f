/*
 * Starts every stand-in server of stubs/ on 127.0.0.1 (free ports) and gives their addresses,
 * keyed by the app setting each one fills. Not a stand-in itself. The stand-ins replace:
 *  XtreamPanel  - the Xtream IPTV panel (typed on the login screen; no setting)
 *  QuranApi     - mp3quran.net API v3 and its audio servers   (Radio.API)
 *  RadioBrowser - de1.api.radio-browser.info and the stations  (Radio.STATIONS)
 *  Translator   - translate.googleapis.com gtx and MyMemory    (Translate.GTX, Translate.MYMEMORY)
 *  SpeedTest    - speed.cloudflare.com and 1.1.1.1:443          (SpeedTestActivity.SPEED, PING_HOST, PING_PORT)
 *  Images       - image.tmdb.org and every poster/logo host     (Img.TMDB)
 * Use: Stubs s = Stubs.start(); ... s.settings() ... s.stop();  or run main, which prints
 * "name=value" lines (settings, then the panel login) and keeps serving until killed.
 * Data comes from stubs/data/ (Stubs.dataDir(): the system property stubs.data, else ./stubs/data).
 * Plain Java 17, JDK only.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Stubs implements AutoCloseable {
    public final Images images;
    public final XtreamPanel xtream;
    public final QuranApi quran;
    public final RadioBrowser radio;
    public final Translator translate;
    public final SpeedTest speed;

    private Stubs(Path dataDir) throws IOException {
        images = Images.start(dataDir);
        xtream = XtreamPanel.start(dataDir, images.baseUrl());
        quran = QuranApi.start(dataDir);
        radio = RadioBrowser.start(dataDir, images.baseUrl());
        translate = Translator.start(dataDir);
        speed = SpeedTest.start(dataDir);
    }

    /** stubs/data: the system property stubs.data if set, else ./stubs/data. */
    public static Path dataDir() {
        return Path.of(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath();
    }

    public static Stubs start() throws IOException { return start(dataDir()); }

    public static Stubs start(Path dataDir) throws IOException { return new Stubs(dataDir); }

    /** App setting -> value that points it at its stand-in. */
    public Map<String, String> settings() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Radio.API", quran.apiBase());
        m.put("Radio.STATIONS", radio.baseUrl());
        m.put("Translate.GTX", translate.baseUrl());
        m.put("Translate.MYMEMORY", translate.baseUrl());
        m.put("Img.TMDB", images.httpsBase());
        m.put("SpeedTestActivity.SPEED", speed.baseUrl());
        m.put("SpeedTestActivity.PING_HOST", speed.pingHost());
        m.put("SpeedTestActivity.PING_PORT", Integer.toString(speed.pingPort()));
        return m;
    }

    /** The settings, then the panel's login: xtream.server, xtream.user, xtream.password. */
    public Map<String, String> addresses() {
        Map<String, String> m = settings();
        m.put("xtream.server", xtream.baseUrl());
        m.put("xtream.user", xtream.user());
        m.put("xtream.password", xtream.password());
        return m;
    }

    public void stop() {
        speed.stop();
        translate.stop();
        radio.stop();
        quran.stop();
        xtream.stop();
        images.stop();
    }

    @Override public void close() { stop(); }

    public static void main(String[] args) throws Exception {
        Stubs s = start(args.length > 0 ? Path.of(args[0]).toAbsolutePath() : dataDir());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        for (Map.Entry<String, String> e : s.addresses().entrySet()) System.out.println(e.getKey() + "=" + e.getValue());
        System.out.flush();
        Thread.currentThread().join();
    }
}
