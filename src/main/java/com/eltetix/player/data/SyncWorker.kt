/*
 * Reconnects the most recently stored account in the background and then refreshes data, blocking
 * the worker thread on latches because both steps report back through callbacks. With no stored
 * account the job ends as success, and a connect that times out or reports an error returns retry.
 */
package com.eltetix.player.data

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Background refresher. Resolves the last account from persisted [Store], reconnects
 * headlessly, then refreshes the catalog. Returns success on completion or retry on a
 * failed or timed-out connect so WorkManager backs off.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val acc = Store.lastAccount(ctx) ?: return Result.success()
        Repo.attach(ctx)

        // Reconnect, bounded wait.
        val connErr = AtomicReference<Any?>(null)
        val connLatch = CountDownLatch(1)
        Repo.connect(acc) { err -> connErr.set(err); connLatch.countDown() }
        if (!connLatch.await(90, TimeUnit.SECONDS)) return Result.retry()
        if (connErr.get() != null) return Result.retry()

        // Refresh everything, wait until the callback has fired three times.
        val left = AtomicInteger(3)
        val done = CountDownLatch(1)
        // Each callback decrements the counter, and the latch opens on the third call; later calls
        // only push the counter below zero.
        Repo.refreshAll { if (left.decrementAndGet() <= 0) done.countDown() }
        // The await result is ignored, so the job reports success even if fewer than three
        // callbacks arrive within 120 seconds.
        done.await(120, TimeUnit.SECONDS)
        return Result.success()
    }
}
