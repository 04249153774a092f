/*
 * Loads remote images into ImageViews through three layers: a byte-bounded in-memory LRU of
 * decoded bitmaps, an on-disk cache under the app cache directory, and then the network. A
 * visible-image pool and a smaller prefetch pool run the fetches; an inflight set plus a waiters
 * map fold concurrent requests for the same key into one download, and later requesters are served
 * through deliver. A view's tag holds its current URL, so a result arriving after the view was
 * rebound is dropped. init must run first, or the disk layer stays off and the pools keep their
 * default sizes. Success and failure counters, the last error and a short ring of recent failures
 * feed the stats text.
 */
package com.eltetix.player.data

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.LruCache
import android.widget.ImageView
import com.eltetix.player.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException

// تحميل صور بسيط بدون مكتبات خارجية:
//   - كاش ذاكرة (LRU) للصور المفكوكة
//   - كاش قرص داخل التطبيق يعيش عبر إعادة التشغيل
//   - قائمة انتظار محدودة الخيوط بدل إطلاق خيط لكل بطاقة
// ويُعرض عنصر نائب فوراً ثم يُستبدل بالصورة المحمّلة.
object Img {

    var TMDB = "https://image.tmdb.org"

    /**
     * Returns a browser-like User-Agent string, built once and also sent by read on every request.
     */
    fun userAgent(): String = ua
    /**
     * Built at object initialization; each Build field is wrapped in runCatching so a missing
     * value falls back to a constant instead of failing the object's setup.
     */
    private val ua = run {
        val ver = runCatching { Build.VERSION.RELEASE }.getOrNull() ?: "10"
        // Spaces are removed from the model name so the model stays one token inside the header
        // value.
        val mdl = (runCatching { Build.MODEL }.getOrNull() ?: "Android")
            .replace(" ", "")
        "Mozilla/5.0 (Linux; Android $ver; $mdl) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 ServerEaglePlayer/1.0"
    }

    // ====== إحصاءات التشخيص (نجاح/فشل تحميل الصور) ======
    private val okCount = AtomicInteger(0)
    /**
     * Counted in note; reset clears it along with okCount.
     */
    private val failCount = AtomicInteger(0)
    /**
     * Holds the newest failure as "reason · short URL"; only this object writes it.
     */
    @Volatile var lastError: String? = null
        private set
    /**
     * Set to null by reset; stats prints it only when it is non-blank.
     */
    @Volatile private var lastFallback: String? = null

