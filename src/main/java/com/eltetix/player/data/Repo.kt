/*
 * Repo holds the current account and, for each kind (live, movie, series), its categories and
 * items. It loads them from an Xtream API or from one parsed M3U list. connect resets state and
 * logs in on a two-thread pool. loadKind and refreshAll then build a KindData per kind, store it
 * in cache under its lock, and write a JSON snapshot that restore can read back once attach has
 * set the directory. Background results are posted to the main looper. Read methods return empty
 * results for kinds not yet loaded, and the Xtream extras answer empty when no api is connected.
 */
package com.eltetix.player.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

/**
 * مخزن موحد للبيانات. الفئات والعناصر بتتحمل حسب النوع (live/movie/series) وكل نوع لوحده.
 */
object Repo {

    /**
     * categories is the display order. byCat groups items by their catId; in M3U data a blank
     * catId is replaced by a placeholder group name.
     */
    class KindData(val categories: List<Category>, val items: List<Media>, val byCat: Map<String, List<Media>>)

    /**
     * Set by connect. loginXtream replaces it when a common port succeeds, and rename swaps in a
     * copy.
     */
    @Volatile var account: Account? = null
        private set
    /** تغيير اسم الحساب الحالي. */
    fun rename(label: String) {
        // With no account, rename does nothing.
        val a = account ?: return
        account = a.copy(label = label)
    }
    /** مسح حالة الحساب الحالي — مش بيمسح الملفات المحفوظة على القرص. */
    fun reset() { synchronized(cache) { cache.clear() }; m3uAll = null; api = null; account = null; serverName = "" }
    /**
     * Holds the name checkLogin returns, or a fixed label for M3U lists.
     */
    @Volatile var serverName: String = ""; private set
    private var api: XtreamApi? = null
    /**
     * The whole parsed list is kept so each kind can be filtered from it without downloading
     * again.
     */
    @Volatile private var m3uAll: List<Media>? = null

    /**
     * With two threads, refreshAll and loadKind can write cache at the same time, so every cache
     * access is wrapped in synchronized(cache).
     */
    private val exec = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val cache = HashMap<String, KindData>()

