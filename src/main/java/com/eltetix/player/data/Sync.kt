/*
 * Schedules or cancels the periodic background catalogue sync through WorkManager, using the hour
 * interval from Store.syncHours. SyncWorker runs only while a network is connected and the battery
 * is not low.
 */
package com.eltetix.player.data

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * مزامنة الكتالوج في الخلفية (WorkManager) عند توفّر الشبكة.
 * الفترة = إعداد "sync_hours" (0 = إيقاف).
 */
object Sync {
    const val WORK = "eltetix-sync"

    fun schedule(ctx: Context) {
        val hours = Store.syncHours(ctx)
        val wm = WorkManager.getInstance(ctx)
        // An interval of zero or less cancels any existing unique work instead of scheduling new
        // work.
        if (hours <= 0) { wm.cancelUniqueWork(WORK); return }
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, hours.toLong(), TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()
        // UPDATE keeps one request under this unique name, so calling schedule again after the
        // interval changes updates the request instead of adding a second one.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }
}
