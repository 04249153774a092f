/*
 * Translates English text to Arabic over two HTTP endpoints, trying the second only when the first
 * throws or yields nothing, and memoises every result. The in-memory map is loaded lazily from a
 * JSON file in filesDir and rewritten in full after each new translation, with all map access
 * under one lock. The public entry points skip unsuitable text, serve cache hits and run requests
 * on a small pool, posting results to the main thread.
 */
package com.eltetix.player.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * English to Arabic translation.
 *
 * Strategy, in order:
 *  1. Google `translate.googleapis.com` gtx (en→ar).
 *  2. mymemory (en→ar) fallback.
 *
 * Every translation is memoised (in-memory + persisted to filesDir so repeat titles are
 * instant and offline). Batch helpers run on a small thread pool.
 */
object Translate {

    var GTX = "https://translate.googleapis.com"
    var MYMEMORY = "https://api.mymemory.translated.net"

    /**
     * With two threads, at most two translation jobs run at once and further calls queue.
     */
    private val exec: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    private val memory = HashMap<String, String>()
    @Volatile private var loaded = false
    private val lock = Any()

    /** True if the text already contains Arabic script (no point translating). */
    fun hasArabic(s: String): Boolean = s.any { it.code in 0x600..0x6FF }

    /**
     * Accepts text only if it is longer than one character, contains a letter and has nothing in
     * U+0600..U+06FF, so "A" and "42" are rejected.
     */
    private fun worth(value: String): Boolean =
        value.length > 1 && !hasArabic(value) && value.any { it.isLetter() }

    private fun file(ctx: Context) = File(ctx.filesDir, "translate.json")

    private fun load(ctx: Context) {
        // The volatile flag skips the lock once loaded, and the second check inside the lock stops
        // two threads from both parsing the file.
        if (loaded) return
        synchronized(lock) {
            if (loaded) return
            try {
                val f = file(ctx)
                if (f.exists()) {
                    val o = JSONObject(f.readText())
                    val it = o.keys()
                    while (it.hasNext()) {
                        val k = it.next(); memory[k] = o.optString(k)
                    }
                }
            } catch (_: Exception) {}
            // Set even when the file is missing or unparsable, so a bad file leaves an empty cache
            // that is never reread.
            loaded = true
        }
    }

    private fun save(ctx: Context) {
        try {
            val o = JSONObject()
            // The copy and the file write both hold the lock, so two pool threads can't write
            // over each other or leave an older copy last; any failure is dropped.
            synchronized(lock) { for ((k, v) in memory) o.put(k, v); file(ctx).writeText(o.toString()) }
        } catch (_: Exception) {}
    }

    /** Cached Arabic for [text], or null. Safe to call from any thread (fast). */
    fun cached(ctx: Context, text: String): String? {
        load(ctx)
        return synchronized(lock) { memory[text.trim()] }
    }

    private fun remember(ctx: Context, key: String, translated: String) {
        load(ctx)
        synchronized(lock) { memory[key] = translated }
        save(ctx)
    }

    /**
     * Translate [text] to Arabic and invoke [onDone] with the result. Text not worth
     * translating or already cached is delivered synchronously; otherwise the request runs
     * in the background and [onDone] is posted to the main thread only on success.
     */
    fun auto(ctx: Context, text: String?, onDone: (String) -> Unit) {
        val src = text?.trim().orEmpty()
        if (src.isEmpty()) return
        // Text not worth translating is returned as the untrimmed original, synchronously on the
        // caller's thread.
        if (!worth(src)) { onDone(text ?: ""); return }
        cached(ctx, src)?.let { onDone(it); return }
        val app = ctx.applicationContext
        exec.execute {
            val out = request(src)
            // A failed or blank request never calls onDone.
            if (!out.isNullOrBlank()) {
                remember(app, src, out)
                main.post { onDone(out) }
            }
        }
    }

    /**
     * Translate several short labels (e.g. country/category pieces) in one shot and join
     * them, used for filter labels. Each piece is individually cached + translated.
     */
    fun autoParts(ctx: Context, parts: List<String>, onDone: (String) -> Unit) {
        if (parts.isEmpty()) return
        val app = ctx.applicationContext
        exec.execute {
            val out = ArrayList<String>()
            for (p in parts) {
                val s = p.trim()
                if (s.isEmpty()) continue
                // Every non-blank part contributes exactly one entry, either its translation or
                // its trimmed original, so ["Sports", " ", "x"] joins as the translation of
                // Sports, then " · x".
                if (!worth(s)) { out.add(s); continue }
                cached(app, s)?.let { out.add(it); continue }
                val t = request(s)
                if (!t.isNullOrBlank()) { remember(app, s, t); out.add(t) } else out.add(s)
            }
            val joined = out.joinToString(" · ")
            main.post { onDone(joined) }
        }
    }

    /**
     * Batch-translate a list of titles in the background. Calls [onDone] on the main thread
     * with original→translated pairs for the titles that could be translated.
     */
    fun titles(ctx: Context, list: List<String>, onDone: (Map<String, String>) -> Unit) {
        val app = ctx.applicationContext
        exec.execute {
            val result = HashMap<String, String>()
            for (t in list) {
                val s = t.trim()
                if (!worth(s)) continue
                // Results are keyed by the untrimmed original so callers can look up the exact
                // strings they passed; titles that cannot be translated are absent.
                cached(app, s)?.let { result[t] = it; continue }
                val out = request(s)
                if (!out.isNullOrBlank()) { remember(app, s, out); result[t] = out }
            }
            // Posted even when the map is empty.
            main.post { onDone(result) }
        }
    }

    /** → translated String or null. Tries Google gtx, then mymemory. */
    private fun request(text: String): String? {
        try {
            val q = URLEncoder.encode(text, "UTF-8")
            val body = Net.get(
                "$GTX/translate_a/single?client=gtx&sl=en&tl=ar&dt=t&q=$q",
                12000
            ).trim()
            // The first endpoint returns nested arrays; element 0 holds segments whose first item
            // is a translated chunk, and the chunks are concatenated in order.
            val root = JSONArray(body)
            val arr = root.optJSONArray(0)
            if (arr != null) {
                val sb = StringBuilder()
                for (i in 0 until arr.length()) {
                    val pair = arr.optJSONArray(i)
                    if (pair != null) sb.append(pair.optString(0))
                }
                val out = sb.toString().trim()
                if (out.isNotEmpty()) return out
            }
        } catch (_: Exception) {}
        try {
            // The fallback receives at most the first 450 characters.
            val q = URLEncoder.encode(text.take(450), "UTF-8")
            val o = JSONObject(
                Net.get("$MYMEMORY/get?q=$q&langpair=en|ar", 12000).trim()
            )
            val out = o.optJSONObject("responseData")?.optString("translatedText").orEmpty().trim()
            if (out.isNotEmpty()) return out
        } catch (_: Exception) {}
        return null
    }
}
