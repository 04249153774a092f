/*
 * Builds Xtream player_api.php query URLs from an XtreamApi's base and credentials, fetches short
 * or full EPG listings and movie or series details, and turns the JSON into EpgItem, VodInfo and
 * Season values. Every fetching method catches any exception and returns an empty list or an empty
 * VodInfo instead, so callers never see a network or parse failure. parseInfo is shared by the
 * movie and series paths and accepts several alternative key names for each field. timeshiftUrls
 * makes no request; it only formats candidate catch-up URLs for the caller to use.
 */
package com.eltetix.player.data

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/** استعلامات Xtream إضافية: EPG لقناة، تفاصيل فيلم/مسلسل، وروابط التسجيل. كلها best-effort. */
object XtreamExtras {

    /**
     * Percent-encodes a value as UTF-8 form data, so a space becomes + and & becomes %26.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Credentials are always encoded here, but params is appended verbatim, so callers must encode
     * any values they place in it.
     */
    private fun url(a: XtreamApi, params: String): String {
        val sb = StringBuilder(a.base).append("/player_api.php?username=")
            .append(enc(a.acc.username)).append("&password=").append(enc(a.acc.password))
        // An empty params gives a bare login URL with no trailing separator.
        if (params.isNotEmpty()) sb.append("&").append(params)
        return sb.toString()
    }

    /** آخر/الحالي + القادم لقناة معيّنة. */
    fun shortEpg(a: XtreamApi, streamId: String, limit: Int = 4): List<EpgItem> = try {
        // limit is an Int, so it is inserted without encoding while streamId is encoded.
        Epg.parse(Net.get(url(a, "action=get_short_epg&stream_id=${enc(streamId)}&limit=$limit"), 15000))
    } catch (e: Exception) { emptyList() }

    /** برنامج القناة كاملاً (get_simple_data_table). */
    fun fullEpg(a: XtreamApi, streamId: String): List<EpgItem> = try {
        // Passes 25000 to Net.get, against 15000 for the short listing.
        Epg.parse(Net.get(url(a, "action=get_simple_data_table&stream_id=${enc(streamId)}"), 25000))
    } catch (e: Exception) { emptyList() }

    /** تفاصيل فيلم (get_vod_info). */
    fun vodInfo(a: XtreamApi, vodId: String): VodInfo = try {
        // Surrounding whitespace is trimmed before parsing. A missing info object becomes an empty
        // JSONObject, so parseInfo returns a VodInfo with null fields and empty lists.
        val r = JSONObject(Net.get(url(a, "action=get_vod_info&vod_id=${enc(vodId)}"), 25000).trim())
        parseInfo(r.optJSONObject("info") ?: JSONObject())
    } catch (e: Exception) { VodInfo() }

