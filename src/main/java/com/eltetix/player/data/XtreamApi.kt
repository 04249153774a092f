/*
 * Talks to an Xtream-style player_api.php endpoint for one account. It checks the login, fetches
 * category and stream or series listings, and builds candidate playback URLs. Every API request
 * goes through apiUrl, which joins the normalized base to the URL-encoded credentials. Responses
 * pass through forgiving helpers (field, jsonArray) that turn missing or null keys into empty
 * strings and skip malformed entries. The kind string "live" or "movie" picks the action and
 * parser branch, and any other value is treated as series. userInfo is filled only by a successful
 * checkLogin.
 */
package com.eltetix.player.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class XtreamApi(val acc: Account) {

    /**
     * Computed during construction, so a blank server makes the constructor itself throw
     * LoginException; reassigning it changes every later request and URL.
     */
    var base = normalize(acc.server)

    private fun normalize(s: String): String {
        var v = s.trim().trimEnd('/')
        if (v.isEmpty()) throw LoginException("اكتب عنوان السيرفر")
        if (!v.startsWith("http://", true) && !v.startsWith("https://", true)) v = "http://$v"
        return v
    }

    /**
     * Form encoding turns spaces into "+"; the result is used both in query strings and in URL
     * path segments.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * params is appended verbatim, so callers must encode any values themselves, as the
     * category_id and series_id requests do with enc.
     */
    private fun apiUrl(params: String) =
        "$base/player_api.php?username=${enc(acc.username)}&password=${enc(acc.password)}" +
            if (params.isNotEmpty()) "&$params" else ""

    // ---------- Login ----------
    @Volatile var userInfo: UserInfo? = null

    /** يرجّع اسم المستخدم لو الحساب صحي. يرمي LoginException لو مش صحي. */
    fun checkLogin(): String {
        val body = Net.get(apiUrl(""), 20000)
        return parseLogin(body)
    }

    private fun parseLogin(body: String): String {
        val t = body.trim()
        if (t.isEmpty()) throw LoginException("السيرفر رجّع رد فاضي. اتأكد من عنوان السيرفر")
        // Any parse failure is rewrapped, so callers only ever see LoginException from this
        // method.
        val root = try {
            JSONObject(t)
        } catch (e: Exception) {
            throw LoginException("الرد مش رد اكستريم. اتأكد إن عنوان السيرفر صح")
        }
        val user = root.optJSONObject("user_info")
            ?: throw LoginException("الرد مش رد اكستريم. اتأكد إن عنوان السيرفر صح")
        // auth must be 1; a missing key defaults to 0 and fails, and org.json's optInt also
        // accepts the string "1".
        if (user.optInt("auth", 0) != 1) throw LoginException("اسم المستخدم أو كلمة المرور غلط")
        val status = user.field("status")
        // A missing or empty status passes; only a non-empty value other than Active (any case) is
        // rejected.
        if (status.isNotEmpty() && !status.equals("Active", true))
            throw LoginException("الاشتراك مش مفعّل (حالة الحساب: $status)")
        // Set only after every check passes; the field is @Volatile so other threads see the new
        // value.
        userInfo = UserInfo.parse(user)
        val name = user.field("username")
        return if (name.isBlank()) acc.username else name
    }

    // ---------- Generic fetch ----------
    private fun JSONObject.field(key: String): String {
        // The isNull check is needed because org.json's optString returns the text "null" for JSON
        // null values.
        if (!has(key) || isNull(key)) return ""
        return optString(key, "").trim()
    }

    private fun jsonArray(body: String): JSONArray {
        val t = body.trim()
        // Accepts a bare array, or an object whose first array-valued entry (in key-iteration
        // order) is used; anything else becomes an empty array, though malformed JSON still
        // throws.
        if (t.startsWith("[")) return JSONArray(t)
        if (t.startsWith("{")) {
            val o = JSONObject(t)
            val keys = o.keys()
            while (keys.hasNext()) {
                val v = o.opt(keys.next())
                if (v is JSONArray) return v
            }
        }
        return JSONArray()
    }

    fun categories(kind: String): List<Category> {
        val action = when (kind) {
            "live" -> "get_live_categories"
            "movie" -> "get_vod_categories"
            else -> "get_series_categories"
        }
        val arr = jsonArray(Net.get(apiUrl("action=$action"), 30000))
        val out = ArrayList<Category>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.field("category_id")
            // A blank name falls back to the id; entries without an id are dropped.
            val name = o.field("category_name").ifBlank { id }
            if (id.isNotEmpty()) out.add(Category(id, name))
        }
        return out
    }

    fun allStreams(kind: String): List<Media> {
        val action = when (kind) {
            "live" -> "get_live_streams"
            "movie" -> "get_vod_streams"
            else -> "get_series"
        }
        val first = parseStreams(kind, jsonArray(Net.get(apiUrl("action=$action"), 60000)))
        // An empty first response, whether from no data or an unrecognised shape, triggers a
        // slower per-category crawl.
        if (first.isNotEmpty()) return first
        // لو الطلب الواحد رجّع فاضي -> اسحب حسب كل قسم
        val cats = try { categories(kind) } catch (_: Exception) { emptyList() }
        val out = ArrayList<Media>()
        for (c in cats) {
            try {
                // One request per category. A failing category is skipped, so the result may be
                // partial, and a stream listed under several categories appears several times.
                out.addAll(parseStreams(kind, jsonArray(Net.get(apiUrl("action=$action&category_id=${enc(c.id)}"), 60000))))
            } catch (_: Exception) {
                // تجاهل قسم واحد فشل
            }
        }
        return out
    }

    private fun parseStreams(kind: String, arr: JSONArray): List<Media> {
        val out = ArrayList<Media>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            when (kind) {
                "live" -> {
                    // Entries without an id are skipped; a blank name becomes a label followed by
                    // the id.
                    val id = o.field("stream_id"); if (id.isEmpty()) continue
                    out.add(Media(id, o.field("name").ifBlank { "قناة $id" }, o.field("stream_icon").ifBlank { null },
                        o.field("category_id"), "live",
                        tvArchive = o.optInt("tv_archive", 0),
                        tvArchiveDuration = o.optInt("tv_archive_duration", 0),
                        epgId = o.field("epg_channel_id").ifBlank { null }))
                }
                "movie" -> {
                    val id = o.field("stream_id"); if (id.isEmpty()) continue
                    out.add(Media(id, o.field("name").ifBlank { "فيلم $id" }, o.field("stream_icon").ifBlank { null },
                        o.field("category_id"), "movie",
                        ext = o.field("container_extension").ifBlank { "mp4" },
                        rating = o.field("rating").ifBlank { null },
                        plot = o.field("plot").ifBlank { null },
                        year = o.field("year").ifBlank { o.field("releaseDate").ifBlank { null } }))
                }
                else -> {
                    val sid = o.field("series_id"); if (sid.isEmpty()) continue
                    out.add(Media(sid, o.field("name").ifBlank { "مسلسل $sid" },
                        o.field("cover").ifBlank { o.field("stream_icon").ifBlank { null } },
                        o.field("category_id"), "series",
                        rating = o.field("rating").ifBlank { null },
                        plot = o.field("plot").ifBlank { null },
                        year = o.field("releaseDate").ifBlank { null }))
                }
            }
        }
        return out
    }

    fun seriesInfo(seriesId: String): List<Season> {
        val body = Net.get(apiUrl("action=get_series_info&series_id=${enc(seriesId)}"), 40000)
        // Not wrapped in try, so a non-object body throws org.json's JSONException to the caller.
        val root = JSONObject(body)
        val map = LinkedHashMap<Int, Season>()

        // قائمة المواسم
        root.optJSONArray("seasons")?.let { seas ->
            for (i in 0 until seas.length()) {
                val s = seas.optJSONObject(i) ?: continue
                // A missing season_number falls back to position + 1.
                val num = s.optInt("season_number", i + 1)
                map[num] = Season(num)
            }
        }
        // كل الحلقات مجمّعة بالموسم
        root.optJSONObject("episodes")?.let { eps ->
            for (key in eps.keys()) {
                // Episodes are keyed by the season number as a string; non-numeric keys are
                // skipped, and getOrPut creates seasons absent from the seasons list.
                val sNum = key.toIntOrNull() ?: continue
                val arr = eps.optJSONArray(key) ?: continue
                val season = map.getOrPut(sNum) { Season(sNum) }
                for (j in 0 until arr.length()) {
                    val e = arr.optJSONObject(j) ?: continue
                    val info = e.optJSONObject("info")
                    val epNum = e.optInt("episode_num", j + 1)
                    season.episodes.add(Episode(
                        id = e.field("id"),
                        title = e.field("title").ifBlank { "حلقة $epNum" },
                        season = sNum,
                        num = epNum,
                        logo = info?.field("movie_image")?.ifBlank { null },
                        ext = e.field("container_extension").ifBlank { "mkv" },
                        plot = info?.field("plot")?.ifBlank { null },
                        rating = info?.field("rating")?.ifBlank { null }
                    ))
                }
            }
        }
        // Seasons without episodes are dropped, and the rest are sorted by number. For example,
        // seasons [1, 2, 3] with episodes only under "3" and "1" return seasons 1 and 3.
        return map.values.filter { it.episodes.isNotEmpty() }.sortedBy { it.number }
    }

    // ---------- Stream URLs (بكل الأشكال الشائعة) ----------
    fun liveUrls(id: String, ext: String?): List<String> {
        // Builds an ordered list of candidate URLs: the requested extension, then .ts, then the
        // short forms. With ext "ts", distinct leaves three entries.
        val e = ext.takeUnless { it.isNullOrBlank() } ?: "m3u8"
        val u = enc(acc.username); val p = enc(acc.password)
        val list = ArrayList<String>(4)
        list.add("$base/live/$u/$p/$id.$e")
        if (e != "ts") list.add("$base/live/$u/$p/$id.ts")
        list.add("$base/$u/$p/$id")
        list.add("$base/$u/$p/$id.ts")
        return list.distinct()
    }

    fun vodUrls(id: String, ext: String?): List<String> {
        // Same pattern as liveUrls, defaulting to mp4 and offering the /movie/ path before the
        // short form.
        val e = ext.takeUnless { it.isNullOrBlank() } ?: "mp4"
        val u = enc(acc.username); val p = enc(acc.password)
        return listOf("$base/movie/$u/$p/$id.$e", "$base/$u/$p/$id.$e").distinct()
    }

    fun episodeUrls(id: String, ext: String?): List<String> {
        // Same pattern as vodUrls, defaulting to mkv under the /series/ path.
        val e = ext.takeUnless { it.isNullOrBlank() } ?: "mkv"
        val u = enc(acc.username); val p = enc(acc.password)
        return listOf("$base/series/$u/$p/$id.$e", "$base/$u/$p/$id.$e").distinct()
    }
}
