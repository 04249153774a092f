/*
 * Stand-in for a DLNA / UPnP media renderer on the same Wi-Fi (a smart TV), as found and driven by
 * com.eltetix.player.data.Dlna. It replaces the real device on the network: a UDP socket on
 * 127.0.0.1 (free port) answers SSDP M-SEARCH requests with a LOCATION on its own HTTP server
 * (127.0.0.1, free port), which serves the device description (friendlyName given at start, the
 * AVTransport controlURL relative, no URLBase) and the AVTransport control: SetAVTransportURI
 * keeps CurrentURI and its metadata, Play marks it playing; any other action, or Play before a
 * uri, answers a UPnP SOAP fault. Point Dlna.ssdpHost / ssdpPort at host() / ssdpPort().
 * Plain Java 17, JDK only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the renderer's part in discovery, description and AVTransport control on loopback only,
 * but unlike a real MediaRenderer it never fetches or plays the uri it is given, so its kept state
 * is all there is to check.
 */
public final class DlnaRenderer {
    public static final String CONTROL_PATH = "/upnp/control/AVTransport1";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String UUID = "uuid:5a1d0000-0000-4000-8000-00000000d1a0";

    private final String friendlyName;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final Thread ssdpThread;
    private volatile String currentUri;
    private volatile String currentMetaData;
    private volatile String state = "NO_MEDIA_PRESENT";
    private volatile int searches;

    private DlnaRenderer(String friendlyName) throws IOException {
        this.friendlyName = friendlyName;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/description.xml", this::description);
        http.createContext(CONTROL_PATH, this::control);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(lo, 0));
        ssdpThread = new Thread(this::answerSearches, "dlna-renderer-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** Starts a renderer with this friendlyName on free ports of 127.0.0.1. */
    public static DlnaRenderer start(String friendlyName) throws IOException {
        return new DlnaRenderer(friendlyName);
    }

    public String host() { return "127.0.0.1"; }
    public int ssdpPort() { return ssdp.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    public String location() { return "http://127.0.0.1:" + httpPort() + "/description.xml"; }
    public String controlUrl() { return "http://127.0.0.1:" + httpPort() + CONTROL_PATH; }
    public String friendlyName() { return friendlyName; }
    /** The uri of the last SetAVTransportURI, or null. */
    public String currentUri() { return currentUri; }
    /** The CurrentURIMetaData of the last SetAVTransportURI (unescaped DIDL-Lite), or null. */
    public String currentMetaData() { return currentMetaData; }
    /** NO_MEDIA_PRESENT, STOPPED (uri set) or PLAYING. */
    public String state() { return state; }
    public boolean isPlaying() { return "PLAYING".equals(state); }
    /** How many M-SEARCH requests were answered. */
    public int searches() { return searches; }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    /**
     * Unlike a real device, it listens on a unicast loopback port rather than the SSDP multicast
     * group on port 1900, answers at once without a random wait within MX, and never sends NOTIFY
     * announcements.
     */
    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) continue;
                String st = header(msg, "ST");
                // Real devices also answer searches for their UDN and for each of their service
                // types, but this stub answers only these three targets.
                if (st == null || !(st.equals(RENDERER) || st.equals("ssdp:all") || st.equals("upnp:rootdevice"))) continue;
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + location() + "\r\n"
                        + "SERVER: Stub/1.0 UPnP/1.0 DlnaRenderer/1.0\r\n"
                        + "ST: " + st + "\r\n"
                        + "USN: " + UUID + "::" + st + "\r\n\r\n";
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                searches++;
            } catch (IOException e) {
                // closed by stop(), or a bad datagram: the loop condition decides
            }
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    /**
     * The listed SCPDURL and eventSubURL paths have no context here, so HttpServer answers them
     * with 404. The ConnectionManager service that a MediaRenderer device must list is missing
     * too.
     */
    private void description(HttpExchange ex) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + RENDERER + "</deviceType>\n"
                + "<friendlyName>" + esc(friendlyName) + "</friendlyName>\n"
                + "<manufacturer>Stub</manufacturer><modelName>DlnaRenderer</modelName>\n"
                + "<UDN>" + UUID + "</UDN>\n"
                + "<serviceList>\n"
                + "<service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
                + "<SCPDURL>/rc.xml</SCPDURL><controlURL>/upnp/control/RenderingControl1</controlURL>"
                + "<eventSubURL>/upnp/event/RenderingControl1</eventSubURL></service>\n"
                + "<service><serviceType>" + AVT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/avt.xml</SCPDURL><controlURL>" + CONTROL_PATH + "</controlURL>"
                + "<eventSubURL>/upnp/event/AVTransport1</eventSubURL></service>\n"
                + "</serviceList>\n"
                + "</device>\n"
                + "</root>\n";
        send(ex, 200, xml);
    }

    /**
     * InstanceID and Play's Speed argument are never read, and only two actions exist here. Stop,
     * Seek, GetTransportInfo and GetPositionInfo, which real renderers answer, each get a 401
     * fault.
     */
    private void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        if (!"POST".equals(ex.getRequestMethod())) { fault(ex, 401, "Invalid Action"); return; }
        switch (action) {
            case "SetAVTransportURI" -> {
                String uri = element(body, "CurrentURI");
                if (uri == null || uri.isEmpty()) { fault(ex, 402, "Invalid Args"); return; }
                currentUri = unesc(uri);
                String meta = element(body, "CurrentURIMetaData");
                currentMetaData = meta == null ? null : unesc(meta);
                state = "STOPPED";
                ok(ex, action);
            }
            case "Play" -> {
                if (currentUri == null) { fault(ex, 701, "Transition not available"); return; }
                state = "PLAYING";
                ok(ex, action);
            }
            default -> fault(ex, 401, "Invalid Action");
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">",
                Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + inner + "</s:Body></s:Envelope>";
    }

    private static void ok(HttpExchange ex, String action) throws IOException {
        send(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AVT + "\"></u:" + action + "Response>"));
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + esc(text) + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Only the five named XML entities are decoded here, and numeric character references stay as
     * written, where an XML parser would decode them.
     */
    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
