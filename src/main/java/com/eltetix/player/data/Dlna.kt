/*
 * Finds DLNA / UPnP media renderers with an SSDP M-SEARCH and plays a link on one through its
 * AVTransport service. discover sends the search to ssdpHost:ssdpPort, collects the LOCATION of
 * every answer for a bounded time, then reads each description's friendlyName and the AVTransport
 * controlURL. play sends SetAVTransportURI and then Play; both block, so callers run them off the
 * main thread.
 */
package com.eltetix.player.data

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL

/** شاشات DLNA على نفس الشبكة: بحث SSDP وتشغيل رابط عبر AVTransport. */
object Dlna {
    /** عنوان SSDP — الافتراضي هو عنوان البث المتعدد القياسي؛ الاختبارات توجّهه لجهاز محلي. */
    @Volatile var ssdpHost = "239.255.255.250"
    @Volatile var ssdpPort = 1900

    /** A renderer: its friendly name and the absolute AVTransport control URL. */
    data class Device(val name: String, val control: String)

    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val WAIT_MS = 3000

    /** يبعت M-SEARCH ويجمع الردود لمدة محددة، وبعدين يقرا وصف كل جهاز. */
    fun discover(): List<Device> {
        val locations = LinkedHashSet<String>()
        try {
            DatagramSocket().use { s ->
                s.soTimeout = 500
                val msg = ("M-SEARCH * HTTP/1.1\r\nHOST: $ssdpHost:$ssdpPort\r\nMAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\nST: $RENDERER\r\n\r\n").toByteArray()
                val addr = InetAddress.getByName(ssdpHost)
                // UDP may drop a datagram, so the search goes out twice.
                repeat(2) { s.send(DatagramPacket(msg, msg.size, addr, ssdpPort)) }
                val buf = ByteArray(4096)
                val end = System.currentTimeMillis() + WAIT_MS
                while (System.currentTimeMillis() < end) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                    Regex("(?im)^LOCATION:\\s*(\\S+)").find(String(p.data, 0, p.length))
                        ?.let { locations.add(it.groupValues[1]) }
                }
            }
        } catch (_: Exception) {}
        // A device that answered twice, or whose description fails, is listed once or not at all.
        return locations.mapNotNull { describe(it) }.distinctBy { it.control }
    }

    /** يقرا وصف الجهاز: الاسم ورابط التحكم في AVTransport (نسبةً لـ URLBase أو الـ LOCATION). */
    private fun describe(location: String): Device? = try {
        val xml = Net.get(location, 5000)
        val svc = Regex("<(?:\\w+:)?service>(.*?)</(?:\\w+:)?service>", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).map { it.groupValues[1] }
            .firstOrNull { tag(it, "serviceType")?.startsWith("urn:schemas-upnp-org:service:AVTransport:") == true }
        val ctl = svc?.let { tag(it, "controlURL") }
        if (ctl == null) null
        else {
            val base = tag(xml, "URLBase")?.ifBlank { null } ?: location
            Device(tag(xml, "friendlyName") ?: location, URL(URL(base), ctl).toString())
        }
    } catch (_: Exception) { null }

    /** يشغّل الرابط على الشاشة. null = اشتغل، وإلا نص الخطأ. */
    fun play(d: Device, url: String, title: String): String? = try {
        val meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${esc(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:*:*\">${esc(url)}</res></item></DIDL-Lite>"
        soap(d.control, "SetAVTransportURI",
            "<CurrentURI>${esc(url)}</CurrentURI><CurrentURIMetaData>${esc(meta)}</CurrentURIMetaData>")
            ?: soap(d.control, "Play", "<Speed>1</Speed>")
    } catch (e: Exception) { Net.readableError(e) }

    /** One AVTransport action; null on a 2xx answer, else the fault text or the HTTP error. */
    private fun soap(control: String, action: String, args: String): String? {
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$AVT\"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"
        val c = Net.open(control, 8000)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            c.setRequestProperty("SOAPACTION", "\"$AVT#$action\"")
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            if (code in 200..299) return null
            val err = try { c.errorStream?.bufferedReader()?.use { it.readText() } } catch (_: Exception) { null } ?: ""
            return tag(err, "errorDescription") ?: tag(err, "faultstring") ?: Net.readableError(HttpException(code, err))
        } finally {
            c.disconnect()
        }
    }

    /** Text of the first element with this local name (any prefix), unescaped; null if absent. */
    private fun tag(xml: String, name: String): String? =
        Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(xml)?.groupValues?.get(1)?.trim()
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")
            ?.replace("&amp;", "&")

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")
}
