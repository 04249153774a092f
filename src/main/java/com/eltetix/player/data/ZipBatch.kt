/*
 * Streams a list of remote audio files, one after another, into a single ZIP archive on a
 * background thread. It writes to a ".zip.part" file and renames that to ".zip" only when the loop
 * ends without a cancel. Progress, completion, cancellation and errors all flow through publish,
 * which stores the latest State and notifies every registered listener. cancel only sets a
 * volatile flag, which the worker checks between reads and between items. estimate works on its
 * own and can be called before start to size the job.
 */
package com.eltetix.player.data

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Whole-reciter ZIP download — bundles the given surah audio files of a
 * reciter into one .zip in the Downloads dir.
 *
 * The work runs on its own daemon worker thread and publishes progress
 * through a static listener registry, independent of any screen. It stops
 * on [cancel], on an error, or when all items are done.
 */
object ZipBatch {

    data class State(
        val reciter: String,
        val total: Int,
        val done: Int,
        val current: String,     // surah currently being fetched (name)
        val bytes: Long,         // bytes downloaded so far
        val running: Boolean,
        val cancelled: Boolean = false,
        val error: String? = null,
        val file: File? = null   // finished archive
    )

    /**
     * Latest snapshot, written only by publish; volatile so other threads see the worker's
     * updates.
     */
    @Volatile var state: State? = null
        private set

    @Volatile private var cancel = false
    @Volatile private var worker: Thread? = null
    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()

    /**
     * Based on whether the worker thread is alive rather than on state.running, so a finished or
     * cancelled job allows a new start.
     */
    val isRunning: Boolean get() = worker?.isAlive == true

    fun addListener(l: (State) -> Unit) { listeners.add(l) }
    fun removeListener(l: (State) -> Unit) { listeners.remove(l) }
    /**
     * Listeners run on the publishing thread, which is the worker during a job. Their exceptions
     * are swallowed so one failing listener cannot stop the download or the other listeners.
     */
    private fun publish(s: State) { state = s; listeners.forEach { runCatching { it(s) } } }

    /** User-requested stop. Keeps the partial progress; the file is discarded. */
    fun cancel() {
        cancel = true
        // Published at once so listeners see the stop before the worker reaches its next check;
        // the worker later publishes its own final cancelled State.
        state?.let { publish(it.copy(running = false, cancelled = true)) }
    }

    /** Rough size estimate (HEAD probe of up to 3 tracks, averaged × count).
     *  0 if it can't tell. */
    fun estimate(urls: List<String>): Long {
        if (urls.isEmpty()) return 0L
        // Failed probes and missing or non-positive lengths are dropped. For example, sizes
        // 4000000 and 6000000 with one failed probe average to 5000000, which times 10 urls gives
        // 50000000.
        val sample = urls.take(3).mapNotNull { u ->
            runCatching {
                val c = (URL(u).openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"; connectTimeout = 8000; readTimeout = 8000
                    instanceFollowRedirects = true
                }
                val len = c.contentLengthLong; c.disconnect(); len
            }.getOrNull()?.takeIf { it > 0 }
        }
        // Integer division truncates the average before it is multiplied.
        return if (sample.isEmpty()) 0L else (sample.sum() / sample.size) * urls.size
    }

    /**
     * Start the background zip of [items] (number, name, url). Does nothing if
     * a zip is already running or [items] is empty.
     */
    fun start(ctx: Context, reciter: String, items: List<Triple<Int, String, String>>) {
        if (isRunning || items.isEmpty()) return
        // Reset before the first publish so a cancel from an earlier run does not stop this one.
        cancel = false
        // The application context is kept so the thread does not hold the caller's context for its
        // lifetime.
        val app = ctx.applicationContext
        publish(State(reciter, items.size, 0, "", 0, running = true))
        val t = Thread {
            val dir = Downloads.dir(app)
            // Characters not allowed in file names become underscores, and a name that is blank
            // after trimming falls back to "quran".
            val safe = reciter.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").trim().ifBlank { "quran" }
            val partial = File(dir, "$safe.zip.part")
            val out = File(dir, "$safe.zip")
            var done = 0
            var bytes = 0L
            try {
                if (partial.exists()) partial.delete()
                FileOutputStream(partial).use { fos ->
                    ZipOutputStream(BufferedOutputStream(fos, 64 * 1024)).use { zos ->
                        for ((num, name, url) in items) {
                            if (cancel) break
                            publish(State(reciter, items.size, done, name, bytes, running = true))
                            // Pads the number to three digits, so 7 with "Name" gives "007 -
                            // Name.mp3" and entries sort by number; Locale.US keeps the digits
                            // ASCII.
                            val entry = String.format(Locale.US, "%03d - %s.mp3", num, name)
                            zos.putNextEntry(ZipEntry(entry))
                            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                                connectTimeout = 15000; readTimeout = 25000
                                instanceFollowRedirects = true
                            }
                            try {
                                c.inputStream.use { inp ->
                                    val buf = ByteArray(64 * 1024)
                                    var lastPub = 0L
                                    // The cancel flag is checked once per 64 KB buffer, so a stop
                                    // lands within one read.
                                    while (!cancel) {
                                        val n = inp.read(buf); if (n <= 0) break
                                        zos.write(buf, 0, n)
                                        bytes += n
                                        val now = System.currentTimeMillis()
                                        // This caps updates at about four per second.
                                        if (now - lastPub > 250L) {   // throttle UI updates
                                            publish(State(reciter, items.size, done, name, bytes, running = true))
                                            lastPub = now
                                        }
                                    }
                                }
                            } finally { c.disconnect() }
                            // Breaks without closing the entry, since the archive is deleted after
                            // a cancel.
                            if (cancel) break
                            zos.closeEntry()
                            done++
                            publish(State(reciter, items.size, done, name, bytes, running = true))
                        }
                    }
                }
                // Both streams are already closed by use here, so the ZIP is complete before any
                // rename.
                if (cancel) {
                    partial.delete()
                    publish(State(reciter, items.size, done, "", bytes, running = false, cancelled = true))
                } else if (done == 0) {
                    partial.delete()
                    publish(State(reciter, items.size, 0, "", bytes, running = false,
                        error = "مفيش سور نزلت"))
                } else {
                    if (out.exists()) out.delete()
                    // If the rename fails, the finished .part file is reported instead.
                    val finalFile = if (partial.renameTo(out)) out else partial
                    publish(State(reciter, items.size, done, "", bytes,
                        running = false, file = finalFile))
                }
            } catch (e: Throwable) {
                try { partial.delete() } catch (_: Throwable) {}
                publish(State(reciter, items.size, done, "", bytes, running = false,
                    error = e.message ?: "وقف التحميل"))
            }
        }.apply { isDaemon = true }
        t.start()
        worker = t
    }
}
