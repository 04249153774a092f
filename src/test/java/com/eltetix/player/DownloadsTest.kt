/*
 * Drives the downloads feature end to end under Robolectric. Tasks are queued through
 * Downloads.enqueue, using stream URLs that XtreamApi builds against the stubs' panel.
 * DownloadService is then built from the intent that shadowOf(ctx) recorded as the next started
 * service, and it runs until it stops itself. Finished tasks are read back through Downloads.byId
 * and compared byte for byte with the files in the stubs' media folder. The screen tests open
 * DownloadsActivity, tap the movies segment, and read the row texts after forcing a layout. Since
 * service() takes a recorded start intent, the call that starts the service must come before the
 * service() that uses it.
 */
package com.eltetix.player

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.DownloadService
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.XtreamApi
import com.eltetix.player.ui.DownloadsActivity
import com.eltetix.player.ui.PlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Stubs
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * The application that Downloads and the service share. Its shadow records the service intents
     * that enqueue, resume and the downloads screen start.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so Env.account, and with it the stubs' panel, is first touched when a test builds a
     * URL. The slow-server test never builds one.
     */
    private val api by lazy { XtreamApi(Env.account()) }
    /**
     * The media files the downloads are checked against: movie.mp4 as a whole, and hls/seg0.ts to
     * seg2.ts for the HLS episode.
     */
    private val media = Stubs.dataDir().resolve("media").toFile()
    /**
     * Its length is the expected done and total of each finished movie. Its bytes from offset 3000
     * on are the expected tail of the resumed part.
     */
    private val movie = File(media, "movie.mp4").readBytes()

    /** Starts the service the way Downloads.start asked for it; runService waits until it stops itself. */
    private fun service() = Robolectric.buildService(DownloadService::class.java, shadowOf(ctx).nextStartedService!!).create().startCommand(0, 1).get()
    /**
     * Env.await idles the main looper between checks, so results that background threads post back
     * are handled before isStoppedBySelf is read. It fails after the default 15 s.
     */
    private fun runService() = service().also { svc -> Env.await { shadowOf(svc).isStoppedBySelf } }

    /**
     * Series ids get episode URLs and every other kind gets VOD URLs, and only the first candidate
     * URL is queued. The !! makes a refused enqueue fail the test at once. The default title gives
     * rows such as Film 999.
     */
    private fun enqueue(id: String, kind: String, ext: String, title: String = "Film $id") =
        Downloads.enqueue(ctx, Media(id, title, kind = kind, ext = ext),
            (if (kind == "series") api.episodeUrls(id, ext) else api.vodUrls(id, ext)).first(), title)!!

    /** The texts of the rows the downloads list shows. */
    private fun shown(rv: RecyclerView): List<String> { Env.await { true }; rv.layout(0, 0, rv.width, 4000); return Screen.texts(rv) }

    /** Taps the movies segment of the downloads screen and gives its list. */
    private fun movies(a: Activity): RecyclerView {
        // segRow holds one TextView per segment. The tap goes to the one whose text is the movies
        // label, and first() throws if no label matches.
        val seg = a.findViewById<ViewGroup>(R.id.segRow)
        (0 until seg.childCount).map { seg.getChildAt(it) as TextView }.first { it.text == "أفلام" }.performClick()
        return a.findViewById(R.id.rvDownloads)
    }

    @Test
    fun movieHlsAndFailingTasksRunToTheirEnd() {
        // Several jobs at once: none may lose another's writes (state, size, ETag).
        val mvs = listOf("201", "202", "203").map { enqueue(it, "movie", "mp4") }
        // An m3u8 episode: the finished task must be one .ts file holding the playlist's three
        // segments joined in order.
        val hls = enqueue("4001", "series", "m3u8")
        // The panel answers id 999 with 404, so this task must end FAILED with the Arabic
        // not-found message naming 404.
        val bad = enqueue("999", "movie", "mp4")
        runService()
        // The service must have created the downloads notification channel by the time it stops.
        assertTrue(ctx.getSystemService(NotificationManager::class.java).getNotificationChannel("downloads") != null)
        // Each movie must be DONE, with done equal to total equal to the file length, the exact
        // bytes on disk, and a non-blank ETag. The task id is the assertion message.
        for (mv in mvs) Downloads.byId(ctx, mv)!!.let {
            assertEquals(Downloads.DONE, it.state); assertEquals(movie.size.toLong(), it.done); assertEquals(it.done, it.total)
            assertArrayEquals(movie, File(it.file).readBytes()); assertTrue(it.id, !it.etag.isNullOrBlank())
        }
        Downloads.byId(ctx, hls)!!.let {
            // The expected body is seg0, seg1 and seg2 joined in that order. A skipped, repeated
            // or reordered segment breaks both the size check and the byte check.
            val segs = (0..2).map { i -> File(media, "hls/seg$i.ts").readBytes() }.reduce { a, b -> a + b }
            assertEquals(Downloads.DONE, it.state); assertTrue(it.file.endsWith(".ts")); assertEquals(segs.size.toLong(), it.done)
            assertArrayEquals(segs, File(it.file).readBytes())
        }
        Downloads.byId(ctx, bad)!!.let { assertEquals(Downloads.FAILED, it.state); assertEquals("الرابط مش موجود على السيرفر (404)", it.error) }
    }

    @Test
    fun pausedTaskResumesFromItsPartWithRange() {
        // The pause happens before any service run, so the task is PAUSED with its file path
        // already set, and the test can write a part there.
        val id = enqueue("201", "movie", "mp4")
        Downloads.pause(ctx, id)
        val t = Downloads.byId(ctx, id)!!
        assertEquals(Downloads.PAUSED, t.state)
        // A part that differs from the server's bytes: only a Range request keeps it.
        val part = ByteArray(3000) { 7 }
        // The part is 3000 bytes of value 7, unlike the movie's own bytes. A download that
        // restarted from zero would overwrite them.
        File(t.file).writeBytes(part)
        // Resume puts the task back in the queue. runService then builds the service from a
        // recorded start intent and waits for the run to end.
        Downloads.resume(ctx, id)
        runService()
        val done = Downloads.byId(ctx, id)!!
        assertEquals(Downloads.DONE, done.state); assertEquals(movie.size.toLong(), done.done)
        // For a movie of n bytes, the file must be 3000 sevens followed by movie[3000 until n].
        // That is exactly n bytes, which done also reports.
        assertArrayEquals(part + movie.copyOfRange(3000, movie.size), File(t.file).readBytes())
    }

    @Test
    fun downloadsScreenListsPlaysOffersResumesAndDeletes() {
        // The # in this title reaches the file's name, which the player URI check below relies on.
        val id = enqueue("201", "movie", "mp4", "Film #201")
        val bad = enqueue("999", "movie", "mp4")
        runService()
        // The login screen's downloads button is the way in. DownloadsActivity is built from the
        // intent that the button started.
        val login = Screen.launch().get()
        login.findViewById<TextView>(R.id.btnDownloads).performClick()
        val a = Robolectric.buildActivity(DownloadsActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Before a segment is tapped, the list shows no rows.
        assertTrue(shown(a.findViewById(R.id.rvDownloads)).isEmpty())
        val rv = movies(a)
        // After the movies tap, both the finished and the failed movie are listed. The finished
        // row carries the completed status with 7 KB of 7 KB and the play action.
        assertTrue(shown(rv).toString(), shown(rv).containsAll(listOf("Film #201", "مكتمل · 7 KB من 7 KB", "تشغيل", "Film 999")))
        // Typing 201 into the search box leaves Film #201 as the only title shown.
        a.findViewById<TextView>(R.id.etSearchDl).text = "201"
        assertEquals(listOf("Film #201"), shown(rv).filter { it.startsWith("Film") })
        val row = rv.getChildAt(0)
        // btnAction on a finished row starts PlayerActivity with the local file as the only entry
        // of its urls list.
        row.findViewById<TextView>(R.id.btnAction).performClick()
        val play = shadowOf(a).nextStartedActivity
        val file = File(Downloads.byId(ctx, id)!!.file)
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // The # in the file's name is escaped, so the player opens the whole path.
        assertEquals(file.path, Uri.parse(play.getStringArrayListExtra("urls")!!.single()).path)
        // btnOpen starts an intent that carries another one in EXTRA_INTENT. That inner intent's
        // URI has the app's fileprovider authority and a path of downloads_ext followed by the
        // file name.
        row.findViewById<TextView>(R.id.btnOpen).performClick()
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${ctx.packageName}.fileprovider", view.data!!.authority)
        assertEquals(listOf("downloads_ext", file.name), view.data!!.pathSegments)

        // Clearing the search brings both rows back. btnDlAll then puts the failed task back in
        // the queue as QUEUED.
        a.findViewById<TextView>(R.id.etSearchDl).text = ""
        a.findViewById<TextView>(R.id.btnDlAll).performClick()
        assertEquals(Downloads.QUEUED, Downloads.byId(ctx, bad)!!.state)
        a.findViewById<TextView>(R.id.btnSelAll).performClick()
        // Select-all counts both tasks, and the size shown is 7 KB, the same as the one finished
        // movie.
        assertEquals("محدد 2 · 7 KB", a.findViewById<TextView>(R.id.tvSelCount).text.toString())
        // Delete-all asks first. The dialog's positive button confirms, and the await lets the
        // store empty before the file on disk is checked.
        a.findViewById<TextView>(R.id.btnDelAll).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Env.await { Downloads.all(ctx).isEmpty() }
        assertFalse(file.exists())
        // shown() lays the list out again, so an empty adapter leaves no rows.
        assertTrue(shown(rv).isEmpty())
    }

    @Test
    fun screenPausesARunningJob() {
        // A 127.0.0.1 port that never answers keeps the job running until it is cancelled.
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { ss ->
            val id = Downloads.enqueue(ctx, Media("7", "Slow", kind = "movie"), "http://127.0.0.1:${ss.localPort}/7.mp4", "Slow")!!
            // The first service instance takes the job. The connection then hangs on the silent
            // port while the task reads DOWNLOADING.
            val svc = service()
            Env.await { Downloads.byId(ctx, id)!!.state == Downloads.DOWNLOADING }
            // Opening the screen puts the running task back in the queue (reconcile) and starts the service.
            val a = Robolectric.buildActivity(DownloadsActivity::class.java, Intent(ctx, DownloadsActivity::class.java)).setup().get()
            // This second service() uses the start intent that the screen recorded. svc is still
            // the first instance, whose self-stop is awaited below.
            service()
            val rv = movies(a)
            // The second text in the list is the row's status: the downloading label followed by a
            // dash.
            assertEquals("جاري التحميل · —", shown(rv)[1])
            val act = rv.getChildAt(0).findViewById<TextView>(R.id.btnAction)
            // While a task downloads, btnAction shows the stop label. Tapping it makes the first
            // instance stop itself and leaves the task PAUSED.
            assertEquals("إيقاف", act.text.toString())
            act.performClick()
            Env.await { shadowOf(svc).isStoppedBySelf }
            assertEquals(Downloads.PAUSED, Downloads.byId(ctx, id)!!.state)
        }
    }
}
