/*
 * Stand-in for the image hosts (Img.kt): the TMDB image host that Img.normalize rewrites every
 * ".../t/p/<size>/<path>" address to (setting Img.TMDB), and the hosts of the posters and logos the
 * stand-in panel and station list name. It answers any image path with the placeholder PNG in
 * data/images/placeholder.png (GET and HEAD; other methods 405).
 * Img fetches over https first and retries over http for hosts outside tmdb.org, so point Img.TMDB
 * at httpsBase() ("https://127.0.0.1:PORT"): the TLS attempt is closed at once and the plain-http
 * retry gets the picture. Not the real service: a stand-in for tests and the start command.
 * Plain Java 17, JDK only (RawHttp on a ServerSocket, 127.0.0.1, free port).
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Images {
    private final RawHttp http;
    private final Path placeholder;

    private Images(Path dataDir) throws IOException {
        placeholder = dataDir.resolve("images/placeholder.png");
        if (!Files.isRegularFile(placeholder)) throw new IOException("missing " + placeholder);
        http = RawHttp.start(this::handle);
    }

    public static Images start(Path dataDir) throws IOException { return new Images(dataDir); }

    public int port() { return http.port(); }

    /** http://127.0.0.1:PORT - for image addresses in the stand-ins' data. */
    public String baseUrl() { return http.base(); }

    /** https://127.0.0.1:PORT - the value for Img.TMDB (see the note at the top). */
    public String httpsBase() { return "https://127.0.0.1:" + port(); }

    public void stop() { http.stop(); }

    private RawHttp.Response handle(RawHttp.Request r) throws IOException {
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) return RawHttp.Response.text(405, "GET or HEAD");
        if (r.path.equals("/") || r.path.endsWith("/")) return RawHttp.Response.text(404, "no image at " + r.path);
        return new RawHttp.Response(200, "image/png", Files.readAllBytes(placeholder));
    }
}
