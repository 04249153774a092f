/*
 * Streams an M3U playlist line by line into Media entries. Each #EXTINF line becomes a Pending
 * holding the name, logo and group. The next non-comment line that passes looksLikeUrl consumes
 * that Pending, takes its kind from classify and its extension from extOf, and becomes one Media.
 * Because Pending carries state between lines, a URL with no preceding #EXTINF is skipped. A
 * second URL after the same #EXTINF is skipped as well.
 */
package com.eltetix.player.data

import java.io.BufferedReader
import java.io.IOException

/**
 * محلّل M3U يدفق السطور دون حمل الملف كاملاً في الذاكرة.
 */
object M3u {

    private val ATTR = Regex("")
    private val PREFIX_PIPE = Regex("")
    private val PREFIX_SEP = Regex("")
    private val SERIES_PAT = Regex("")

    /**
     * Metadata of the latest #EXTINF, waiting for its URL line.
     */
    class Pending(val name: String, val logo: String?, val group: String)

    /** يُحلّل تدفقاً نصياً. يُمرّر أي سطر لا يخدم الغرض. */
    @Throws(IOException::class)
    fun parse(reader: BufferedReader, onProgress: ((Int) -> Unit)? = null): List<Media> {
        val out = ArrayList<Media>(8192)
        var pending: Pending? = null
        var count = 0

        while (true) {
            // readLine returning null marks the end of the stream and ends the loop.
            val raw = reader.readLine() ?: break
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // A new #EXTINF replaces any pending one that never got a URL, so that earlier
                // entry is dropped.
                pending = parseExtinf(line)
                continue
            }
            if (line.startsWith("#")) continue
            val p = pending ?: continue
            if (!looksLikeUrl(line)) continue
            val cat = classify(p, line)
            // Ids are 1-based counts of accepted entries, unique only within one parse call.
            count++
            out.add(
                Media(
                    id = "$count",
                    name = p.name,
                    logo = p.logo,
                    catId = p.group,
                    kind = cat,
                    url = line,
                    ext = extOf(line)
                )
            )
            // The callback fires at 25000, 50000 and so on; a final remainder below the next
            // multiple is not reported.
            if (onProgress != null && count % 25000 == 0) onProgress(count)
            // Clearing the Pending makes each #EXTINF yield at most one Media.
            pending = null
        }
        return out
    }

    private fun looksLikeUrl(s: String): Boolean {
        val lo = s.lowercase()
        return lo.startsWith("http://") || lo.startsWith("https://") ||
                lo.startsWith("") || lo.startsWith("") ||
                lo.startsWith("udp://") || lo.startsWith("") ||
                lo.startsWith("mms://") || lo.startsWith("plugin://") ||
                (!s.contains(' ') && lo.contains('.') && s.length > 4)
    }

    /**
     * The name is the text after the first comma, e.g. "#EXTINF:-1,BBC" gives "BBC". When that is
     * empty, the name falls back to an attribute value and then to a fixed placeholder. The group
     * falls back to deriveGroup when group-title is missing or empty.
     */
    private fun parseExtinf(line: String): Pending {
        var attrs = mutableMapOf<String, String>()
        var logo: String? = null
        for (m in ATTR.findAll(line)) {
            val key = m.groupValues[1].lowercase()
            val value = m.groupValues[2].trim()
            attrs[key] = value
            // يُعتمد آخر شعار غير فارغ
            if (key == "" && value.isNotEmpty()) logo = value
        }
        val idx = line.indexOf(',')
        var name = if (idx >= 0) line.substring(idx + 1).trim() else ""
        if (name.isEmpty()) name = attrs[""].orEmpty()
        if (name.isEmpty()) name = "بدون اسم"
        var group = attrs["group-title"].orEmpty()
        if (group.isEmpty()) group = deriveGroup(name)
        return Pending(name, logo, group)
    }

    /**
     * The first pattern's captured prefix is accepted unless it starts with a digit. The second
     * pattern's prefix also needs at most 14 characters and at most two spaces. An accepted prefix
     * is returned uppercased, and "" is returned when neither pattern accepts.
     */
    private fun deriveGroup(name: String): String {
        PREFIX_PIPE.find(name)?.let {
            val cand = it.groupValues[1].trim()
            if (cand.isNotEmpty() && !cand[0].isDigit()) return cand.uppercase()
        }
        PREFIX_SEP.find(name)?.let {
            val cand = it.groupValues[1].trim()
            if (cand.isNotEmpty() && cand.length <= 14 && cand.count { c -> c == ' ' } <= 2 && !cand[0].isDigit()) {
                return cand.uppercase()
            }
        }
        return ""
    }

    fun extOf(url: String): String? {
        val path = url.substringBefore('?')
        val slash = path.lastIndexOf('/')
        val dot = path.lastIndexOf('.')
        val ext = if (dot > slash) path.substring(dot + 1).lowercase() else null
        if (ext.isNullOrEmpty() || ext.length > 5 || !ext.all { it.isLetterOrDigit() }) return null
        return ext
    }

    /**
     * Checks run in a fixed order: group keywords (series before movie), then the name, then the
     * file extension, then /movie/ or /series/ in the lowercased URL. Anything else is live.
     */
    private fun classify(p: Pending, url: String): String {
        val g = p.group.lowercase()
        val n = p.name.lowercase()
        val u = url.lowercase()
        val ext = extOf(url).orEmpty()

        val seriesG = listOf("", "", "", "", "").any { it in g }
        val movieG = listOf("", "", "", "", "", "", "", "").any { it in g }
        if (seriesG) return "series"
        if (movieG) return "movie"
        if (SERIES_PAT.containsMatchIn(n) || "" in n) return "series"

        val videoExt = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "")
        if (ext in videoExt) return "movie"
        if ("/movie/" in u) return "movie"
        if ("/series/" in u) return "series"
        return "live"
    }
}
