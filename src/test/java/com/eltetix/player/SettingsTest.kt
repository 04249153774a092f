/*
 * Tests SettingsActivity, whose cards sit in rowsBox by index: some open a picker sheet, a dialog
 * with its own rowsBox, and others start another activity. pick clicks a card, clicks a row of the
 * sheet, then idles the main looper so the choice is applied. opened checks which activity was
 * started and builds it from that intent. After each test, back() resets the skin and the static
 * needsRecreate flag so neither leaks into the next test. The tests cover the stored display, skin
 * and concurrency choices, the sync worker's schedule and cancellation, and the entry rows.
 */
package com.eltetix.player

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkInfo
import com.eltetix.player.data.Diag
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.data.Sync
import com.eltetix.player.ui.AboutActivity
import com.eltetix.player.ui.PrivacyActivity
import com.eltetix.player.ui.ReportActivity
import com.eltetix.player.ui.SettingsActivity
import com.eltetix.player.ui.SpeedTestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(ctx)).setup()
    /**
     * Cards are addressed by child index, so reordering the rows changes what each index opens.
     */
    private fun card(a: Activity, i: Int): View = a.findViewById<LinearLayout>(R.id.rowsBox).getChildAt(i)
    /** Clicks card i, then row r of the picker sheet it opens. */
    private fun pick(a: Activity, i: Int, r: Int) {
        card(a, i).performClick()
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.rowsBox).getChildAt(r).performClick()
        // Handlers the row click posts run before the test reads stored values.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    private fun <T : Activity> opened(a: Activity, cls: Class<T>): ActivityController<T> {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup()
    }

    /**
     * Both values outlive a single test: the skin is stored, and needsRecreate is static.
     */
    @After fun back() { Skins.set(ctx, Skins.ALL[0].id); SettingsActivity.needsRecreate = false }

    @Test
    fun displaySkinAndConcurrencyPickersStoreTheChoice() {
        val c = open()
        val first = c.get()
        // Picking display profile 1 sets needsRecreate, and the controller's activity becomes a
        // new instance.
        pick(first, 0, 1)
        assertEquals(Display.PROFILES[1].id, Display.profileId(ctx))
        assertTrue(SettingsActivity.needsRecreate)
        assertNotSame(first, c.get())

        // Cleared here so the next assertion proves the skin pick sets the flag on its own.
        SettingsActivity.needsRecreate = false
        pick(c.get(), 1, 1)
        assertEquals("glass", Skins.current(ctx).id)
        assertTrue(SettingsActivity.needsRecreate)

        // Concurrency row 2 stores 10, and the card's subtitle is updated to match that label.
        pick(c.get(), 3, 2)
        assertEquals(10, Downloads.concurrency(ctx))
        assertEquals(Downloads.concurrencyLabel(10), card(c.get(), 3).findViewById<TextView>(R.id.tvSub).text.toString())
    }

    @Test
    fun syncRowSchedulesTheWorkerThatRefreshesTheLastAccount() {
        // The worker's constraints: battery not low, a validated network.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Marks the active network VALIDATED so the worker's network constraint is met.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val wm = Env.work
        Store.saveAccount(ctx, Env.account())
        // The account is saved and Repo is emptied, so only the worker's login can refill the
        // lists.
        Repo.reset()
        val a = open().get()
        // Sync row 0 stores 3 hours.
        pick(a, 2, 0)
        assertEquals(3, Store.syncHours(ctx))
        // The periodic work runs at once, logs in, refreshes the three kinds and, having
        // succeeded, waits ENQUEUED for its next period with no retry counted.
        val work = { wm.getWorkInfosForUniqueWork(Sync.WORK).get().single() }
        // Up to 30 s for the login and three refreshes.
        Env.await(30_000) {
            listOf("live", "movie", "series").all { Repo.count(it) > 0 } &&
                work().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0 }
        }
        assertEquals("demo", Repo.account!!.username)

        // Row 4 stores 0, which cancels the unique work.
        pick(a, 2, 4)
        assertEquals(0, Store.syncHours(ctx))
        Env.await { work().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun entryRowsOpenSpeedTestReportPrivacyAndAbout() {
        // Read only for the effect of evaluating Env.stubs before the speed test.
        Env.stubs
        val a = open().get()
        card(a, 5).performClick()
        val speed = opened(a, SpeedTestActivity::class.java).get()
        speed.findViewById<View>(R.id.btnStart).performClick()
        // Up to 40 s, until the upload figure shows Mbps. Ping and download are checked after
        // that.
        Env.await(40_000) { speed.findViewById<TextView>(R.id.tvUp).text.contains("Mbps") }
        assertTrue(speed.findViewById<TextView>(R.id.tvPing).text.endsWith(" ms"))
        assertTrue(speed.findViewById<TextView>(R.id.tvDown).text.contains("Mbps"))

        // A saved diagnostic appears in the report body. Clear empties both the view and
        // Diag.last.
        Diag.save(ctx, IllegalStateException("settings-test-boom"), "test")
        card(a, 6).performClick()
        val report = opened(a, ReportActivity::class.java).get()
        val body = report.findViewById<TextView>(R.id.tvBody)
        assertTrue(body.text.contains("settings-test-boom"))
        report.findViewById<View>(R.id.btnClear).performClick()
        assertFalse(body.text.contains("settings-test-boom"))
        assertEquals("", Diag.last(ctx))

        // Cards 7 and 8 open the privacy and about screens, and each must show its expected text.
        card(a, 7).performClick()
        assertTrue("سياسة الخصوصية" in Screen.texts(opened(a, PrivacyActivity::class.java).get().window.decorView))
        card(a, 8).performClick()
        assertTrue("01000000000" in Screen.texts(opened(a, AboutActivity::class.java).get().window.decorView))
    }
}
