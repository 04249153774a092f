/*
 * Keeps every download task as one JSON array in SharedPreferences, which is read whole and
 * rewritten whole. Each mutator reads all(), replaces one entry by id, then calls save(), and
 * save() also clears the short-lived cache behind allCached. enqueue creates or replaces a task
 * and starts DownloadService; pause and remove also cancel the task in that service. reconcile
 * repairs stored states and restarts the service when work is queued. Task ids have the form
 * kind-mediaId, so each media and kind pair has at most one task. The mutators are synchronized,
 * as the download service's threads write too.
 */
package com.eltetix.player.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** مركز التحميل — مصدر الحقيقة لحالة كل ملف. */
object Downloads {
    /**
     * States are stored as plain strings in the JSON, and fromJson falls back to QUEUED when the
     * state is missing.
     */
    const val QUEUED = "queued"; const val DOWNLOADING = "downloading"
    const val DONE = "done"; const val PAUSED = "paused"; const val FAILED = "failed"

    /** مفاتيح الأقسام. */
    const val SEC_SERIES = "series"; const val SEC_MOVIES = "movies"
    const val SEC_QURAN = "quran"; const val SEC_OTHER = "other"
    /**
     * This is the display order of the sections.
     */
    val SECTION_ORDER = listOf(SEC_SERIES, SEC_MOVIES, SEC_QURAN, SEC_OTHER)

    /** القسم الصحيح لنوع المحتوى. */
    fun sectionForKind(kind: String): String = when (kind) {
        "series" -> SEC_SERIES
        "movie" -> SEC_MOVIES
        "quran" -> SEC_QURAN
        else -> SEC_OTHER
    }

    /**
     * Any key other than the first three, SEC_OTHER included, falls through to the else label.
     */
    fun sectionLabel(section: String): String = when (section) {
        SEC_SERIES -> "مسلسلات"; SEC_MOVIES -> "أفلام"; SEC_QURAN -> "قرآن"; else -> "لايف"
    }

    /** قسم الميديا — حسب بادئة المعرف، وإلا حسب النوع. */
    fun sectionOfMedia(m: Media): String = when {
        // The id prefix wins over the kind, so a media of kind "movie" with id "surah-1" is placed
        // in SEC_QURAN.
        m.id.startsWith("quran-") || m.id.startsWith("rec-") || m.id.startsWith("surah-") -> SEC_QURAN
        else -> sectionForKind(m.kind)
    }

    /** خيارات عدد عمليات التحميل المتزامنة. */
    val CONCURRENCY_CHOICES = intArrayOf(0, 5, 10, 20, 30)
    /**
     * A stored value that is not one of the choices, such as 7, reads back as 0.
     */
    fun concurrency(ctx: Context): Int {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("concurrency", 0)
        return if (v in CONCURRENCY_CHOICES) v else 0
    }
    fun setConcurrency(ctx: Context, n: Int) {
        // Out-of-range input is stored as 0, so concurrency() always returns one of the choices.
        val v = if (n in CONCURRENCY_CHOICES) n else 0
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("concurrency", v).apply()
    }
    /**
     * Zero or negative values get the word label instead of a count.
     */
    fun concurrencyLabel(n: Int): String = if (n <= 0) "أكثر" else "$n ملفات"

    /** يحوّل حجم بالبايت لنص مقروء (كيلو/ميجا/جيجا). */
    fun formatSize(bytes: Long): String {
        // A zero or negative size, meaning the total is unknown, is shown as a dash.
        if (bytes <= 0) return "—"
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        // For example, 1,572,864 bytes gives 1536 KB and then 1.5 MB, so "1.5 MB"; 500 bytes gives
        // about 0.49 KB, shown as "0 KB".
        return when { gb >= 1 -> "%.2f GB".format(gb); mb >= 1 -> "%.1f MB".format(mb); else -> "%.0f KB".format(kb) }
    }

