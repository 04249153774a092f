/*
 * Turns an EPG JSON response into a list of EpgItem sorted by start, then picks the current and
 * upcoming entries from such a list. parse resolves each listing's start and end from numeric
 * timestamp fields or from formatted text through parseStamp. It runs the title and description
 * through decode, and nowNext scans the sorted output against the system clock.
 */
package com.eltetix.player.data

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * EPG parser:
 *   - decode(): tries base64 first, then falls back to the trimmed plain text
 *   - parse(body): reads the "epg_listings" array of a JSON object body
 */
object Epg {

    /** Base64-decodes the input; returns the trimmed input if that fails or yields blank text. */
    fun decode(s: String?): String {
        // Null, empty and whitespace-only input all give an empty string. Text that fails Base64
        // decoding, or decodes to blank, is returned trimmed instead.
        if (s.isNullOrBlank()) return ""
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return ""
        try {
            val out = Base64.decode(trimmed, Base64.DEFAULT)
            val asText = String(out, Charsets.UTF_8)
            if (asText.isNotBlank()) return asText
        } catch (_: Exception) { /* fall through to plain text */ }
        return trimmed
    }

    fun parse(body: String): List<EpgItem> {
        val out = mutableListOf<EpgItem>()
        try {
            val t = body.trim()
            // Anything not shaped like a JSON object, including an array body, yields an empty
            // list without throwing.
            if (!t.startsWith("{")) return out
            val root = JSONObject(t)
            val listings = root.optJSONArray("epg_listings") ?: return out
            for (i in 0 until listings.length()) {
                val o = listings.optJSONObject(i) ?: continue
                val startTs = o.optString("start_timestamp", "")
                val endTs = o.optString("stop_timestamp", "")
                // A numeric timestamp field (Unix seconds) wins; otherwise the text field is
                // parsed, and an unparseable or absent one becomes 0.
                val startMs = startTs.toLongOrNull()?.times(1000)
                    ?: parseStamp(o.optString("start",""))
                var endMs = endTs.toLongOrNull()?.times(1000)
                    ?: parseStamp(o.optString("end",""))
                // Missing or invalid end: assume a one-hour programme
                if (endMs <= startMs) endMs = startMs + 3600_000L
                val title = decode(o.optString("title", ""))
                val desc  = decode(o.optString("description", ""))
                out += EpgItem(
                    title = title.ifBlank { "بدون اسم" },
                    desc = desc,
                    startMs = startMs,
                    endMs = endMs
                )
            }
        } catch (_: Exception) {}
        // Any exception stops parsing but keeps the items already collected, which are still
        // sorted here.
        out.sortBy { it.startMs }
        return out
    }

    private fun parseStamp(s: String): Long {
        val t = s.trim()
        if (t.isEmpty()) return 0L
        // Formats tried in order, parsed as UTC
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        for (p in patterns) {
            try {
                val sdf = SimpleDateFormat(p, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // A pattern that does not match throws, and the catch moves on to the next
                // pattern.
                return sdf.parse(t)?.time ?: continue
            } catch (_: Exception) {}
        }
        return 0L
    }

    /** Returns (now, next) — null if not found. */
    fun nowNext(items: List<EpgItem>): Pair<EpgItem?, EpgItem?> {
        val now = System.currentTimeMillis()
        var cur: EpgItem? = null
        var nxt: EpgItem? = null
        for (i in items) {
            // The last item containing now wins as current. Next is the first item starting later,
            // so items must already be sorted by start, as parse returns them.
            if (i.isNow(now)) cur = i else if (i.startMs > now && nxt == null) nxt = i
        }
        return cur to nxt
    }
}