    /** تفاصيل مسلسل + حلقاته (get_series_info). */
    fun seriesInfoFull(a: XtreamApi, seriesId: String): Pair<VodInfo, List<Season>> = try {
        val r = JSONObject(Net.get(url(a, "action=get_series_info&series_id=${enc(seriesId)}"), 30000).trim())
        val info = r.optJSONObject("info") ?: JSONObject()
        // Keyed by the parsed season number, so the keys "1" and "01" land in the same Season and
        // their episodes are merged in key order.
        val seasons = linkedMapOf<Int, Season>()
        r.optJSONObject("episodes")?.let { eps ->
            for (k in eps.keys()) {
                // Non-numeric season keys, and keys whose value is not an array, are skipped.
                val sn = k.toIntOrNull() ?: continue
                val arr = eps.optJSONArray(k) ?: continue
                val season = seasons.getOrPut(sn) { Season(sn) }
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    val ei = e.optJSONObject("info")
                    // Without episode_num, the position counts from one: the third entry becomes
                    // episode 3 and, if it has no title, gets the default title with that number.
                    val num = e.optInt("episode_num", i + 1)
                    season.episodes.add(
                        Episode(
                            id = firstString(e, "id") ?: "",
                            title = firstString(e, "title") ?: "حلقة $num",
                            season = sn, num = num,
                            logo = ei?.let { firstString(it, "movie_image") },
                            ext = firstString(e, "container_extension") ?: "mkv",
                            plot = ei?.let { firstString(it, "plot") },
                            rating = ei?.let { firstString(it, "rating") },
                            duration = ei?.let { firstString(it, "duration") },
                        )
                    )
                }
            }
        }
        // Seasons left with no episodes are dropped and the rest are ordered by number, so the
        // keys 3 and 1 give seasons 1 then 3.
        parseInfo(info) to seasons.values.filter { it.episodes.isNotEmpty() }.sortedBy { it.number }
    } catch (e: Exception) { VodInfo() to emptyList() }

    /**
     * Returns the value of the first key that is present, non-null and non-blank after trimming,
     * so the later keys act as fallbacks.
     */
    private fun firstString(o: JSONObject, vararg keys: String): String? {
        for (k in keys) {
            if (o.has(k) && !o.isNull(k)) {
                val v = o.optString(k, "").trim()
                // Also rejects the literal text null when it arrives as a string.
                if (v.isNotEmpty() && v != "null") return v
            }
        }
        return null
    }

    private fun parseInfo(info: JSONObject): VodInfo {
        // A non-empty backdrop_path array wins with its first element. An empty array or a blank
        // first entry falls through to the single-string keys.
        val bd = info.optJSONArray("backdrop_path")?.let { if (it.length() > 0) it.optString(0, "").ifBlank { null } else null }
            ?: firstString(info, "backdrop", "cover_big", "movie_image")
        val cast = mutableListOf<CastMember>()
        // cast may be an array of objects with name or actor and an optional image, an array of
        // plain names, or one delimited string. Any other type leaves the list empty.
        when (val cv = info.opt("cast")) {
            is JSONArray -> for (i in 0 until cv.length()) {
                val o = cv.opt(i)
                if (o is JSONObject) {
                    val n = firstString(o, "name", "actor") ?: continue
                    cast.add(CastMember(n, firstString(o, "image", "profile_path", "photo")))
                } else if (o is String && o.isNotBlank()) cast.add(CastMember(o.trim(), null))
            }
            is String -> cv.split(",", "/", "،").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { cast.add(CastMember(it, null)) }
            else -> {}
        }
        // Genre text is split on comma, slash or Arabic comma, so "Drama / Action" gives two
        // genres.
        val genres = firstString(info, "genre")?.split(",", "/", "،")
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        return VodInfo(
            plot = firstString(info, "plot", "description", "overview"),
            cast = cast,
            director = firstString(info, "director"),
            genres = genres,
            releaseDate = firstString(info, "releasedate", "release_date", "releaseDate"),
            duration = firstString(info, "duration", "episode_run_time"),
            rating = firstString(info, "rating"),
            cover = firstString(info, "movie_image", "cover_big", "cover"),
            backdrop = bd,
            trailer = firstString(info, "youtube_trailer", "trailer"),
            country = firstString(info, "country"),
            age = firstString(info, "age"),
            tmdbId = firstString(info, "tmdb_id"),
        )
    }

    // ======================================================================
    //   التسجيل / التشغيل بالإزاحة الزمنية (Catch-up / timeshift) — للقنوات الحية
    // ======================================================================
    /**
     * يبني قائمة روابط تشغيل محتمَلة لبرنامج سابق من قناة حية.
     * [startMs]=بداية البرنامج بالميلي ثانية، [durationMin]=مدته بالدقائق (أقلها دقيقة واحدة).
     */
    fun timeshiftUrls(a: XtreamApi, streamId: String, startMs: Long, durationMin: Int): List<String> {
        // Formats the start in UTC with the US locale, so the dash-separated date and time do not
        // depend on the device's zone or digit settings.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val start = fmt.format(Date(startMs))
        val u = enc(a.acc.username); val p = enc(a.acc.password); val sid = enc(streamId)
        // A zero or negative duration becomes 1, so no URL carries a length below one minute.
        val dur = durationMin.coerceAtLeast(1)
        // Holds the same start, duration and stream in two query-string forms and two path forms,
        // each with and without a ts output hint. The path forms also carry the encoded
        // credentials.
        return listOf(
            "${a.base}/streaming/timeshift.php?username=$u&password=$p&stream=$sid&start=$start&duration=$dur",
            "${a.base}/timeshift/$u/$p/$dur/$start/$sid",
            "${a.base}/timeshift/$u/$p/$dur/$start/$sid.ts",
            "${a.base}/streaming/timeshift.php?username=$u&password=$p&stream=$sid&start=$start&duration=$dur&output=ts",
        )
    }
}
