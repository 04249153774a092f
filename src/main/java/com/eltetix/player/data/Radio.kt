/*
 * Fetches and caches three lists for the player: live Arabic radio stations from Radio Browser,
 * Quran surah names, and reciters with their recitation versions from the mp3quran API. Each
 * lookup tries the in-memory cache first, then, for surahs and reciters, a JSON file in the app
 * cache directory with an age limit, then the network. A non-empty result fills the memory cache
 * and, when a Context is given, the disk file. Network and parse errors are swallowed, so callers
 * get an empty list instead of an exception. Reciters always come back sorted by a normalized
 * Arabic key, and surahUrl builds a file address from a reciter's currently picked version.
 */
package com.eltetix.player.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.Collator
import java.util.Locale

// مصادر القرّاء والإذاعات:
//  • mp3quran.net/api/v3 — قائمة القراء + روابط سورهم الكاملة + أسماء السور.
//  • Radio Browser — محطات إذاعة عربية مباشرة (بثّ).
object Radio {

    var API = "https://www.mp3quran.net/api/v3"
    var STATIONS = "https://de1.api.radio-browser.info"

    // ترتيب عربي للأسماء: نُسقط التشكيل والتطويل وعلامات القرآن، ونوحّد أشكال
    // الألف والياء والتاء المربوطة، ونتجاهل "ال" في أول كل كلمة؛
    // ودقّة PRIMARY تقارن الحروف الأساسية فقط.
    private val arCollator = Collator.getInstance(Locale("ar", "EG")).apply {
        strength = Collator.PRIMARY
        // Full decomposition lets precomposed letters compare equal to their base-plus-mark forms
        // before the primary-strength comparison.
        decomposition = Collator.FULL_DECOMPOSITION
    }
    /**
     * Builds the key word by word and joins the words without spaces, so "عبد الباسط" becomes
     * "عبد" plus "باسط", that is "عبدباسط", and neither the article nor word breaks affect order.
     * The split also covers no-break spaces and direction marks inside names.
     */
    private fun Reciter.sortKey(): String = buildString {
        for (word in name.split(' ', '\u00A0', '\u200F', '\u200E')) {
            val w = StringBuilder(word.length)
            for (c in word) {
                when {
                    c in '\u064B'..'\u0652' -> {}            // التشكيل
                    c == '\u0640' -> {}                      // التطويل
                    c == '\u0670' -> {}                      // الألف الخنجرية
                    c in '\u06D6'..'\u06ED' -> {}            // علامات القرآن
                    c == 'أ' || c == 'إ' || c == 'آ' || c == 'ٱ' -> w.append('ا')
                    c == 'ة' -> w.append('ه')
                    c == 'ى' || c == 'ئ' -> w.append('ي')
                    c == 'ؤ' -> w.append('و')
                    else -> w.append(c)
                }
            }
            var s = w.toString()
            // The length check keeps a word that is only "ال" instead of emptying it, while a
            // longer word such as "الحسيني" becomes "حسيني".
            if (s.length > 2 && s.startsWith("ال")) s = s.substring(2)   // تجاهل الـ"ال"
            if (s.isNotEmpty()) append(s)
        }
    }
    /**
     * Keys are rebuilt on every comparison, so sorting n reciters normalizes names about n log n
     * times.
     */
    private val byArabicName = Comparator<Reciter> { a, b ->
        arCollator.compare(a.sortKey(), b.sortKey())
    }

    /**
     * picked indexes versions and is the only mutable field. It is not written to the disk cache,
     * so reciters loaded from disk start at 0, which is the version with the most surahs.
     */
    data class Reciter(
        val id: String,
        val name: String,
        val versions: List<Version>,
        var picked: Int = 0,
        val letter: String = "",   // الحرف الأول كما يرسله السيرفر
    ) {
        // حرف الدائرة: من السيرفر، وإلا أول حرف من الاسم
        val initial: String get() = letter.ifBlank { name.trim().take(1) }
        /**
         * An out-of-range picked falls back to the first version: with two versions and picked =
         * 5, version is versions[0]. server and surahIds follow this version and are empty when
         * there is none.
         */
        val version: Version? get() = versions.getOrNull(picked) ?: versions.firstOrNull()
        val server: String get() = version?.server ?: ""
        val surahIds: List<Int> get() = version?.surahIds ?: emptyList()
        val hasVersions: Boolean get() = versions.size > 1
    }
    data class Version(val id: String, val name: String, val server: String, val surahIds: List<Int>)
    data class Station(val id: String, val name: String, val url: String, val logo: String?, val tags: String?)

