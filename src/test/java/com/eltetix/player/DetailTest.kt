/*
 * Checks DetailActivity for a movie, a series and an episode reached from continue watching: the
 * page's info, the play button with and without a saved position, downloads and favourites. open
 * loads a kind through Repo and builds the screen from one of its items. started pops the intent
 * the screen last fired, asserts that it targets PlayerActivity and decodes its urls and Media, so
 * every press of play is followed by one started call. Saved positions live in Store, which sets
 * the play button's resume label and must find the Media the player is given.
 */
package com.eltetix.player

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.ui.ContinueActivity
import com.eltetix.player.ui.DetailActivity
import com.eltetix.player.ui.PlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailTest {

    /** Logs in to the stand-in panel, loads [kind] and opens its item [id] as SectionActivity does. */
    private fun open(kind: String, id: String): DetailActivity {
        Env.connect()
        // loadKind reports through a callback, so these locals capture its error and its
        // completion for the await below.
        var err: Throwable? = null; var done = false
        Repo.loadKind(kind, true) { err = it; done = true }
        Env.await { done }; assertNull(err)
        // first throws if the panel does not list the id, which fails the test before the screen
        // is built.
        val m = Repo.items(kind, "").first { it.id == id }
        return Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(RuntimeEnvironment.getApplication(), m)).setup().get()
    }

    /** The player intent [a] started: its urls and its Media. */
    private fun started(a: DetailActivity): Pair<List<String>, Media> {
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component!!.className)
        // The media extra is JSON, so Media.fromJson rebuilds the object the player would save
        // progress under.
        return i.getStringArrayListExtra("urls")!! to Media.fromJson(JSONObject(i.getStringExtra("media")!!))
    }

    @Test
    fun movieShowsItsInfoPlaysDownloadsAndStars() {
        // 65 s saved for movie 201 before opening gives the resume label 1:05, shown below.
        Store.saveProgress(RuntimeEnvironment.getApplication(), Media("201", "", kind = "movie"), 65_000, 0)
        val a = open("movie", "201")
        // The meta line fills in later, so the wait on Egypt comes before any text is read.
        Env.await { a.findViewById<TextView>(R.id.tvMeta).text.contains("Egypt") }
        val shown = Screen.texts(a.window.decorView)
        for (t in listOf("The Long Road", "2021 · 01:42:00 · ★ 7.4 · Egypt · 13+", "Action · Drama", "إخراج: Karim Adel",
                "A young driver crosses the desert to bring his brother home before the storm."))
            assertTrue("$t in $shown", t in shown)
        // All three cast entries reach the cast list.
        assertEquals(3, a.findViewById<RecyclerView>(R.id.rvCast).adapter!!.itemCount)

        val play = a.findViewById<TextView>(R.id.btnPlay)
        assertEquals("كمّل من 1:05", play.text.toString())
        play.performClick()
        val (urls, m) = started(a)
        // The link path is built from the kind, the account's credentials, the id and the
        // extension.
        assertTrue(urls.toString(), urls[0].endsWith("/movie/demo/demo123/201.mp4"))
        assertEquals("201" to "movie", m.id to m.kind)
        // A long press starts over: the position is dropped and the player starts again.
        play.performLongClick()
        // The long press both starts the player again with the same urls and stores position 0 for
        // this Media.
        assertEquals(urls to 0L, started(a).first to Store.progressOf(a, m))
        assertEquals("تشغيل", play.text.toString())

        a.findViewById<TextView>(R.id.btnDownload).performClick()
        // A download's id joins the kind and the item id, movie-201, and it keeps the first play
        // URL.
        assertEquals(urls[0], Downloads.all(a).single { it.id == "movie-201" }.url)
        a.findViewById<android.view.View>(R.id.btnFav).performClick()
        assertTrue(Store.isFavourite(a, m))

        // The plot the panel gave the page reaches the player's info card, which translates it.
        play.performClick()
        val p = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(a).nextStartedActivity).setup()
        // Any character in U+0600 to U+06FF counts as translated text reaching the plot.
        Env.tick { p.get().findViewById<TextView>(R.id.tvInfoPlot).text.any { it in '\u0600'..'\u06FF' } }
        // The player is taken through pause, stop and destroy, so it does not keep running into
        // the next test.
        p.pause().stop().destroy()
    }

    @Test
    fun episodeFromContinueWatchingPlaysItsOwnLinkWithTheResumeOffer() {
        Env.connect()
        // Progress is saved under episode 4003 with extension mkv, the Media that the continue row
        // opens details from.
        Store.saveProgress(RuntimeEnvironment.getApplication(), Media("4003", "Family House S02E01 - Back Home", kind = "series", ext = "mkv"), 65_000, 1_800_000)
        val c = Robolectric.buildActivity(ContinueActivity::class.java).setup().get()
        val rv = c.findViewById<RecyclerView>(R.id.rvItems)
        Env.await { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val a = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(c).nextStartedActivity).setup().get()
        // The page offers to resume; the player gets the episode's own link and the Media its position is saved under.
        val play = a.findViewById<TextView>(R.id.btnPlay)
        assertEquals("كمّل من 1:05", play.text.toString())
        play.performClick()
        val (urls, m) = started(a)
        assertTrue(urls.toString(), urls[0].endsWith("/series/demo/demo123/4003.mkv"))
        // Looking up the player's Media still finds 65 s, so the position keeps landing under the
        // same key.
        assertEquals(65_000L, Store.progressOf(a, m))
    }

    @Test
    fun seriesShowsSeasonsAndItsEpisodesPlayAndDownloadAsSeriesMedia() {
        val a = open("series", "301")
        val chips = a.findViewById<LinearLayout>(R.id.llSeasonChips)
        val rv = a.findViewById<RecyclerView>(R.id.rvEpisodes)
        // Two season chips once the series has loaded. The first season lists two episodes.
        Env.await { chips.childCount == 2 }
        assertTrue(Screen.texts(a.window.decorView).contains("A big family shares one old house and every day brings a new problem."))
        assertEquals(2, rv.adapter!!.itemCount)

        chips.getChildAt(1).performClick()
        // Chip 1 switches to a season with one episode. The wait also covers its view holder being
        // bound before the row is used.
        Env.await { rv.adapter!!.itemCount == 1 && rv.findViewHolderForAdapterPosition(0) != null }
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<android.view.View>(R.id.btnPlayEp).performClick()
        val (urls, m) = started(a)
        assertTrue(urls.toString(), urls[0].endsWith("/series/demo/demo123/4003.mkv"))
        assertEquals("4003" to "series", m.id to m.kind)

        row.findViewById<android.view.View>(R.id.btnDl).performClick()
        val t = Downloads.all(a).single { it.id == "series-4003" }
        // An episode download stays in the series section, with sectionOf giving SEC_SERIES and
        // the same link the player got.
        assertEquals(urls[0] to Downloads.SEC_SERIES, t.url to t.sectionOf())
    }
}
