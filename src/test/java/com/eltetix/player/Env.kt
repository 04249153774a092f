package com.eltetix.player

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.eltetix.player.data.Account
import com.eltetix.player.data.Img
import com.eltetix.player.data.Radio
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Translate
import com.eltetix.player.ui.SpeedTestActivity
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Stubs
import java.time.Duration

/** Test and start helpers: the stand-ins of stubs/, the settings pointed at them, and waiting. */
object Env {

    /** Started once for the whole run, on 127.0.0.1. */
    val stubs: Stubs by lazy { Stubs.start().also { point(it.settings()) } }

    private fun point(s: Map<String, String>) {
        Radio.API = s.getValue("Radio.API")
        Radio.STATIONS = s.getValue("Radio.STATIONS")
        Translate.GTX = s.getValue("Translate.GTX")
        Translate.MYMEMORY = s.getValue("Translate.MYMEMORY")
        Img.TMDB = s.getValue("Img.TMDB")
        SpeedTestActivity.SPEED = s.getValue("SpeedTestActivity.SPEED")
        SpeedTestActivity.PING_HOST = s.getValue("SpeedTestActivity.PING_HOST")
        SpeedTestActivity.PING_PORT = s.getValue("SpeedTestActivity.PING_PORT").toInt()
    }

    /** An Xtream account of the stand-in panel (stubs/data/xtream/accounts.json). */
    fun account(user: String = "demo", password: String = "demo123", label: String = "") =
        Account("XTREAM", stubs.xtream.baseUrl(), user, password, label = label)

    /** Logs in to the stand-in panel and waits until the login has succeeded. */
    fun connect(account: Account = account()) {
        var err: Throwable? = null; var done = false
        Repo.connect(account) { err = it; done = true }
        await { done }; assertNull(err)
    }

    /** WorkManager, initialised once for the run as the build recipe says (work-testing is not served). */
    val work: WorkManager by lazy {
        val app = RuntimeEnvironment.getApplication()
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
        WorkManager.getInstance(app)
    }

    /** Runs the main looper until cond holds; background threads get their time between runs. */
    fun await(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("condition not met in $timeoutMs ms")
    }

    /** Like await, but moves the main looper's clock on in 100 ms steps: timers and ExoPlayer follow it. */
    fun tick(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Gives the device a network with internet, as the player's retry checks before it tries again. */
    fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
