/*
 * Persists the player's local state in one private SharedPreferences file: saved accounts and the
 * last-used one, a last position per account, favourite media and favourite categories, resume
 * positions, locked categories with a PIN, Quran reciter choices and the catalogue sync interval.
 * Lists are stored as JSON array strings. Every mutator reads the whole list, edits it in memory
 * and writes it back with apply(), so writes are asynchronous and the last apply wins. Accounts
 * and positions are matched through key(), and media by kind plus id. saveLastPos needs a last
 * account, which saveAccount sets.
 */
package com.eltetix.player.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** التفضيلات + الحساب الأخير + المشاهدة المتواصلة. */
object Store {
    private const val PREFS = "eltetix_player"
    private const val K_ACCOUNTS = "accounts"      // JSONArray of saved accounts
    private const val K_LAST = "last_account"      // JSON of last used account
    private const val K_FAVS = "favourites"
    private const val K_CONTINUE = "continue"
    private const val K_LOCKED = "locked_pkgs"     // مكتبات محمية بـ PIN
    private const val K_PIN = "lock_pin"

    private fun sp(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---------- حسابات محفوظة ----------
    fun accounts(c: Context): MutableList<Account> {
        val out = mutableListOf<Account>()
        // A missing value yields an empty list. A parse error is swallowed by the catch, so
        // callers get whatever entries were added before the error, possibly none.
        val raw = Prefs.str(sp(c), K_ACCOUNTS, null) ?: return out
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped by optJSONObject instead of failing the
                // whole read.
                arr.optJSONObject(i)?.let { out += Account.fromJson(it) }
            }
        } catch (_: Exception) {}
        return out
    }

    fun saveAccount(c: Context, a: Account) {
        // A blank label is filled from displayName() first, so both the list entry and the
        // last-account copy carry a label.
        val a2 = if (a.label.isBlank()) a.copy(label = a.displayName()) else a
        val list = accounts(c)
        val key = key(a2)
        // Removing every entry with the same key before inserting at index 0 deduplicates the list
        // and moves this account to the front, keeping it most-recent-first. For example,
        // re-saving an Xtream account whose server differs only by a trailing slash replaces the
        // old entry.
        list.removeAll { key(it) == key }
        list.add(0, a2)
        val arr = JSONArray()
        // Only the first 200 are written, so the oldest accounts drop off; the same edit also
        // records this account as the last one.
        list.take(200).forEach { arr.put(it.toJson()) }   // سقف للحسابات المحفوظة
        sp(c).edit()
            .putString(K_ACCOUNTS, arr.toString())
            .putString(K_LAST, a2.toJson().toString())
            .apply()
    }

    /** إعادة تسمية حساب محفوظ بلا مسحه. */
    fun renameAccount(c: Context, a: Account, label: String) {
        val list = accounts(c)
        val idx = list.indexOfFirst { key(it) == key(a) }
        if (idx < 0) return
        list[idx] = list[idx].copy(label = label.trim())
        val arr = JSONArray()
        list.take(200).forEach { arr.put(it.toJson()) }
        val ed = sp(c).edit().putString(K_ACCOUNTS, arr.toString())
        // The last account is a separate JSON copy, so it is rewritten here when it is the renamed
        // account; otherwise lastAccount would keep the old label.
        lastAccount(c)?.let { last -> if (key(last) == key(a)) ed.putString(K_LAST, list[idx].toJson().toString()) }
        ed.apply()
    }

    /** آخر مكان غادره المستخدم (تبويب/قائمة/عنصر) للحساب الأخير. */
    fun saveLastPos(c: Context, kind: String, catId: String, itemId: String) {
        // Without a last account there is nothing to key the position by, so the call does
        // nothing.
        val a = lastAccount(c) ?: return
        val j = JSONObject().apply {
            put("kind", kind); put("catId", catId); put("itemId", itemId)
        }
        // One entry is kept per account under pos| plus its key, and each call overwrites it.
        sp(c).edit().putString("pos|${key(a)}", j.toString()).apply()
    }

    /** المكتبات المفضّلة لكل نوع. */
    fun favCategories(c: Context, kind: String): Set<String> =
        sp(c).getStringSet("favcat|$kind", emptySet()) ?: emptySet()

    /** يُبدّل تفضيل المكتبة ويُرجع الحالة الجديدة. */
    fun toggleFavCategory(c: Context, kind: String, catId: String): Boolean {
        // Blank ids are never stored and report not-favourite.
        if (catId.isBlank()) return false
        val s = favCategories(c, kind).toMutableSet()
        // it is the old membership, so the returned new state is its negation.
        val now = s.contains(catId).let { if (it) s.remove(catId) else s.add(catId); !it }
        sp(c).edit().putStringSet("favcat|$kind", s).apply()
        return now
    }

    fun clearLastPos(c: Context, a: Account) {
        sp(c).edit().remove("pos|${key(a)}").apply()
    }

    /** مكان آخر جلسة لحساب معيّن. */
    data class Pos(val kind: String, val catId: String, val itemId: String)
    fun lastPos(c: Context, a: Account): Pos? {
        /**
         * Missing fields fall back to kind live and empty ids, and unparsable JSON gives null, the
         * same as having no saved position.
         */
        val raw = Prefs.str(sp(c), "pos|${key(a)}", null) ?: return null
        return try {
            val j = JSONObject(raw)
            Pos(j.optString("kind", "live"), j.optString("catId", ""), j.optString("itemId", ""))
        } catch (_: Exception) { null }
    }

    fun removeAccount(c: Context, a: Account) {
        val list = accounts(c); list.removeAll { key(it) == key(a) }
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        val ed = sp(c).edit().putString(K_ACCOUNTS, arr.toString())
        lastAccount(c)?.let { last -> if (key(last) == key(a)) ed.remove(K_LAST) }
        ed.apply()
    }

    fun lastAccount(c: Context): Account? {
        val raw = Prefs.str(sp(c), K_LAST, null) ?: return null
        return try { Account.fromJson(JSONObject(raw)) } catch (_: Exception) { null }
    }

    /**
     * Identity used for dedup, rename and positions. M3U accounts match by trimmed playlist URL.
     * Xtream accounts match by trimmed server without trailing slashes plus username, so one
     * server written with or without a slash matches, while different users on it stay distinct.
     */
    fun key(a: Account): String =
        if (a.mode == "M3U") "M3U|${a.m3uUrl.trim()}"
        else "XTREAM|${a.server.trim().trimEnd('/')}|${a.username}"

    // ---------- القرآن ----------
    /** القارئ المختار (فارغ = الافتراضي) */
    fun quranReciter(c: Context): String = Prefs.str(sp(c), "quran_reciter", "") ?: ""

    /** نسخة الإقراء المختارة لهذا القارئ (فارغ = الافتراضية) */
    fun quranMoshaf(c: Context, reciterId: String): String =
        Prefs.str(sp(c), "quran_moshaf_$reciterId", "") ?: ""

    fun setQuranMoshaf(c: Context, reciterId: String, versionId: String) {
        sp(c).edit().putString("quran_moshaf_$reciterId", versionId).apply()
    }

    fun setQuranReciter(c: Context, id: String) {
        sp(c).edit().putString("quran_reciter", id).apply()
    }

    // ---------- المفضلة ----------
    fun favourites(c: Context): MutableList<Media> {
        val out = mutableListOf<Media>()
        val raw = Prefs.str(sp(c), K_FAVS, null) ?: return out
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out += Media.fromJson(it) }
        } catch (_: Exception) {}
        return out
    }

    // فهرس مفاتيح المفضّلة، يُخزَّن مؤقتاً 5 ثوانٍ بدل قراءة JSON كاملة في كل استدعاء.
    private var favKeys: Set<String>? = null
    private var favAt = 0L
    /**
     * Builds kind-id strings from the full favourites list and reuses them for under 5,000 ms. For
     * example, a set built at t=0 is returned at t=4,999, and at t=5,000 the list is parsed again.
     */
    private fun favKeySet(c: android.content.Context): Set<String> {
        val now = System.currentTimeMillis()
        val cur = favKeys
        if (cur != null && now - favAt < 5_000) return cur
        val set = favourites(c).mapTo(HashSet()) { "${it.kind}-${it.id}" }
        favKeys = set; favAt = now
        return set
    }

    fun isFavourite(c: android.content.Context, m: Media): Boolean {
        return favKeySet(c).contains("${m.kind}-${m.id}")
    }

    fun toggleFavourite(c: Context, m: Media): Boolean {
        // The cache is dropped first so the next isFavourite parses the list again and sees this
        // change.
        favKeys = null
        val list = favourites(c)
        val existing = list.find { it.id == m.id && it.kind == m.kind }
        val nowFav: Boolean
        if (existing != null) { list.remove(existing); nowFav = false }
        else { list.add(0, m); nowFav = true }
        // New favourites go to the front and the list is cut to 500, so the oldest beyond that are
        // lost.
        val arr = JSONArray(); list.take(500).forEach { arr.put(it.toJson()) }
        sp(c).edit().putString(K_FAVS, arr.toString()).apply()
        return nowFav
    }

    fun favouritesOf(c: Context, kind: String): List<Media> =
        favourites(c).filter { it.kind == kind }

    // ---------- متابعة المشاهدة (موضع التوقف) ----------
    /** يحفظ موضع التشغيل لعنصر. */
    fun saveProgress(c: Context, m: Media, positionMs: Long, durationMs: Long) {
        val list = continueList(c)
        // Any old entry for the item is removed first, so a position that no longer qualifies also
        // clears the item.
        list.removeAll { it.first.id == m.id && it.first.kind == m.kind }
        // احفظ فقط إن بدأ المشاهدة ولم ينتهِ (30 ث قبل النهاية)
        if (positionMs > 15_000 && (durationMs <= 0 || positionMs < durationMs - 30_000)) {
            list.add(0, m to positionMs)
        }
        val arr = JSONArray()
        // At most 20 resume entries are kept, newest first, and each position is stored as an
        // extra pos field in the media JSON.
        list.take(20).forEach { (mm, pos) -> arr.put(mm.toJson().apply { put("pos", pos) }) }
        sp(c).edit().putString(K_CONTINUE, arr.toString()).apply()
    }

    /** مكتبات مقفولة (معرّفات فئة IPTV) */
    fun lockedPkgs(c: Context): MutableSet<String> {
        val out = mutableSetOf<String>()
        val raw = Prefs.str(sp(c), K_LOCKED, null) ?: return out
        // Ids are stored as a JSON array, since M3U group names such as "AR | NEWS" hold a |; an
        // older value joined by | is still read, and blank pieces are dropped.
        val arr = if (raw.startsWith("[")) runCatching { JSONArray(raw) }.getOrNull() else null
        if (arr != null) for (i in 0 until arr.length()) out.add(arr.optString(i))
        else raw.split("|").forEach { if (it.isNotBlank()) out.add(it) }
        return out
    }

    /** يُبدّل حالة قفل مكتبة. يُرجع الحالة الجديدة. */
    fun toggleLocked(c: Context, catId: String): Boolean {
        val s = lockedPkgs(c)
        val now = catId in s
        if (now) s.remove(catId) else s.add(catId)
        sp(c).edit().putString(K_LOCKED, JSONArray(s).toString()).apply()
        // now holds the old locked state, so its negation is the new one.
        return !now
    }

    /**
     * A stored PIN shorter than four characters is treated as no PIN.
     */
    fun pin(c: Context): String? = Prefs.str(sp(c), K_PIN, null)?.takeIf { it.length >= 4 }
    fun setPin(c: Context, pin: String) { sp(c).edit().putString(K_PIN, pin).apply() }

    fun continueList(c: Context): MutableList<Pair<Media, Long>> {
        val out = mutableListOf<Pair<Media, Long>>()
        val raw = Prefs.str(sp(c), K_CONTINUE, null) ?: return out
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // An entry without pos reads as 0.
                out += Media.fromJson(o) to o.optLong("pos", 0L)
            }
        } catch (_: Exception) {}
        return out
    }

    // ---------- إعداد تحديث كتالوج السيرفر (بالساعة) ----------
    /** عدد الساعات بين مزامنات الكتالوج التلقائية (0 = إيقاف). */
    fun syncHours(c: Context): Int = Prefs.num(sp(c), "sync_hours", 6)

    fun setSyncHours(c: Context, h: Int) {
        sp(c).edit().putInt("sync_hours", h).apply()
    }

    /**
     * Returns 0 when the item has no saved position, the same as starting from the beginning.
     */
    fun progressOf(c: Context, m: Media): Long =
        continueList(c).firstOrNull { it.first.id == m.id && it.first.kind == m.kind }?.second ?: 0L

    fun clearProgress(c: Context, m: Media) {
        val list = continueList(c); list.removeAll { it.first.id == m.id && it.first.kind == m.kind }
        // The remaining entries are written back in their existing order.
        val arr = JSONArray(); list.forEach { (mm, pos) -> arr.put(mm.toJson().apply { put("pos", pos) }) }
        sp(c).edit().putString(K_CONTINUE, arr.toString()).apply()
    }
}
