/*
 * Drives PlayerActivity under Robolectric the way real callers open it: a section list, the search
 * grid, a detail screen or the downloads list starts an intent, and player() takes that recorded
 * intent and builds the activity from it. Before each test, login() connects and goes online, and
 * stop() shuts players down after it. The helpers find views, wait through Env.tick until the
 * ExoPlayer is ready on an expected URI, find RecyclerView rows by their visible text, and pick
 * entries in list dialogs by index or label. The tests cover URL fallback, the channel panel,
 * D-pad zapping, catch-up with a stall and Retry, the preview player hand-off, and a download
 * replayed with seeking and resume.
 */
package com.eltetix.player

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Display
import com.eltetix.player.data.DownloadService
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.ui.DetailActivity
import com.eltetix.player.ui.DownloadsActivity
import com.eltetix.player.ui.PlayerActivity
import com.eltetix.player.ui.SearchActivity
import com.eltetix.player.ui.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

/** The player's jobs, opened the way their callers open them, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * A getter, so each use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, with connect first and online second.
     */
    @Before fun login() {
        Env.connect()
        Env.online()
    }

    /** A player left open would hang the next test's PlayerActivity.stopAll() under media3 1.8.0. */
    @After fun stop() = PlayerActivity.stopAll()

    /**
     * Generic so the call site picks the view type, either as v<PlayerView> or inferred from the
     * parameter, as in shown(p.v(...)).
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    /**
     * The cast throws if the PlayerView has no player or holds a Player that is not an ExoPlayer.
     */
    private fun exo(a: Activity) = a.v<PlayerView>(R.id.playerView).player as ExoPlayer
    /**
     * The safe-call chain ends in toString(), so a player with no item gives the string "null"
     * instead of throwing, and that never equals a real URL.
     */
    private fun uri(p: Player) = p.currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * STATE_READY is 3 and STATE_ENDED is 4, so an item that has already ended on this url also
     * counts.
     */
    private fun on(p: Player, url: String) = p.playbackState >= Player.STATE_READY && uri(p) == url
    /**
     * Used as an assertion: it waits with Env.tick until the player is ready on url.
     */
    private fun playing(a: Activity, url: String) = Env.tick { on(exo(a), url) }
    /**
     * INVISIBLE and GONE both read as not shown.
     */
    private fun shown(v: View) = v.visibility == View.VISIBLE

    /**
     * first throws NoSuchElementException if the id is not in the live list.
     */
    private fun live(id: String) = Repo.items("live", "").first { it.id == id }
    private fun section(kind: String) = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.intent(app, kind, false)).setup()
    private fun search(q: String): SearchActivity {
        val s = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_KIND, "live")).setup().get()
        Env.await { Repo.hasKind("live") }
        s.v<EditText>(R.id.etSearch).setText(q)
        return s
    }

    /** The player as the system starts it from the intent its caller sent. */
    private fun player(from: Activity): ActivityController<PlayerActivity> {
        // Consumes the intent the caller recorded, so a second call returns the next start, not
        // the same one.
        val i = shadowOf(from).nextStartedActivity
        // Checks that the caller targeted PlayerActivity, then builds from that exact intent so
        // the caller's extras, such as "urls", reach the player unchanged.
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        return Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text. Visibility is not
     * checked, so hidden views can match.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
    private fun row(rv: RecyclerView, text: String): View {
        // Only attached children are searched, so this waits until a row with that text is laid
        // out on screen, not just present in the adapter.
        Env.tick { (0 until rv.childCount).any { find(rv.getChildAt(it), text) != null } }
        // Returns the row's root view, not the TextView, so performClick reaches the item's own
        // click handler.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { find(it, text) != null }
    }
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).flatMap { Screen.texts(rv.getChildAt(it)) }

    /** The entries of the latest list dialog; pick clicks the one that reads label. */
    private fun entries(): List<String> {
        // Throws if the latest dialog is not an AlertDialog.
        val lv = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() }
    }
    private fun pick(i: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
    /**
     * indexOf gives -1 for a missing label; the assertion then fails with the label and the
     * current entries before pick(-1) can run.
     */
    private fun pick(label: String) = pick(entries().indexOf(label).also { assertTrue("$label in ${entries()}", it >= 0) })
    /**
     * Down then up, as a real key press arrives, both through the activity's dispatchKeyEvent.
     */
    private fun key(a: Activity, code: Int) { a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    @Test fun liveChannelFallsToItsNextUrlAndSwitchesFromThePanel() {
        val s = section("live").get()
        row(s.v(R.id.rvList), "Sport One").performClick()
        val pc = player(s)
        val p = pc.get()
        val urls = p.intent.getStringArrayListExtra("urls")!!
        // Sport One has no .m3u8: the first url fails, and the next one is tried
        assertTrue(urls[0].endsWith("/103.m3u8"))
        playing(p, urls[1])
        // Live playback hides the 10-second forward jump.
        assertFalse(shown(p.v(R.id.btnFwd10)))
        // Leaving the screen and coming back (Home, a call) plays the channel on: live has no play button.
        pc.pause().resume()
        assertTrue(exo(p).playWhenReady)

        p.v<View>(R.id.btnFav).performClick()
        assertTrue(Store.isFavourite(app, live("103")))
        // Full alpha marks the favourite button as set once the channel is stored.
        assertEquals(1f, p.v<View>(R.id.btnFav).alpha)

        p.v<View>(R.id.btnChannels).performClick()
        assertTrue(shown(p.v(R.id.panelChannels)))
        val cats = p.v<RecyclerView>(R.id.rvOverCats)
        row(cats, "Kids")
        // The letter filter drops entries that have no letters. The all-channels entry comes
        // first, then the categories in list order.
        assertEquals(listOf("كل القنوات", "News", "Sports", "Kids"), rows(cats).filter { it.any(Char::isLetter) })
        val chans = p.v<RecyclerView>(R.id.rvOverChannels)
        // Before a category is picked the panel lists a single channel. Picking News raises it to
        // 2, which Env.tick waits for.
        assertEquals(1, chans.adapter!!.itemCount)
        row(cats, "News").performClick()
        Env.tick { chans.adapter!!.itemCount == 2 }
        row(chans, "City News 24").performClick()
        // Choosing a channel closes the panel and retitles the player.
        assertFalse(shown(p.v(R.id.panelChannels)))
        assertEquals("City News 24", p.v<TextView>(R.id.tvTitle).text.toString())
        // Channel 102 plays its first url, unlike Sport One, which needed its second.
        playing(p, Repo.urlsFor(live("102"))[0])

        p.v<View>(R.id.btnBack).performClick()
        assertTrue(p.isFinishing)
    }

    /**
     * ForcedTv shadows a class in com.eltetix.player.data, and listing that package as
     * instrumented lets the shadow apply to it.
     */
    @Config(shadows = [ForcedTv::class], instrumentedPackages = ["com.eltetix.player.data"])
    @Test fun receiverZapsWithTheArrowKeysAndItsPanelListsFavourites() {
        val s = search("News")
        row(s.v(R.id.rvGrid), "Nile News").performClick()
        val p = player(s).get()
        // On the TV path the bottom bar stays hidden.
        assertFalse(shown(p.v(R.id.bottomBar)))
        // Marks Nile News as a favourite so the favourites category lists it later.
        p.v<View>(R.id.btnFav).performClick()

        // DPAD_DOWN moves to the next channel and shows the zap bar with its name and subtitle.
        // DPAD_UP goes back.
        key(p, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("City News 24", p.v<TextView>(R.id.tvZapName).text.toString())
        assertTrue(shown(p.v(R.id.zapBar)))
        assertEquals("قناة 2", p.v<TextView>(R.id.tvZapSub).text.toString())
        playing(p, Repo.urlsFor(live("102"))[0])
        key(p, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Nile News", p.v<TextView>(R.id.tvZapName).text.toString())
        playing(p, Repo.urlsFor(live("101"))[0])

        // DPAD_CENTER opens the channel panel.
        key(p, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(shown(p.v(R.id.panelChannels)))
        row(p.v(R.id.rvOverCats), "المفضلة ★").performClick()
        val chans = p.v<RecyclerView>(R.id.rvOverChannels)
        // Only the one starred channel is listed.
        Env.tick { chans.adapter!!.itemCount == 1 }
        row(chans, "Nile News")
        row(chans, "Nile News").performClick()
        assertEquals("Nile News", p.v<TextView>(R.id.tvTitle).text.toString())
    }

    @Test fun catchUpPlaysAnEndedProgrammeFromTheArchiveAndAStallOffersRetry() {
        val s = search("Nile")
        row(s.v(R.id.rvGrid), "Nile News").performClick()
        val p = player(s).get()
        // The catch-up button may appear after the player opens, so the test waits for it.
        Env.tick { shown(p.v(R.id.btnCatchup)) }
        playing(p, Repo.urlsFor(live("101"))[0])
        p.v<View>(R.id.btnCatchup).performClick()
        val items = entries()
        // Each entry reads as HH:MM, a middle dot, then a title.
        assertTrue(items.toString(), items.all { Regex("\\d\\d:\\d\\d · .+").matches(it) })
        val looper = shadowOf(exo(p).playbackLooper)
        // Pausing the playback looper holds the player's internal thread, so the archive item can
        // never become ready: this is the stall.
        looper.pause()
        pick(items.lastIndex)
        // The uri is read at once. The media item is set on the application side even while the
        // playback looper is held.
        val u = uri(exo(p))
        assertTrue(u, u.contains("/streaming/timeshift.php?") && u.contains("stream=101"))
        // the programme started within the channel's 3 archive days, not in 1970
        val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // start= is parsed in UTC with the pattern yyyy-MM-dd:HH-mm.
        val start = f.parse(Regex("start=([^&]+)").find(u)!!.groupValues[1])!!.time
        // 3 × 86,400,000 ms = 259,200,000 ms before now, up to now.
        assertTrue(u, start in System.currentTimeMillis() - 3 * 86_400_000L..System.currentTimeMillis())
        // the archive stream stalls (its player is held): after 18 s the error says try again, with its button
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(18))
        assertTrue(shown(p.v(R.id.llError)))
        assertTrue(shown(p.v(R.id.btnRetry)))
        // The looper is released before Retry so the new attempt can reach ready on the same
        // archive uri.
        looper.unPause()
        p.v<View>(R.id.btnRetry).performClick()
        assertFalse(shown(p.v(R.id.llError)))
        playing(p, u)
    }

    @Test fun previewHandsItsPlayerOnAndBackOnAScreenThatHasThePreview() {
        // The smart profile gives the section screen the preview pane used below.
        Display.setProfile(app, "smart")
        val sc = section("live")
        val s = sc.get()
        row(s.v(R.id.rvList), "Nile News").performClick()
        val preview = s.v<PlayerView>(R.id.pvPreview)
        val pl = preview.player!!
        Env.tick { on(pl, Repo.urlsFor(live("101"))[0]) }
        s.v<View>(R.id.previewPane).performClick()
        val pc = player(s)
        // assertSame: the preview's ExoPlayer instance moves into PlayerActivity, and no new
        // player is created.
        assertSame(pl, exo(pc.get()))
        playing(pc.get(), Repo.urlsFor(live("101"))[0])
        // The preview view gives up the player while the full screen holds it.
        assertNull(preview.player)
        sc.pause()
        // Pausing the section screen does not release the player it handed away.
        assertFalse((pl as ExoPlayer).isReleased)

        // Back, followed by the player's full teardown, hands the player back without releasing
        // it. The resumed section screen then shows it in its preview again.
        @Suppress("DEPRECATION") pc.get().onBackPressed()
        pc.pause().stop().destroy()
        assertFalse(pl.isReleased)
        sc.resume()
        assertSame(pl, preview.player)

        // the hand-off flag was used once: a player opened the usual way afterwards keeps its own on back
        val q = search("Sport")
        row(q.v(R.id.rvGrid), "Sport One").performClick()
        val p2 = player(q)
        // Sport One again falls back to its second url.
        playing(p2.get(), Repo.urlsFor(live("103"))[1])
        @Suppress("DEPRECATION") p2.get().onBackPressed()
        // An ordinary back leaves no hand-off pending.
        assertNull(SectionActivity.pendingBack)
    }

    /** Stretches a downloaded movie's track durations to 10 minutes, so there is room to seek and resume. */
    private fun lengthen(f: File) {
        val b = f.readBytes()
        // The loop bound keeps i + 24 + 4 inside the array. ISO_8859_1 maps each byte to one char,
        // so the four chars are the box type. Offset 24 from the type is the 32-bit duration field
        // of a version-0 tkhd box, written big-endian, as ByteBuffer does by default. The player
        // later reports 600_000 as the duration.
        for (i in 0 until b.size - 28) if (String(b, i, 4, Charsets.ISO_8859_1) == "tkhd") ByteBuffer.wrap(b).putInt(i + 24, 600_000)
        f.writeBytes(b)
    }

    @Test fun movieDownloadsAndReplaysFromDownloadsWithSeekProgressAndResume() {
        var movies = false
        Repo.loadKind("movie", false) { movies = true }
        // loadKind reports completion through its callback, and Env.await polls for that flag.
        Env.await { movies }
        val m = Repo.items("movie", "").first { it.id == "201" }
        // Declares picture-in-picture support so the PiP button can enter that mode.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(app, m)).setup().get()
        detail.v<View>(R.id.btnPlay).performClick()
        val pc = player(detail)
        val p = pc.get()
        playing(p, Repo.urlsFor(m)[0])
        // Waits for actual playback before toggling, so each click flips a settled state.
        Env.tick { exo(p).isPlaying }
        p.v<View>(R.id.btnPlayPause).performClick()
        assertFalse(exo(p).playWhenReady)
        p.v<View>(R.id.btnPlayPause).performClick()
        assertTrue(exo(p).playWhenReady)

        p.v<View>(R.id.btnTracks).performClick()
        // The tracks menu opens a submenu, and picking 1.5× sets the player speed.
        pick("سرعة العرض…")
        pick("1.5×")
        assertEquals(1.5f, exo(p).playbackParameters.speed)
        p.v<View>(R.id.btnQuality).performClick()
        // A stream with a single quality shows a toast instead of a quality list.
        assertEquals("القناة دي بجودة واحدة — مفيش جودات تتبدل", ShadowToast.getTextOfLatestToast())

        p.v<View>(R.id.btnPip).performClick()
        assertTrue(p.isInPictureInPictureMode)
        // In picture-in-picture mode, pausing the activity leaves playback running.
        pc.pause()
        assertTrue(exo(p).playWhenReady)
        pc.resume()

        p.v<View>(R.id.btnTracks).performClick()
        pick("مؤقت النوم…")
        pick("15 دقيقة")
        // Advancing the main looper 15 minutes fires the sleep timer, which stops playWhenReady.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertFalse(exo(p).playWhenReady)

        p.v<View>(R.id.btnDl).performClick()
        // The tap only queues the download. The service start is recorded, and Robolectric does
        // not run it, so the test builds and starts it itself.
        assertEquals("queued", Downloads.forMedia(app, "201", "movie")?.state)
        val svc = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, svc.component?.className)
        Robolectric.buildService(DownloadService::class.java, svc).create().startCommand(0, 1)
        Env.await { Downloads.forMedia(app, "201", "movie")?.state == "done" }
        @Suppress("DEPRECATION") p.onBackPressed()
        pc.pause().stop().destroy()

        val task = Downloads.forMedia(app, "201", "movie")!!
        val dl = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        // The file is stretched to 10 minutes before playback so seeks and resume have room.
        lengthen(File(task.file))
        val seg = dl.v<ViewGroup>(R.id.segRow)
        find(seg, Downloads.sectionLabel(Downloads.SEC_MOVIES))!!.performClick()
        row(dl.v(R.id.rvDownloads), m.name).findViewById<View>(R.id.btnAction).performClick()
        val p2c = player(dl)
        val p2 = p2c.get()
        // The download plays from its local file URI.
        playing(p2, Uri.fromFile(File(task.file)).toString())
        assertEquals(600_000L, exo(p2).duration)
        Env.tick { exo(p2).isPlaying }
        val pp = p2.v<View>(R.id.btnPlayPause)
        pp.performClick()
        // Clicks a jump button and waits until the position is exactly to.
        fun seek(id: Int, to: Long) { p2.v<View>(id).performClick(); Env.tick { exo(p2).currentPosition == to } }
        // At under 10 s in, going back 10 s clamps to 0.
        seek(R.id.btnBack10, 0L)
        // after a second of play the jumps count from where it got to
        pp.performClick()
        Env.tick { exo(p2).currentPosition >= 1000 }
        pp.performClick()
        val at = exo(p2).currentPosition
        // From position at: +30 s gives at+30,000, +10 s gives at+40,000, −10 s gives at+30,000,
        // and −30 s returns to at.
        for ((id, d) in listOf(R.id.btnFwd30 to 30_000L, R.id.btnFwd10 to 40_000L, R.id.btnBack10 to 30_000L, R.id.btnBack30 to 0L)) seek(id, at + d)
        val bar = p2.v<SeekBar>(R.id.seek)
        // The listener is driven directly. Progress 500 of 1000 maps to 500/1000 × 600,000 =
        // 300,000 ms, shown as 5:00, and the seek happens on stop-tracking.
        val l = shadowOf(bar).onSeekBarChangeListener
        l.onStartTrackingTouch(bar)
        bar.progress = 500
        l.onProgressChanged(bar, 500, true)
        assertEquals("5:00", p2.v<TextView>(R.id.tvPos).text.toString())
        l.onStopTrackingTouch(bar)
        Env.tick { exo(p2).currentPosition == 300_000L }
        p2c.pause().stop().destroy()
        // Tearing the player down stores 300,000 ms as the movie's progress.
        assertEquals(300_000L, Store.progressOf(app, m))

        row(dl.v(R.id.rvDownloads), m.name).findViewById<View>(R.id.btnAction).performClick()
        val p3 = player(dl).get()
        // A reopened player waits, paused, behind the resume dialog that names 5:00.
        Env.tick { ShadowDialog.getLatestDialog()?.isShowing == true && !exo(p3).playWhenReady }
        val d = ShadowDialog.getLatestDialog()
        assertTrue(Screen.texts(d.window!!.decorView).contains("فيه مشاهدة محفوظة عند 5:00."))
        find(d.window!!.decorView, "كمّل من مكان ما وقفت")!!.performClick()
        // Continuing resumes from at least 300,000 ms and starts playing.
        Env.tick { exo(p3).currentPosition >= 300_000L && exo(p3).playWhenReady }
        // A stall there (its player held while it seeks): Retry goes on from that point, not from 0.
        val held = shadowOf(exo(p3).playbackLooper).apply { pause() }
        try {
            p3.v<View>(R.id.btnFwd10).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            assertTrue(shown(p3.v(R.id.llError)))
        } finally { held.unPause() }
        p3.v<View>(R.id.btnRetry).performClick()
        // Retry keeps the position past 300,000 ms, not 0.
        assertTrue(exo(p3).currentPosition > 300_000L)
    }

    @Test fun episodePlaysFromItsFirstUrlWithItsInfoCardAndTranslatedPlot() {
        var series = false
        Repo.loadKind("series", false) { series = true }
        Env.await { series }
        val m = Repo.items("series", "").first { it.id == "301" }
        val host = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(app, m)).setup().get()
        val ep = "Family House S01E01 - The New Roof"
        // The episode row's label is its number and title. The button inside the row starts the
        // player.
        row(host.v(R.id.rvEpisodes), "حلقة 1 · $ep").findViewById<View>(R.id.btnPlayEp).performClick()
        val p = player(host).get()
        val urls = p.intent.getStringArrayListExtra("urls")!!
        // The episode's first url is the .mp4 under the series path, and it plays.
        assertTrue(urls[0].endsWith("/series/demo/demo123/4001.mp4"))
        playing(p, urls[0])
        assertTrue(shown(p.v(R.id.cardInfo)))
        assertEquals(ep, p.v<TextView>(R.id.tvInfoTitle).text.toString())
        assertEquals("S01E01", p.v<TextView>(R.id.tvInfoSub).text.toString())
        val plot = p.v<TextView>(R.id.tvInfoPlot)
        // Waits until the plot holds at least one char in the Arabic block U+0600–U+06FF.
        Env.tick { plot.text.any { it in '\u0600'..'\u06FF' } }
    }
}
