/*
 * Caches now/next EPG pairs per stream id for ten minutes. Misses are fetched one at a time on a
 * single background thread, and results are delivered on the main thread.
 */
package com.eltetix.player.data

import android.os.Handler
import android.os.Looper
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * TV EPG store — lightweight, in-memory. Fetches short EPG per stream and caches
 * the now/next pair until it's older than STALE_MS.
 */
object EpgStore {
    private const val STALE_MS = 10 * 60 * 1000L   // 10 min

    data class NowNext(val now: EpgItem?, val next: EpgItem?)

    /**
     * Maps a stream id to its fetch time in milliseconds and the pair; entries are replaced on
     * refetch and removed only by clear.
     */
    private val cache = HashMap<String, Pair<Long, NowNext>>()
    private val exec = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val inflight = HashSet<String>()

    fun peek(streamId: String): NowNext? = synchronized(cache) {
        val s = cache[streamId] ?: return null
        if (System.currentTimeMillis() - s.first > STALE_MS) null else s.second
    }

    fun load(streamId: String, cb: (NowNext) -> Unit) {
        peek(streamId)?.let { cb(it); return }
        // A second load for an id already being fetched queues behind that fetch on the single
        // thread and gets the pair it cached.
        synchronized(inflight) { if (!inflight.add(streamId)) { exec.execute { peek(streamId)?.let { main.post { cb(it) } } }; return } }
        exec.execute {
            val api = Repo.apiOrNull()
            var v = NowNext(null, null)
            if (api != null) {
                val items = XtreamExtras.shortEpg(api, streamId, 4)
                val (now, next) = Epg.nowNext(items)
                v = NowNext(now, next)
            }
            // An empty result, including when no API is available, is cached too, so that id is
            // not refetched until it goes stale.
            synchronized(cache) { cache[streamId] = System.currentTimeMillis() to v }
            synchronized(inflight) { inflight.remove(streamId) }
            main.post { cb(v) }
        }
    }

    fun clear() = synchronized(cache) { cache.clear() }
}