    // ---- المحطات (Radio Browser) ----

    @Volatile private var stationCache: List<Station>? = null

    // إذاعات مصرية وعربية الأكثر استماعاً
    fun stations(force: Boolean = false): List<Station> {
        // Without force, the first non-empty list is reused for the life of the process.
        if (!force) stationCache?.let { return it }
        // Keyed by stream URL, so a station found by both queries is kept once, in first-seen
        // order: Egyptian stations by click count, then other Arabic-language ones.
        val out = LinkedHashMap<String, Station>()
        val urls = listOf(
            "$STATIONS/json/stations/bycountrycodeexact/EG?limit=60&order=clickcount&reverse=true&hidebroken=true",
            "$STATIONS/json/stations/search?language=arabic&limit=60&order=clickcount&reverse=true&hidebroken=true",
        )
        for (u in urls) {
            try {
                // A failure on one query only skips that query, and the other can still fill the
                // list.
                val arr = JSONArray(Net.get(u, 20000).trim())
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("name", "").trim()
                    // Prefers the resolved stream address and falls back to the raw one.
                    val url = o.optString("url_resolved", "").trim()
                        .ifBlank { o.optString("url", "").trim() }
                    if (name.isEmpty() || url.isEmpty()) continue
                    if (!url.startsWith("http")) continue
                    // Drops stations whose last check failed. A missing field defaults to "1", so
                    // the station is kept.
                    if (o.optString("lastcheckok", "1") == "0") continue
                    if (url in out) continue
                    out[url] = Station(
                        id = o.optString("stationuuid", url),
                        name = name, url = url,
                        logo = o.optString("favicon", "").ifBlank { null },
                        tags = o.optString("tags", "").ifBlank { null },
                    )
                }
            } catch (_: Exception) {}
        }
        // An empty result is not cached, so the next call tries the network again.
        return out.values.toList().also { if (it.isNotEmpty()) stationCache = it }
    }

    // ---- سور القرآن ----

    @Volatile private var surahCache: List<Pair<Int, String>>? = null

    /**
     * There is no force flag here: once the names are in memory, they are not fetched again in
     * this process. Disk is checked only when a Context is given.
     */
    fun surahs(ctx: Context? = null): List<Pair<Int, String>> {
        surahCache?.let { return it }
        if (ctx != null) {
            diskSurahs(ctx)?.let { surahCache = it; return it }
        }
        val out = ArrayList<Pair<Int, String>>()
        try {
            val arr = JSONObject(Net.get("$API/suwar?language=ar", 20000).trim()).optJSONArray("suwar")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A missing id falls back to the position plus one, so a third entry without
                    // an id becomes surah 3.
                    out.add(o.optInt("id", i + 1) to o.optString("name", "").trim())
                }
            }
        } catch (_: Exception) {}
        if (out.isNotEmpty()) {
            surahCache = out
            if (ctx != null) saveDiskSurahs(ctx, out)
        }
        return out
    }

    private fun surahFile(ctx: Context) = File(ctx.cacheDir, "suwar.json")

    private fun diskSurahs(ctx: Context): List<Pair<Int, String>>? = try {
        val f = surahFile(ctx)
        // أسماء السور ثابتة: صلاحية 60 يوماً
        val ok = f.exists() && System.currentTimeMillis() - f.lastModified() <= 60L * 24 * 3600_000L
        if (ok) {
            val arr = JSONArray(f.readText())
            val l = ArrayList<Pair<Int, String>>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                l.add(o.optInt("id") to o.optString("name"))
            }
            // An empty file yields null, which sends the caller to the network.
            l.takeIf { it.isNotEmpty() }
        } else null
    } catch (_: Exception) { null }

    private fun saveDiskSurahs(ctx: Context, list: List<Pair<Int, String>>) {
        try {
            val arr = JSONArray()
            for ((id, name) in list) arr.put(JSONObject().put("id", id).put("name", name))
            surahFile(ctx).writeText(arr.toString())
        } catch (_: Exception) {}
    }

    // ---- القراء ----

    @Volatile private var reciterCache: List<Reciter>? = null

    /**
     * force skips both the memory and disk caches and goes straight to the network. Without force,
     * a fresh disk copy is sorted again before caching, and it is not rewritten, so its age keeps
     * counting from the last network save.
     */
    fun reciters(ctx: Context? = null, force: Boolean = false): List<Reciter> {
        if (!force) reciterCache?.let { return it }
        if (!force && ctx != null) {
            // نسخة القرص صالحة 7 أيام
            diskReciters(ctx)?.let { return it.sortedWith(byArabicName).also { r -> reciterCache = r } }
        }
        val out = ArrayList<Reciter>()
        try {
            val json = JSONObject(Net.get("$API/reciters?language=ar", 30000).trim())
            // A response without a reciters array returns an empty list without touching any
            // cache.
            val arr = json.optJSONArray("reciters") ?: return out
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                val rname = r.optString("name", "").trim()
                if (rname.isEmpty()) continue
                val moshaf = r.optJSONArray("moshaf") ?: continue
                val versions = ArrayList<Version>()
                for (j in 0 until moshaf.length()) {
                    val m = moshaf.optJSONObject(j) ?: continue
                    val server = m.optString("server", "").trim()
                    if (server.isEmpty()) continue
                    // surah_list is a comma-separated string. For "1, 2,x,2,115" this yields [1,
                    // 2], because non-numbers, ids outside 1..114 and duplicates are dropped.
                    val ids = m.optString("surah_list", "").split(",")
                        .mapNotNull { it.trim().toIntOrNull() }
                        .filter { it in 1..114 }.distinct()
                    if (ids.isEmpty()) continue
                    versions.add(
                        Version(
                            id = m.optString("id", "$j"),
                            name = m.optString("name", "").trim().ifBlank { "نسخة ${versions.size + 1}" },
                            server = server, surahIds = ids,
                        )
                    )
                }
                if (versions.isEmpty()) continue
                // النسخة الأوفر سوراً أولاً
                val sorted = versions.sortedByDescending { it.surahIds.size }
                out.add(Reciter(r.optString("id", ""), rname, sorted,
                    letter = r.optString("letter", "").trim()))
            }
        } catch (_: Exception) {}
        val result = out.filter { it.surahIds.isNotEmpty() }.sortedWith(byArabicName)
        if (result.isNotEmpty()) {
            reciterCache = result
            if (ctx != null) saveDiskReciters(ctx, result)
        }
        return result
    }

    private fun reciterFile(ctx: Context) = File(ctx.cacheDir, "reciters2.json")

    private fun diskReciters(ctx: Context): List<Reciter>? = try {
        val f = reciterFile(ctx)
        // Files older than seven days (604,800,000 ms) are ignored, and null sends the caller to
        // the network.
        if (!f.exists() || System.currentTimeMillis() - f.lastModified() > 7L * 24 * 3600_000L) null
        else {
            val arr = JSONArray(f.readText())
            val l = ArrayList<Reciter>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val vs = o.optJSONArray("versions") ?: continue
                val versions = ArrayList<Version>()
                for (j in 0 until vs.length()) {
                    val v = vs.optJSONObject(j) ?: continue
                    val ids = v.optJSONArray("ids") ?: continue
                    val surahIds = ArrayList<Int>()
                    for (k in 0 until ids.length()) surahIds.add(ids.optInt(k))
                    // Versions with no surah ids and reciters with no versions are skipped, as
                    // with network data, so every loaded reciter has a usable version.
                    if (surahIds.isEmpty()) continue
                    versions.add(Version(v.optString("id", "$j"), v.optString("name", ""),
                        v.optString("server", ""), surahIds))
                }
                if (versions.isEmpty()) continue
                l.add(Reciter(o.optString("id", ""), o.optString("name", ""),
                    versions, letter = o.optString("letter", "").trim()))
            }
            l.takeIf { it.isNotEmpty() }
        }
    } catch (_: Exception) { null }

    private fun saveDiskReciters(ctx: Context, list: List<Reciter>) {
        try {
            val arr = JSONArray()
            for (r in list) {
                val vs = JSONArray()
                for (v in r.versions) {
                    vs.put(
                        JSONObject().put("id", v.id).put("name", v.name).put("server", v.server)
                            .put("ids", JSONArray(v.surahIds))
                    )
                }
                arr.put(
                    JSONObject().put("id", r.id).put("name", r.name)
                        .put("letter", r.letter).put("versions", vs))
            }
            // Rewrites the whole file. A write failure is ignored, and the memory cache still
            // holds the result.
            reciterFile(ctx).writeText(arr.toString())
        } catch (_: Exception) {}
    }

    // رابط سورة بعينها من قارئ/نسخة
    fun surahUrl(reciter: Reciter, surahId: Int): String {
        // Uses the server of the reciter's currently picked version and adds a trailing slash if
        // it is missing.
        val base = if (reciter.server.endsWith("/")) reciter.server else reciter.server + "/"
        // Pads the surah number to three digits, so surah 7 on server "a/b" gives "a/b/007.mp3".
        return "$base${"%03d".format(Locale.US, surahId)}.mp3"
    }
}