    // حفظ نسخة من البيانات على القرص
    @Volatile private var snapDir: File? = null
    /**
     * Must be called before persist or restore can work; until then snapFile returns null and both
     * skip disk silently.
     */
    fun attach(ctx: Context) { snapDir = File(ctx.applicationContext.filesDir, "snapshot") }
    /**
     * Creates the directory on first use, with one file per kind, e.g. kind_movie.json.
     */
    private fun snapFile(kind: String) = snapDir?.also { if (!it.exists()) it.mkdirs() }?.let { File(it, "kind_$kind.json") }
    private fun persist(kind: String, kd: KindData) {
        val f = snapFile(kind) ?: return
        try {
            val o = JSONObject()
            // Only categories (id and name) and items are written; byCat is rebuilt on restore.
            o.put("categories", JSONArray().also { a -> kd.categories.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name)) } })
            o.put("items", JSONArray().also { a -> kd.items.forEach { a.put(it.toJson()) } })
            // Any write or JSON error is swallowed, so a failed snapshot never fails the load that
            // produced it.
            f.writeText(o.toString())
        } catch (_: Exception) {}
    }
    /** يحمّل فئات/عناصر النوع من القرص لو موجودة. ترجع true لو اتحملت أو كانت محملة أصلاً. */
    fun restore(kind: String): Boolean {
        // Data already in memory wins over the disk copy.
        if (hasKind(kind)) return true
        val f = snapFile(kind) ?: return false
        if (!f.exists()) return false
        return try {
            val o = JSONObject(f.readText())
            val cats = ArrayList<Category>()
            o.optJSONArray("categories")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { cats.add(Category(it.optString("id"), it.optString("name"))) } }
            val items = ArrayList<Media>()
            o.optJSONArray("items")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { items.add(Media.fromJson(it)) } }
            // A snapshot with no items counts as missing, so the caller falls back to a network
            // load.
            if (items.isEmpty()) false else {
                val byCat = HashMap<String, MutableList<Media>>()
                // Blank groups go under the same placeholder that buildM3uKind gives them.
                for (m in items) byCat.getOrPut(m.catId.ifBlank { "غير مصنف" }) { mutableListOf() }.add(m)
                synchronized(cache) { cache[kind] = KindData(cats, items, byCat) }
                true
            }
        } catch (_: Exception) { false }
    }
    /** يحدّث الثلاث أقسام في الخلفية. */
    fun refreshAll(onSection: () -> Unit) {
        // Without an account nothing is scheduled and onSection is never called.
        if (account == null) return
        exec.execute {
            // Kinds load one after another. onSection is posted once for each kind that succeeds;
            // a failing kind is skipped and the rest still run.
            for (kind in listOf("live", "movie", "series")) {
                try {
                    val a = accountKey()
                    val kd = if (account?.mode == "M3U") buildM3uKind(kind) else buildXtreamKind(kind)
                    if (!keep(kind, kd, a)) continue
                    persist(kind, kd)
                    main.post(onSection)
                } catch (_: Throwable) {}
            }
        }
    }
    /** تسجيل الدخول (Xtream بيجرب منافذ شائعة لو السيرفر من غير منفذ). */
    fun connect(acc: Account, cb: (Throwable?) -> Unit) {
        exec.execute {
            var err: Throwable? = null
            try {
                // Clears the previous account's cache, list and api first, so data from two
                // accounts never mixes.
                reset()
                account = acc
                if (acc.mode == "M3U") {
                    var url = acc.m3uUrl.trim()
                    if (url.isEmpty()) throw LoginException("حط لينك الـ m3u الأول")
                    if (url.startsWith("//")) url = "http:$url"
                    if (!url.startsWith("http://", true) && !url.startsWith("https://", true) && !url.startsWith("file://", true)) url = "http://$url"
                    // القائمة كلها بتتحمل هنا، والفلترة حسب النوع في buildM3uKind.
                    val entries = Net.reader(url, timeoutMs = 60_000).use { M3u.parse(it) }
                    // A list that parses to nothing is reported as a login error.
                    if (entries.isEmpty()) throw LoginException("اللينك مش فيه قنوات. اتأكد إنه ملف m3u")
                    m3uAll = entries
                    serverName = "قائمة m3u"
                } else {
                    loginXtream(acc)
                }
            } catch (e: Throwable) { err = e }
            // cb receives null on success, or the first error thrown.
            main.post { cb(err) }
        }
    }

    /**
     * Tries the server as given. If that fails and the server has no port, it tries each common
     * port; the first one that logs in replaces api and the account's server. If all fail, the
     * original error is rethrown.
     */
    private fun loginXtream(acc: Account) {
        val a = XtreamApi(acc)
        try { serverName = a.checkLogin(); api = a; return } catch (e: Throwable) {
            // An explicit port is never retried with other ports.
            if (LinkParser.hasPort(acc.server)) throw e
            for (p in LinkParser.COMMON_PORTS) {
                // Skips ports that leave the server string unchanged.
                val srv = LinkParser.withPort(acc.server, p); if (srv == acc.server) continue
                try { val b = XtreamApi(acc.copy(server = srv)); serverName = b.checkLogin(); api = b; account = acc.copy(server = srv); return } catch (_: Throwable) {}
            }
            throw e
        }
    }

    fun hasKind(kind: String) = synchronized(cache) { cache.containsKey(kind) }

    /** يحمّل فئات/عناصر نوع واحد. (cb: error أو null) */
    fun loadKind(kind: String, force: Boolean, cb: (Throwable?) -> Unit) {
        // On a cache hit without force, cb runs right away on the caller's thread instead of being
        // posted.
        if (!force && hasKind(kind)) { cb(null); return }
        exec.execute {
            try {
                val a = accountKey()
                val kd = if (account?.mode == "M3U") buildM3uKind(kind) else buildXtreamKind(kind)
                if (!keep(kind, kd, a)) return@execute
                persist(kind, kd)
                main.post { cb(null) }
            } catch (e: Throwable) { main.post { cb(e) } }
        }
    }

    private fun accountKey() = account?.let { Store.key(it) }

    /**
     * Caches a built kind only if the account (by Store.key) is still the one the build started
     * for: after a switch, the old account's lists must not land in the new account's cache or
     * snapshot. A rename or a reconnect of the same account keeps it.
     */
    private fun keep(kind: String, kd: KindData, startedFor: String?): Boolean =
        synchronized(cache) { (accountKey() == startedFor).also { if (it) cache[kind] = kd } }

    private fun buildXtreamKind(kind: String): KindData {
        // Xtream data needs the api that a successful login stored.
        val a = api ?: throw LoginException("مفيش حساب متصل")
        val cats = a.categories(kind)
        val items = a.allStreams(kind)
        // تجميع العناصر حسب الفئة.
        val byCat = HashMap<String, MutableList<Media>>()
        for (m in items) byCat.getOrPut(m.catId) { mutableListOf() }.add(m)
        return KindData(cats, items, byCat)
    }

    private fun buildM3uKind(kind: String): KindData {
        // Fails if connect has not yet stored the parsed list.
        val all = m3uAll ?: throw LoginException("القائمة لسه بتتحمل")
        // الفئات بأسماء المجموعات، مرتبة حسب عدد العناصر (أول 400).
        val items = all.filter { it.kind == kind }
        val counts = HashMap<String, Int>()
        // Blank group names map to one placeholder, so the keys in counts and in byCatNamed match.
        for (m in items) { val k = m.catId.ifBlank { "غير مصنف" }; counts[k] = (counts[k] ?: 0) + 1 }
        // Groups are sorted by size, largest first, and only 400 are kept. For example, A=5,
        // blank=3, B=2 gives A, placeholder, B. byCatNamed still keeps every group.
        val categories = counts.entries.sortedByDescending { it.value }.take(400).map { Category(it.key, it.key) }
        val byCatNamed = HashMap<String, MutableList<Media>>()
        for (m in items) { val k = m.catId.ifBlank { "غير مصنف" }; byCatNamed.getOrPut(k) { mutableListOf() }.add(m) }
        return KindData(categories, items, byCatNamed)
    }

    fun apiOrNull(): XtreamApi? = api

    /** كوتة الحساب (Xtream). */
    fun userInfo(): UserInfo? = api?.userInfo

    /**
     * عدد العناصر في كل فئة للنوع.
     */
    fun counts(kind: String): Map<String, Int> = synchronized(cache) { cache[kind]?.byCat?.mapValues { it.value.size } ?: emptyMap() }
    fun categories(kind: String): List<Category> = synchronized(cache) { cache[kind]?.categories } ?: emptyList()

    // === قراءة البيانات المحملة ===
    fun items(kind: String, catId: String): List<Media> {
        val kd = synchronized(cache) { cache[kind] } ?: return emptyList()
        // A blank catId means all items of the kind.
        return if (catId.isBlank()) kd.items else kd.byCat[catId] ?: emptyList()
    }
    fun count(kind: String): Int = synchronized(cache) { cache[kind]?.items?.size } ?: 0
    /**
     * Case-insensitive substring match in item order, stopping at limit. A blank query returns
     * nothing.
     */
    fun search(kind: String, q: String, limit: Int = 400): List<Media> {
        val k = q.trim(); if (k.isEmpty()) return emptyList()
        val kd = synchronized(cache) { cache[kind] } ?: return emptyList()
        val out = ArrayList<Media>(64)
        for (m in kd.items) if (m.name.contains(k, true)) { out.add(m); if (out.size >= limit) break }
        return out
    }
    fun allItems(kind: String): List<Media> = synchronized(cache) { cache[kind]?.items } ?: emptyList()

    /** موسم/حلقة لمسلسلات Xtream فقط — من غير حساب Xtream بيرجع خطأ مفهوم. */
    fun seriesInfo(seriesId: String, cb: (Throwable?, List<Season>) -> Unit) {
        val a = api
        // Without an api, cb is called right away on the caller's thread.
        if (a == null) { cb(LoginException("الحلقات متاحة لحسابات اكسترييم بس"), emptyList()); return }
        exec.execute {
            try { val s = a.seriesInfo(seriesId); main.post { cb(null, s) } }
            catch (e: Throwable) { main.post { cb(e, emptyList()) } }
        }
    }

    /** روابط مرشحة لأي نوع (يتجرب غيره لو واحد منها مشتغلش). */
    fun urlsFor(m: Media): List<String> {
        // An M3U item offers only its own url, with blanks dropped. For Xtream, series items get
        // no urls here; episodes go through episodeUrls.
        if (account?.mode == "M3U") return listOfNotNull(m.url).filter { it.isNotBlank() }
        val a = api ?: return emptyList()
        return when (m.kind) { "live" -> a.liveUrls(m.id, m.ext); "movie" -> a.vodUrls(m.id, m.ext); else -> emptyList() }
    }

    // ==== ميزات إكسترا (XtreamExtras) — كلها لحسابات Xtream بس، M3U يسكت ====
    /** تفاصيل فيلم. */
    fun vodInfo(id: String, cb: (VodInfo) -> Unit) {
        // Without an api, an empty VodInfo is returned right away.
        val a = api ?: run { cb(VodInfo()); return }
        // بتتجاب في الخلفية والنتيجة بترجع على الـ main thread.
        exec.execute { val v = XtreamExtras.vodInfo(a, id); main.post { cb(v) } }
    }
    /** مسلسل كامل: تفاصيل + مواسمه وحلقاته. */
    fun seriesDetail(id: String, cb: (VodInfo, List<Season>) -> Unit) {
        val a = api ?: run { cb(VodInfo(), emptyList()); return }
        exec.execute { val r = XtreamExtras.seriesInfoFull(a, id); main.post { cb(r.first, r.second) } }
    }

    /** تايم شيفت: روابط مرشحة لمحتوى فات من قناة. */
    fun timeshiftUrls(streamId: String, startMs: Long, durationMin: Int): List<String> {
        // Runs on the caller's thread; nothing is sent to the executor.
        val a = api ?: return emptyList()
        return XtreamExtras.timeshiftUrls(a, streamId, startMs, durationMin)
    }

    /** جدول البرامج الكامل لقناة. */
    fun fullEpg(streamId: String, cb: (List<EpgItem>) -> Unit) {
        val a = api ?: run { cb(emptyList()); return }
        exec.execute { val l = XtreamExtras.fullEpg(a, streamId); main.post { cb(l) } }
    }

    /** روابط حلقة مختارة. M3U مفيهوش حلقات. */
    fun episodeUrls(ep: Episode): List<String> {
        // M3U accounts have no episodes, so no urls.
        if (account?.mode == "M3U") return emptyList()
        val a = api ?: return emptyList()
        return a.episodeUrls(ep.id, ep.ext)
    }
}