    /**
     * Task is an immutable snapshot, and every update goes through copy() followed by save().
     */
    data class Task(
        val id: String, val title: String, val url: String, val kind: String,
        val poster: String?, val ext: String, val mediaJson: String,
        val state: String, val total: Long, val done: Long, val error: String?,
        val file: String, val addedAt: Long,
        val etag: String? = null,   // بصمة الملف من السيرفر (ETag)
        val uri: String = "",        // رابط الملف (URI) إن وُجد
        val section: String = ""     // قسم العرض صراحةً
    ) {
        /**
         * An explicit section wins; otherwise only the "quran-" prefix is checked here, unlike
         * sectionOfMedia, which checks three prefixes.
         */
        fun sectionOf(): String =
            section.ifBlank { if (id.startsWith("quran-")) SEC_QURAN else sectionForKind(kind) }
        /**
         * For example, done 250 and total 1000 gives 25. With an unknown total the result is 100
         * only for DONE tasks and 0 for all others.
         */
        fun progressPct(): Int =
            if (total <= 0) (if (state == DONE) 100 else 0)
            else (done * 100 / total).toInt().coerceIn(0, 100)
        /** الحجم: المحمّل فعلاً بعد الاكتمال، والإجمالي قبل ذلك. */
        fun sizeText(): String = formatSize(if (state == DONE && done > 0) done else total)
        /**
         * Nulls are written as empty strings, and the resolved section is written so a reloaded
         * task keeps it.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("id", id); put("title", title); put("url", url); put("kind", kind); put("poster", poster ?: "")
            put("ext", ext); put("media", mediaJson); put("state", state); put("total", total); put("done", done)
            put("error", error ?: ""); put("file", file); put("addedAt", addedAt); put("etag", etag ?: ""); put("uri", uri)
            put("section", sectionOf())
        }
        companion object {
            /**
             * Blank poster, error and etag come back as null, which reverses toJson. A missing ext
             * defaults to mp4 and a missing state to QUEUED.
             */
            fun fromJson(o: JSONObject) = Task(
                o.optString("id"), o.optString("title"), o.optString("url"), o.optString("kind"),
                o.optString("poster", "").ifBlank { null }, o.optString("ext", "mp4"),
                o.optString("media", ""), o.optString("state", QUEUED),
                o.optLong("total", 0), o.optLong("done", 0), o.optString("error", "").ifBlank { null },
                o.optString("file", ""), o.optLong("addedAt", 0),
                o.optString("etag", "").ifBlank { null }, o.optString("uri", ""),
                o.optString("section", ""))
        }
    }

    private const val PREFS = "eltetix_downloads"
    private const val KEY = "tasks"
    /**
     * This lock serialises each single read or write of the stored JSON string.
     */
    private val lock = Any()

    fun dir(ctx: Context): File {
        // Falls back to internal storage when the external files directory is unavailable.
        val d = ctx.getExternalFilesDir("downloads") ?: File(ctx.filesDir, "downloads")
        if (!d.exists()) d.mkdirs()
        return d
    }

    fun all(ctx: Context): List<Task> = synchronized(lock) {
        // With no stored array, the result is an empty list.
        val s = Prefs.str(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE), KEY, null) ?: return emptyList()
        val list = mutableListOf<Task>()
        // Non-object entries are skipped. On malformed JSON, the tasks parsed before the error are
        // kept.
        try { val a = JSONArray(s); for (i in 0 until a.length()) a.optJSONObject(i)?.let { list.add(Task.fromJson(it)) } } catch (_: Exception) {}
        // Newest tasks come first.
        list.sortedByDescending { it.addedAt }
    }

    fun byId(ctx: Context, id: String): Task? = all(ctx).find { it.id == id }

    fun forMedia(ctx: Context, mediaId: String, kind: String): Task? = byId(ctx, "$kind-$mediaId")

    // لقطة مؤقتة للقراءة الكثيفة — بدون إعادة قراءة JSON لكل عنصر.
    private var memo: List<Task> = emptyList()
    private var memoAt = 0L
    /**
     * The snapshot is reused for 2500 ms. A memoAt of 0 forces a fresh read.
     */
    fun allCached(ctx: Context): List<Task> {
        val now = System.currentTimeMillis()
        if (memoAt == 0L || now - memoAt >= 2500) { memo = all(ctx); memoAt = now }
        return memo
    }
    fun forMediaCached(ctx: Context, mediaId: String, kind: String): Task? =
        allCached(ctx).find { it.id == "$kind-$mediaId" }

    /**
     * Resetting memoAt makes the next allCached call read again. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private fun save(ctx: Context, list: List<Task>) = synchronized(lock) {
        memoAt = 0L   // أي تعديل يبطل اللقطة — تُعاد القراءة عند الحاجة
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply()
    }

    private fun taskId(mediaId: String, kind: String) = "$kind-$mediaId"
    private fun safeName(s: String): String {
        // Replaces path-unsafe characters with underscores, so "a/b:c" becomes "a_b_c", then cuts
        // the result to 60 characters; a blank result becomes "media".
        val clean = s.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").trim()
        return if (clean.length > 60) clean.substring(0, 60) else clean.ifBlank { "media" }
    }

    /** يضيف ملفاً للتحميل (إن لم يكن مكتملاً) ويبدأ الخدمة. يُرجع معرف المهمة. */
    @Synchronized fun enqueue(ctx: Context, media: Media, url: String, title: String, section: String = ""): String? {
        if (url.isBlank()) return null
        val id = taskId(media.id, media.kind)
        val existing = byId(ctx, id)
        // A finished task returns its id without being requeued and without starting the service.
        if (existing != null && existing.state == DONE) return id // محفوظ محلياً بالفعل
        // An HLS playlist URL always gets the ts extension, whatever media.ext says.
        val ext = if (url.contains(".m3u8", ignoreCase = true)) "ts" else (media.ext?.takeIf { it.isNotBlank() } ?: "mp4")
        val file = File(dir(ctx), safeName(title) + "-${id}." + ext)
        // done starts at the length of any existing file, so a partial file counts as progress.
        // total is taken from the previous task, and addedAt is reset so the task moves to the
        // top.
        val task = Task(id, title, url, media.kind, media.logo, ext, media.toJson().toString(),
            QUEUED, existing?.total ?: 0, if (file.exists()) file.length() else 0, null,
            file.absolutePath, System.currentTimeMillis(),
            section = section.ifBlank { sectionForKind(media.kind) })
        // Drops any older entry with the same id before appending the new one.
        save(ctx, all(ctx).filter { it.id != id } + task)
        start(ctx)
        return id
    }

    /** يحدّث حالة/تقدّم مهمة. */
    @Synchronized fun setState(ctx: Context, id: String, state: String, error: String? = null, done: Long = -1, total: Long = -1) {
        val all = all(ctx).toMutableList()
        val i = all.indexOfFirst { it.id == id }
        if (i < 0) return
        val t = all[i]
        // The error is always replaced, so passing null clears it. A done or total of -1 keeps the
        // stored value.
        all[i] = t.copy(state = state, total = if (total >= 0) total else t.total,
            done = if (done >= 0) done else t.done, error = error)
        save(ctx, all)
    }

    /** تحديث التقدّم فقط. */
    @Synchronized fun updateProgress(ctx: Context, id: String, done: Long, total: Long) {
        val all = all(ctx).toMutableList()
        val i = all.indexOfFirst { it.id == id }
        if (i < 0) return
        // total changes only when it is positive, while done is always overwritten.
        val t = all[i]; all[i] = t.copy(total = if (total > 0) total else t.total, done = done)
        save(ctx, all)
    }

    /** يحفظ بصمة الملف (ETag) ورابطه (URI) إن أُعطيا. */
    @Synchronized fun setMeta(ctx: Context, id: String, etag: String? = null, uri: String? = null) {
        val all = all(ctx).toMutableList()
        val i = all.indexOfFirst { it.id == id }
        if (i < 0) return
        // Null arguments keep the stored values; an empty string still overwrites them.
        val t = all[i]; all[i] = t.copy(etag = etag ?: t.etag, uri = uri ?: t.uri)
        save(ctx, all)
    }

    /**
     * The PAUSED state is saved before the running transfer is cancelled.
     */
    fun pause(ctx: Context, id: String) { setState(ctx, id, PAUSED); DownloadService.cancelTask(id) }
    fun resume(ctx: Context, id: String) { setState(ctx, id, QUEUED); start(ctx) }
    @Synchronized fun remove(ctx: Context, id: String) {
        val t = byId(ctx, id) ?: return
        // Deletes both the final file and its ".part" file, and ignores any failure.
        try { File(t.file).delete(); File(t.file + ".part").delete() } catch (_: Exception) {}
        save(ctx, all(ctx).filter { it.id != id })
        DownloadService.cancelTask(id)
    }

    /** يشغّل خدمة التحميل. */
    fun start(ctx: Context) {
        try {
            val i = Intent(ctx, DownloadService::class.java)
            // API 26 and later need startForegroundService to start the service from the
            // background.
            if (Build.VERSION.SDK_INT >= 26) ContextCompat.startForegroundService(ctx, i) else ctx.startService(i)
        } catch (_: Exception) {}
    }

    /** يصحّح الحالة: ملف DONE غير موجود ⇒ رسالة خطأ، والتحميل الجاري يرجع لقائمة الانتظار. */
    @Synchronized fun reconcile(ctx: Context) {
        val all = all(ctx)
        if (all.isEmpty()) return
        val fixed = all.map { t ->
            when {
                // A DONE task stays DONE even when its file is missing; it only gets an error
                // text. When the file exists, done is filled from its length if it was 0.
                t.state == DONE -> {
                    val f = File(t.file)
                    val uriOk = t.uri.isNotBlank() && readable(ctx, t.uri)
                    val fileOk = f.exists() && f.length() > 0
                    if (uriOk || fileOk) {
                        t.copy(error = null, done = if (t.done > 0) t.done else if (fileOk) f.length() else t.total)
                    } else t.copy(error = "الملف مش موجود على الجهاز")
                }
                // Tasks still marked DOWNLOADING are put back in the queue.
                t.state == DOWNLOADING -> t.copy(state = QUEUED) // عالق
                else -> t
            }
        }
        // Data class equality means the store is written only when some task actually changed.
        if (fixed != all) save(ctx, fixed)
        // Restarts the service when any task is waiting, including ones requeued just above.
        if (fixed.any { it.state == QUEUED }) start(ctx)
    }

    /** تحقّق من إمكانية قراءة ملف/URI (موقع نظام الملفات أو مزوّد المحتوى). */
    private fun readable(ctx: Context, uri: String): Boolean = try {
        val u = Uri.parse(uri)
        // file: URIs are checked by existence; other URIs count as readable only if the content
        // resolver can open them.
        if (u.scheme == "file") File(u.path ?: "").exists()
        else ctx.contentResolver.openAssetFileDescriptor(u, "r")?.use { true } ?: false
    } catch (_: Exception) { false }

    /**
     * Paused, failed and done tasks do not count as pending.
     */
    fun hasPending(ctx: Context): Boolean = all(ctx).any { it.state == QUEUED || it.state == DOWNLOADING }

    /** المساحة المتاحة على قرص التحميل (بايت). */
    fun freeSpace(ctx: Context): Long = try { dir(ctx).usableSpace } catch (_: Exception) { 0L }
}