    // ====== كاش الذاكرة (LRU) — ربع ذاكرة التطبيق بين 6 و32 ميجا ======
    private val maxCacheBytes: Int = run {
        // A quarter of the maximum heap, clamped to 6–32 MiB. For example, a 256 MiB heap gives 64
        // MiB, clamped to 32 MiB, and a 16 MiB heap gives 4 MiB, raised to 6 MiB.
        val heap = runCatching { Runtime.getRuntime().maxMemory() }.getOrDefault(128L * 1024 * 1024)
        (heap / 4).toInt().coerceIn(6 * 1024 * 1024, 32 * 1024 * 1024)
    }
    /**
     * Keys are normalized URLs, so each TMDB size of the same poster gets its own entry.
     */
    private val cache = object : LruCache<String, Bitmap>(maxCacheBytes) {
        // Sizes entries in bytes, so the limit above is a byte budget and not an entry count.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // ====== قائمة انتظار محدودة الخيوط ======
    // 4 خيوط للصور الظاهرة و2 للتحميل المسبق؛ تُخفَّض على الأجهزة الضعيفة
    @Volatile private var pool: ExecutorService = Executors.newFixedThreadPool(4)
    /**
     * Used only by prefetch, so off-screen work cannot take threads from images being shown.
     */
    @Volatile private var lowPool: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Set once by init and never cleared; stats reads it to report the thread counts.
     */
    @Volatile private var weak = false

    /**
     * Checked while streaming in read and again before writing in save.
     */
    private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024  // حد صارم لحجم الصورة (تنزيلاً وعلى القرص)

    // ====== كاش القرص (داخل تطبيقنا، يعيش عبر إعادة التشغيل) ======
    @Volatile private var diskDir: File? = null
    /**
     * Running total of the disk cache size, seeded by init from the directory listing and
     * corrected after deletions.
     */
    private val diskBytes: AtomicLong = AtomicLong(0)
    /**
     * When save pushes diskBytes past this cap, trim cuts the cache down to 80% of it.
     */
    private const val DISK_CAP = 32L * 1024 * 1024
    // كثافة الجهاز (لحساب مقاس الصورة في التحميل المسبق)
    @Volatile private var density = 1f

    /**
     * Safe to call repeatedly: the disk and density setup runs only while diskDir is null, and the
     * pool downsizing runs at most once because of weak.
     */
    fun init(ctx: Context) {
        if (diskDir == null) {
            runCatching { density = ctx.resources.displayMetrics.density }
            val d = File(ctx.cacheDir, "img")
            runCatching { d.mkdirs() }
            // diskDir is assigned only after mkdirs, so fileFor and save never see a directory
            // that has not been created.
            diskDir = d
            var total = 0L
            // If listing fails, the count stays at 0 and is corrected the next time trim runs.
            runCatching { d.listFiles()?.forEach { total += it.length() } }
            diskBytes.set(total)
        }
        // أجهزة ضعيفة (ذاكرة قليلة/أنوية قليلة): خيوط أقل لكل مستوى
        if (!weak) {
            val lowRam = runCatching {
                (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
            }.getOrDefault(false)
            val cores = runCatching { Runtime.getRuntime().availableProcessors() }.getOrDefault(4)
            // Low-RAM or at most two cores triggers the switch to 2 visible and 1 prefetch
            // threads.
            if (lowRam || cores <= 2) {
                weak = true
                val oldW = pool
                val oldL = lowPool
                pool = Executors.newFixedThreadPool(2)
                lowPool = Executors.newFixedThreadPool(1)
                // The old pools are swapped out before being shut down; shutdown lets queued tasks
                // finish but accepts no new ones, so new work goes to the new pools.
                runCatching { oldW.shutdown(); oldL.shutdown() }
            }
        }
    }

    // ====== تشخيص ======
    fun stats(): String = buildString {
        // Builds a multi-line diagnostic text; the numbers are formatted with Locale.US so digits
        // and decimal points do not follow the device locale.
        append("صور ناجحة: ${okCount.get()} · فاشلة: ${failCount.get()}")
        append("\nالكاش: %.1f".format(Locale.US, runCatching { cache.size() / (1024.0 * 1024.0) }.getOrDefault(0.0)))
        append(" من %.0f ميجا".format(Locale.US, maxCacheBytes / (1024.0 * 1024.0)))
        append("\nخيوط التحميل: ").append(if (weak) "2 (ظاهر) + 1 (مسبق)" else "4 (ظاهر) + 2 (مسبق)")
        append("\nكاش الصور على الجهاز: %.1f".format(Locale.US, diskBytes.get() / (1024.0 * 1024.0)))
        append(" من 32 ميجا")
        lastFallback?.takeIf { it.isNotBlank() }?.let { append("\nآخر رجوع لـhttp: ").append(it) }
        lastError?.takeIf { it.isNotBlank() }?.let { append("\nآخر خطأ: ").append(it) }
        // أحدث الصور الفاشلة (رابط مختصر + السبب) — يُظهر فوراً أي مقاس/رابط بعينه لا يُحمَّل
        val recent = synchronized(failures) { failures.entries.map { it.key to it.value } }
        // The snapshot is taken under the map's lock and iterated outside it; reversing puts the
        // newest failure first.
        if (recent.isNotEmpty()) {
            append("\n\nآخر الصور الفاشلة:")
            for ((url, why) in recent.asReversed()) {
                append("\n• ").append(why).append(" · ").append(shortUrl(url))
            }
        }
    }

    /**
     * Clears only the diagnostics; the caches, pools and inflight set are left untouched.
     */
    fun reset() {
        okCount.set(0); failCount.set(0); lastError = null; lastFallback = null
        synchronized(failures) { failures.clear() }
    }

    // تقصير الرابط للعرض (مسار بلا بارامترات) — يكفي للتعرّف دون كشف التوكن
    private fun shortUrl(url: String): String {
        // Drops everything from the first '?' on. A '?' at index 0 leaves the string unchanged.
        val base = run {
            val q = url.indexOf('?')
            if (q > 0) url.substring(0, q) else url
        }
        // Long paths keep their first 34 and last 30 characters around an ellipsis. A
        // 100-character path becomes 65 characters.
        return if (base.length > 70) base.substring(0, 34) + "…" + base.takeLast(30) else base
    }

    /**
     * Size limit for the failures map, which evicts in insertion order.
     */
    private const val KEEP_FAILURES = 8

    // يسجّل سبب فشل صورة بعينها (مختصر ومرتب) — آخر ٨ صور
    private fun note(url: String, reason: String) {
        // Every call counts, including repeated failures of the same URL; the failures map keeps
        // only one entry per URL.
        failCount.incrementAndGet()
        lastError = "$reason · ${shortUrl(url)}"
        synchronized(failures) {
            // Removing before re-inserting moves an existing URL to the newest end of the
            // LinkedHashMap, so eviction drops the oldest distinct URLs.
            failures.remove(url)
            failures[url] = reason
            while (failures.size > KEEP_FAILURES) {
                val it = failures.keys.iterator()
                if (it.hasNext()) { it.next(); it.remove() } else break
            }
        }
    }

    // النجاح يمسح فشل الرابط نفسه → مؤشر التشخيص يعرض الفشلات "العالقة" فقط لا القديمة
    private fun clearFailure(url: String) { synchronized(failures) { failures.remove(url) } }

    // ====== تحميل رئيسي ======
    fun load(v: ImageView, url: String?, width: Int = 0, height: Int = 0) {
        // A blank URL clears the view and its tag, so a load still running for the view's old URL
        // can't show that image on the rebound row.
        if (url.isNullOrBlank()) { v.tag = null; v.setImageDrawable(null); return }

        // The tag must be set before any async work; every post callback compares against it to
        // skip views that were rebound in the meantime.
        v.tag = url
        val wantPx = wantPx(v, width, height)
        val key = normalize(url, wantPx[0], wantPx[1])
        if (key == null) { v.setImageDrawable(null); return }

        // (1) الذاكرة — آنية، بلا خيط
        cache.get(key)?.let { showBitmap(v, it); return }

        // The placeholder goes up only on a memory miss, so cached images never flicker.
        placeholder(v)

        // دمج الطلبات المتزامنة لنفس الصورة: تُسجَّل ويتولاها طلب واحد (لا تكرار ملفات ولا خيوط)
        if (!inflight.add(key)) { expect(key, v, url); return }

        // Key and wantPx are captured now; the view's size may change before the task runs.
        pool.execute {
            try {
                // Can block on disk and network, so it runs only on pool threads.
                val bmp = obtain(key, wantPx[0], wantPx[1])
                if (bmp != null) {
                    cache.put(key, bmp)
                    // Success clears the failure recorded under the same key, so stats lists only
                    // failures that are still happening.
                    okCount.incrementAndGet(); clearFailure(key)
                    v.post { if (v.tag == url) showBitmap(v, bmp) }
                    // Wakes views that joined through expect while this download was running.
                    deliver(key, bmp)  // العروض المنتظرة لنفس الصورة
                } else note(key, "مش صورة مقروءة")
            } catch (t: Throwable) { if (!quietSkip(key, t)) note(key, reasonOf(t)) }
            finally { inflight.remove(key); deliver(key, null) }
        }
    }

    // (2) الحصول على الصورة: كاش القرص أولاً ثم الشبكة
    private fun obtain(key: String, w: Int, h: Int): Bitmap? {
        // A null from fileFor means init has not run, so the disk layer is skipped and the image
        // comes from the network.
        fileFor(key)?.let { f ->
            runCatching {
                if (f.isFile && f.length() > 0) {
                    // runCatching is inline, so the return inside it exits obtain with the decoded
                    // bitmap.
                    decode(f.readBytes(), w, h)?.let { b ->
                        f.setLastModified(System.currentTimeMillis()) // تحديث آخر استخدام لـLRU
                        return b
                    }
                    // ملف تالف → نحذفه وننزّله من جديد
                    val sz = f.length(); if (f.delete()) diskBytes.addAndGet(-sz)
                }
            }
        }
        // Failure of both the https fetch and the plain-http retry rethrows the original https
        // error, so reasonOf and quietSkip see the first cause.
        val bytes = try { fetch(key) } catch (t: Throwable) {
            // فشل https لرابط غير TMDB → محاولة عبر http عارٍ
            val plain = plainOf(key) ?: throw t
            runCatching { read(plain) }.getOrElse { throw t }.also { lastFallback = shortUrl(plain) }
        }
        // The cache is keyed by the https key even when the bytes came over http, so later loads
        // find them on disk.
        save(key, bytes)
        // Null here means the bytes are not a decodable image; load records that as a failure.
        return decode(bytes, w, h)
    }

    // رابط http عار لرابط https من غير TMDB — يُستعمل عند فشل اتصال المصدر
    private fun plainOf(key: String): String? {
        if (!key.startsWith("https://", true)) return null
        // روابط TMDB لا تُنزَّل إلى http
        if (isTmdb(key)) return null
        return "http://" + key.substring(8)
    }

    // هل المضيف من نطاقات TMDB؟
    private fun isTmdb(key: String): Boolean {
        // An unparsable URI or a missing host becomes "", which matches none of the domains.
        val h = runCatching { URI(key).host.orEmpty().lowercase() }.getOrDefault("")
        return h == "tmdb.org" || h.endsWith(".tmdb.org") || h == "themoviedb.org" || h.endsWith(".themoviedb.org")
    }

    // يوحّد الرابط إلى رابط TMDB قابل للتحميل أو يُرجعه كما هو
    // يرجع null للروابط غير المفهومة (مثل base64) بدل التحميل عبثاً
    fun normalize(url: String?, reqW: Int = 0, reqH: Int = 0): String? {
        // Also public: callers can compute the same cache key that load and prefetch use.
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return null
        val lower = u.lowercase()
        // نلتقط /t/p/<مقاس>/<المسار> أينما ظهر داخل الرابط (أي دومين أو بادئة تحويل)
        val idx = lower.indexOf("/t/p/")
        if (idx >= 0) {
            // Skips the five characters of "/t/p/", leaving "<size>/<path>"; the original size
            // segment is thrown away.
            val tail = u.substring(idx + 5)               // <مقاس>/<المسار>
            val slash = tail.indexOf('/')
            // A slash at index 0 means the size segment is empty, and no slash means there is no
            // path; both yield null.
            if (slash <= 0) return null
            val path = tail.substring(slash + 1).trim()
            if (path.isEmpty() || path.contains(" ")) return null
            return "$TMDB/t/p/${pickSize(reqW, reqH)}/$path"
        }
        // روابط http تُرقّى إلى https
        if (lower.startsWith("https://")) return u
        if (lower.startsWith("http://")) return "https://" + u.substring(7)
        if (lower.startsWith("//")) return "https:$u"
        // روابط غير معروفة (base64 أو نسبية) → تُتخطّى
        return null
    }

    // يختار مقاس TMDB المناسب لحجم العرض (ليُحمَّل الأصغر ويُفكّ أسرع ويُحفظ لكل مقاس على حدة)
    private fun pickSize(w: Int, h: Int): String {
        // Width wins when it is known; the height is used only if the width is zero or negative.
        val need = if (w > 0) w else h
        // Picks the smallest TMDB width at least as large as the need: 100 px gives w154, 600
        // gives w780, anything over 780 gives w1280.
        return when {
            need <= 0 -> "w185"
            need <= 92 -> "w92"
            need <= 154 -> "w154"
            need <= 185 -> "w185"
            need <= 342 -> "w342"
            need <= 500 -> "w500"
            need <= 780 -> "w780"
            else -> "w1280"
        }
    }

    // خطأ TLS على رابط من غير TMDB: لا يُسجَّل فشلاً في التشخيص
    private fun quietSkip(key: String, t: Throwable): Boolean {
        // Checks the throwable and its direct cause only, not deeper causes.
        val ssl = t is SSLException || t is CertificateException
            || t.cause is SSLException || t.cause is CertificateException
        // TLS errors from TMDB hosts are still recorded, because plainOf never downgrades those.
        return ssl && !isTmdb(key)
    }

    // ====== تحميل مسبق للعناصر القادمة (على خيط منخفض، لا يعطّل ما يُعرض) ======
    fun prefetch(items: List<Media>, from: Int, count: Int, width: Int, height: Int) {
        // A count of zero or less, or an empty list, does nothing.
        if (items.isEmpty() || count <= 0) return
        // Once more than 48 keys are loading, the whole prefetch call is skipped.
        if (inflight.size > 48) return  // لا يُكدّس قائمة انتظار توقف التمرير الحقيقي
        val end = (from + count).coerceAtMost(items.size)
        // A negative from is clamped to 0, and end never goes past the list size.
        for (i in (if (from > 0) from else 0) until end) {
            // width and height are in dp here and are scaled by the density saved in init; load
            // measures the view instead.
            val pxW = (width * density).toInt()
            val pxH = (height * density).toInt()
            val key = normalize(items[i].logo, pxW, pxH) ?: continue
            if (cache.get(key) != null) continue
            // Skips keys already loading, whether load or another prefetch claimed them.
            if (!inflight.add(key)) continue
            lowPool.execute {
                try {
                    val bmp = obtain(key, pxW, pxH)
                    // Shown views are updated only through deliver; the prefetch task posts
                    // nothing itself.
                    if (bmp != null) { cache.put(key, bmp); okCount.incrementAndGet(); deliver(key, bmp) }
                } catch (_: Throwable) { /* مسبق: نتجاهل أي فشل بصمت (يُحمَّل عند عرضه فعلاً) */ }
                // Runs after the catch, so the key is released even when obtain throws; views that
                // joined a failed prefetch then load the image themselves.
                inflight.remove(key); deliver(key, null)
            }
        }
    }

    // ====== داخلي ======
    // الطلبات قيد التحميل حالياً (مفتاح التخزين) — تمنع تكرار التحميل وتتيح دمج المنتظرين
    private val inflight: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    // آخر الصور الفاشلة: رابط ← سبب (تُعرض في سطر التشخيص)
    private val failures: MutableMap<String, String> = Collections.synchronizedMap(LinkedHashMap<String, String>())
    // يحفظ نوع التحجيم الأصلي لكل ImageView ليُعاد بعد مسح العنصر النائب
    private val origScale: MutableMap<ImageView, ImageView.ScaleType?> =
        Collections.synchronizedMap(WeakHashMap<ImageView, ImageView.ScaleType?>())
    // منتظر صورة: العرض والرابط الذي طلبه
    private class Waiter(val view: WeakReference<ImageView>, val url: String)

    // العروض المنتظرة صورة بعينها قيد التحميل
    private val waiters = HashMap<String, MutableList<Waiter>>()

    // يسجّل عرضاً ينتظر صورة يجري تحميلها بطلب آخر
    private fun expect(key: String, v: ImageView, url: String) {
        // Every access to waiters goes through this lock because the map itself is a plain
        // HashMap.
        synchronized(waiters) {
            val l = waiters.getOrPut(key) { ArrayList() }
            // Entries whose view has been garbage-collected are dropped before the new one is
            // added, which keeps the list from growing.
            l.removeAll { it.view.get() == null }   // تنظيف العروض التي لم تعد موجودة
            l.add(Waiter(WeakReference(v), url))
        }
    }

    // تسليم الصورة لكل من انتظرها ما دام متّصلاً وبالرابط المطلوب؛ من غير صورة (null) يحمّلها بنفسه
    private fun deliver(key: String, b: Bitmap?) {
        // Removing the list under the lock means each waiter is served at most once. The owner
        // calls deliver(key, null) once the key is released, so a view that joined after the
        // image was delivered, or joined a download that failed, loads it again.
        val ws = synchronized(waiters) { waiters.remove(key) } ?: return
        for (wt in ws) {
            val v = wt.view.get() ?: continue
            // Each view's own requested URL is rechecked against its tag on the main thread.
            v.post { if (v.tag == wt.url) { if (b != null) showBitmap(v, b) else load(v, wt.url) } }
        }
    }

    // يعرض عنصراً نائباً في الوسط ويحفظ نوع التحجيم الأصلي
    private fun placeholder(v: ImageView) {
        // runCatching keeps a missing resource or a view failure from breaking load.
        runCatching {
            // نحفظ نوع التحجيم الأصلي لاستعماله فور وصول الصورة النهائية
            if (v !in origScale) origScale[v] = v.scaleType
            v.scaleType = ImageView.ScaleType.CENTER
            v.setImageResource(R.drawable.ic_ph_poster)
        }
    }

    // يعرض صورة حقيقية مع إعادة نوع التحجيم الأصلي (مسح الصورة النائبة)
    private fun showBitmap(v: ImageView, b: Bitmap) {
        runCatching {
            // remove restores the saved scale type once; views shown straight from memory have no
            // entry, so their scale type is kept.
            origScale.remove(v)?.let { v.scaleType = it }
            v.setImageBitmap(b)
        }
    }

    // أبعاد البطاقة تقريباً (إذا غير معروفة: المقاس الافتراضي)
    private fun wantPx(v: ImageView, w: Int, h: Int): IntArray {
        // A density that cannot be read, or is not positive, is treated as 1.
        val d = runCatching { v.resources.displayMetrics.density }.getOrElse { 1f }.let { if (it > 0f) it else 1f }
        val wf = if (v.width > 0) v.width else (w * d).toInt()
        val hf = if (v.height > 0) v.height else (h * d).toInt()
        // A measured size wins; otherwise the caller's dp size is scaled. Example: unmeasured
        // view, w=120 at density 2 gives 240 px.
        return intArrayOf(if (wf > 0) wf else (w * d).toInt(), if (hf > 0) hf else (h * d).toInt())
    }

    // درجة التصغير المضبوطة (قوى 2) حسب الأبعاد الأصلية والمطلوبة
    private fun sampleFor(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        // Doubles the sample while both halved sides still cover the request. Example: 1000×1500
        // to 185×278 gives 2, then 4, and stops at 8 because 125 < 185, so the result is 4.
        var s = 1
        if (srcW <= 0 || srcH <= 0 || reqW <= 0 || reqH <= 0) return s
        while (srcW / (s * 2) >= reqW && srcH / (s * 2) >= reqH) s *= 2
        return s
    }

    // فك ترميز بمقاس مطلوب لتقليل الذاكرة (مع تراجع إن نفدت الذاكرة)
    private fun decode(bytes: ByteArray, reqW: Int, reqH: Int): Bitmap? {
        // This first pass reads only the image dimensions, to choose the sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds) } catch (_: Throwable) { return null }
        val bw = bounds.outWidth
        val bh = bounds.outHeight
        if (bw <= 0 || bh <= 0) return null
        // Zero requested sizes give sample 1, a full-resolution decode.
        var sample = sampleFor(bw, bh, reqW, reqH)
        while (true) {
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.let { return it }
            } catch (_: OutOfMemoryError) {
            } catch (_: Throwable) { return null }
            if (sample >= 32) return null
            sample *= 2
        }
    }

    /**
     * Only the first, https-only attempt goes through here; the plain-http retry calls read
     * directly.
     */
    private fun fetch(url: String): ByteArray {
        if (!url.startsWith("https://", true)) throw IOException("مش https")
        return read(url)
    }

    // تحميل مفتوح (https أو http) — يُستعمل أيضاً كرجوع لـhttp عند فشل https
    private fun read(url: String): ByteArray {
        // Shared by fetch and the http retry.
        val conn = (URL(url).openConnection() as HttpURLConnection)
        try {
            conn.connectTimeout = 12000
            conn.readTimeout = 15000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", ua)
            conn.setRequestProperty("Accept", "image/*,*/*;q=0.8")
            // Asking for identity encoding means the byte limit counts raw image bytes.
            conn.setRequestProperty("Accept-Encoding", "identity")
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            val out = ByteArrayOutputStream(64 * 1024)
            conn.inputStream.buffered(16 * 1024).use { ins ->
                val buf = ByteArray(16 * 1024)
                var n: Int
                // Stops on the first read that returns zero or less.
                while (ins.read(buf).also { n = it } > 0) {
                    out.write(buf, 0, n)
                    // Checked after each chunk, so a download stops within one 16 KiB buffer past
                    // the limit.
                    if (out.size() > MAX_IMAGE_BYTES) throw IOException("الصورة أكبر من الحد")
                }
            }
            return out.toByteArray()
        } finally {
            // Runs on both success and failure.
            runCatching { conn.disconnect() }
        }
    }

    // ====== كاش القرص ======
    private fun fileFor(u: String): File? {
        // The file name is a hash of the key, so any URL maps to a safe, fixed-length name.
        val d = diskDir ?: return null
        return File(d, hashOf(u))
    }

    /**
     * Works only after init has set diskDir; empty or oversized data is never written.
     */
    private fun save(u: String, bytes: ByteArray) {
        val d = diskDir ?: return
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return
        runCatching {
            val f = File(d, hashOf(u))
            val old = if (f.isFile) f.length() else 0L
            f.writeBytes(bytes)
            // Only the size change is added, so overwriting an existing file does not count it
            // twice.
            diskBytes.addAndGet((bytes.size.toLong() - old))
            if (diskBytes.get() > DISK_CAP) trim()
        }
    }

    // يحذف الأقدم استخداماً (LRU) حتى ينزل إلى ٨٠٪ من الحد
    private fun trim() {
        // Old entries go first by lastModified, which obtain refreshes on every disk hit.
        val d = diskDir ?: return
        runCatching {
            val files = d.listFiles() ?: return
            files.sortBy { it.lastModified() }
            var total = 0L
            files.forEach { total += it.length() }
            // Trimming to 80% of the 32 MiB cap leaves room, so the next saves do not trigger
            // another trim right away.
            val target = (DISK_CAP * 0.8).toLong()
            var i = 0
            while (total > target && i < files.size) {
                val len = files[i].length()
                if (files[i].delete()) total -= len
                i++
            }
            // Replaces the running counter with the size recounted from the actual files.
            diskBytes.set(total)
        }
    }

    /**
     * A SHA-1 digest as lowercase hex, 40 characters.
     */
    private fun hashOf(s: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
            // Locale.US keeps the hex digits as ASCII whatever the device locale.
            buildString(digest.size * 2) { for (b in digest) append(String.format(Locale.US, "%02x", b)) }
        } catch (_: Throwable) {
            // If SHA-1 is unavailable, the name falls back to the string's hash code plus its
            // length.
            Integer.toHexString(s.hashCode()) + "-" + s.length
        }
    }

    // يحوّل الخطأ لجملة عربية واضحة حيث أمكن
    private fun reasonOf(e: Throwable): String = when (e) {
        is SocketTimeoutException -> "انتهى الوقت"
        is UnknownHostException -> "اسم السيرفر مش معروف"
        is ConnectException -> "مش قادر يتصل"
        is SSLException -> "شهادة SSL"
        is IOException -> e.message ?: "شبكة"
        else -> e.javaClass.simpleName + (e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
    }
}
