/*
 * Turns a user-entered link into either an Xtream login (server base, username, password) or a
 * plain playlist URL. parse first runs normalize to supply a scheme. It then builds the server
 * from the scheme, the host and any explicit port. Credentials come from the username and password
 * query parameters or, failing that, from the path segments of a /live, /movie or /series link.
 * hasPort and withPort normalize and re-parse a server string to test for its port or replace it.
 */
package com.eltetix.player.data

import java.net.URI
import java.net.URLDecoder

/**
 * يحوّل أي رابط إلى URL قاعدة + مستخدم + كلمة مرور،
 * مع احتمال وجود منفذ داخل الـ URL.
 */
object LinkParser {

    val COMMON_PORTS = listOf(80, 8080, 25461, 2082, 8880, 2052, 8000, 2095, 3000, 443)
    private val XTREAM_PATHS = listOf("", "player_api.php", "playlist_link")
    private val XTREAM_DIRS = listOf("live", "movie", "series")

    /**
     * parse produces only two shapes: mode "XTREAM" with server, username and password, or mode ""
     * carrying just m3uUrl.
     */
    data class Parsed(
        val mode: String,          // "XTREAM" | ""
        val server: String = "",
        val username: String = "",
        val password: String = "",
        val m3uUrl: String = ""
    )

    fun normalize(raw: String): String {
        var s = raw.trim()
        if (s.startsWith("//")) return "http:" + s
        if (!s.startsWith("file://", true) && !s.contains("://")) return "http://$s"
        return s
    }

    fun parse(raw: String): Parsed {
        val s = normalize(raw)
        if (s.startsWith("file://", true)) return Parsed("", m3uUrl = s)
        // Text that java.net.URI rejects falls back to being treated as a playlist URL, keeping
        // the normalized form.
        val uri = try { URI(s) } catch (e: Exception) { null } ?: return Parsed("", m3uUrl = s)

        val scheme = uri.scheme ?: "http"
        var host = uri.host ?: ""
        if (uri.port > 0) host += ":${uri.port}"
        var server = if (host.isBlank()) "" else "$scheme://$host"

        val pathLo = (uri.path ?: "").lowercase()
        // Keys are lowercased by query, so "USERNAME=" is read the same as "username=".
        val q = query(uri.rawQuery)
        var user = q["username"].orEmpty()
        var pass = q["password"].orEmpty()

        // روابط مسار بصيغة /live/USER/PASS/NUM.ts
        val segs = (uri.path ?: "").split("/").filter { it.isNotBlank() }
        // Path credentials are used only when the query gave no username, e.g.
        // /live/bob/secret/1.ts yields user bob and pass secret.
        if (user.isBlank() && segs.size >= 3 && segs[0].lowercase() in XTREAM_DIRS) {
            user = segs[1]; pass = segs[2]
        }

        val looksXtreamPath = XTREAM_PATHS.any { pathLo.contains(it) }
        val startsWithXtreamDir = segs.isNotEmpty() && segs[0].lowercase() in XTREAM_DIRS

        // إذا كان المسار مجلداً (Xtream بلا بارامترات) أضف المسار للقاعدة
        if (looksXtreamPath && server.isNotBlank()) {
            val folder = (uri.path ?: "").substringBeforeLast('/', "")
            if (folder.isNotBlank() && XTREAM_DIRS.none { folder.lowercase().removePrefix("/").startsWith(it) }) {
                server += folder
            }
        }

        // A link with no host, or with neither Xtream marker, is returned as a playlist URL.
        if (server.isBlank() || (!looksXtreamPath && !startsWithXtreamDir)) {
            return Parsed("", m3uUrl = s)
        }
        return Parsed("XTREAM", server = server, username = user, password = pass)
    }

    /**
     * Normalizing first lets a bare "host:8080" parse with its port; any parse error counts as no
     * port.
     */
    fun hasPort(server: String): Boolean {
        return try {
            val u = URI(normalize(server)); u.port > 0
        } catch (e: Exception) { false }
    }

    /** يُنشئ رابطاً بمنفذ محدد يحل محل أي منفذ موجود. */
    fun withPort(server: String, port: Int): String {
        return try {
            val u = URI(normalize(server))
            val scheme = u.scheme ?: "http"
            val host = u.host ?: return server
            "$scheme://$host:$port" + (u.path ?: "")
        } catch (e: Exception) { server }
    }

    /**
     * Pairs without a key are skipped, and a later duplicate key overwrites an earlier one; e.g.
     * "a=1&=x&b" yields only a=1. A value with a bad escape is kept raw.
     */
    private fun query(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) return emptyMap()
        val out = HashMap<String, String>()
        for (p in raw.split("&")) {
            val i = p.indexOf('=')
            if (i <= 0) continue
            val k = p.substring(0, i).trim().lowercase()
            val v = try { URLDecoder.decode(p.substring(i + 1), "UTF-8") } catch (e: Exception) { p.substring(i + 1) }
            out[k] = v
        }
        return out
    }
}
