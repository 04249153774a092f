/*
 * Drives the browsing screens through Robolectric against the panel that Env connects to. Each
 * test starts logged in from the @Before hook, builds activities with open(), and then clicks
 * rows, answers dialogs and reads texts through the small helpers below. Screen.rows, Screen.all
 * and Screen.texts walk view trees. Env.await, Env.tick and idle run background work or the main
 * looper until a condition holds, so every assertion comes after a wait. Repo and Store are
 * process-wide, so login resets and reattaches Repo before each test, and PlayerActivity.stopAll
 * runs after each one.
 */
package com.eltetix.player

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.eltetix.player.Screen.rows
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.ui.ContinueActivity
import com.eltetix.player.ui.DetailActivity
import com.eltetix.player.ui.LoginActivity
import com.eltetix.player.ui.MainActivity
import com.eltetix.player.ui.NavBar
import com.eltetix.player.ui.PlayerActivity
import com.eltetix.player.ui.SearchActivity
import com.eltetix.player.ui.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.RawHttp
import stubs.Stubs
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The browsing screens' jobs (sections, favourites, search, continue, accounts, share) against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    /**
     * A getter, so each access returns the current application instead of one value stored when
     * the instance was built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** Logged in with demo, as the login screen leaves the app. */
    @Before fun login() {
        // Repo is reset and reattached first, so items and a login from an earlier test do not
        // carry into this one.
        Repo.reset(); Repo.attach(ctx)
        Env.connect(Env.account(label = "Demo"))
        // Repo.account is non-null only because connect has just set it. Saving it puts Demo among
        // the stored accounts that the accounts sheet test expects.
        Store.saveAccount(ctx, Repo.account!!)
    }

    /** A player left open would hang the next test's PlayerActivity.stopAll() under media3 1.8.0. */
    @After fun stop() = PlayerActivity.stopAll()

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * views are laid out before the test reads them.
     */
    private inline fun <reified T : Activity> open(i: Intent): T = Robolectric.buildActivity(T::class.java, i).setup().get()
    /**
     * With fav set to true the section opens as its favourites view, which has the per-kind tabs
     * used below.
     */
    private fun section(kind: String, fav: Boolean = false) = open<SectionActivity>(SectionActivity.intent(ctx, kind, fav))
    /**
     * Item rows carry tvName and category rows carry tvCat. The elvis takes whichever one
     * findViewById finds, so one helper reads both lists.
     */
    private fun names(a: Activity, id: Int) = rows(a, id).map { (it.findViewById<TextView>(R.id.tvName) ?: it.findViewById(R.id.tvCat)).text.toString() }
    /** The header's item count (the rail's rows have a tvCount of their own). */
    private fun count(a: Activity) = (a.findViewById<View>(R.id.tvTitle).parent as View).findViewById<TextView>(R.id.tvCount).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity removes the intent from the shadow's queue, so each call sees the next
     * started screen and never the same one twice.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due. idle(0) runs only
     * what is already due.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * A missing player gives null, which == true turns into false, so the wait continues until the
     * player is READY on exactly this URI.
     */
    private fun playing(v: PlayerView, url: String) = Env.tick { v.player?.let { it.playbackState == Player.STATE_READY && it.currentMediaItem?.localConfiguration?.uri.toString() == url } == true }
    /**
     * Assumes that the latest dialog is a list AlertDialog. The position i is also passed as the
     * row id.
     */
    private fun pickItem(i: Int) { (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong()) }
    /** The clickable rows of a dialog built in code, and its text box. */
    private fun dialogRows(d: Dialog) = Screen.all(d.window!!.decorView).filter { it is ViewGroup && it.isClickable }.map { it as ViewGroup }
    /**
     * The label only has to be contained in a row text. first throws when no row matches, so a
     * missing entry fails the test at once.
     */
    private fun row(d: Dialog, label: String) = dialogRows(d).first { Screen.texts(it).any { t -> label in t } }
    /**
     * Fills the first EditText of the latest AlertDialog and presses its positive button. idle(0)
     * then runs what the click posted before the caller asserts.
     */
    private fun answer(text: String) = (dialog() as AlertDialog).let {
        Screen.all(it.window!!.decorView).filterIsInstance<EditText>().first().setText(text); it.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0) }

    /**
     * A 1280 by 720 dp landscape screen together with the smart profile gives the layout that has
     * the category rail and the preview pane.
     */
    @Test @Config(qualifiers = "w1280dp-h720dp-land")
    fun liveOnTvRailFavouriteCategorySearchAndInlinePreview() {
        Display.setProfile(ctx, "smart")
        // The PIN and the lock on category 1 are set before the screen opens, so the rail's News
        // row, index 1 after the all row, has to ask for the PIN.
        Store.setPin(ctx, "1234"); Store.toggleLocked(ctx, "1")
        val a = section("live")
        // Loading is asynchronous, so the header count is the signal that the rail and the list
        // are bound.
        Env.await { count(a) == "4 قناة" }
        assertEquals(listOf("الكل", "News", "Sports", "Kids"), names(a, R.id.rvCats))
        // News is locked: the rail asks for the PIN before it opens it, as the phone picker does.
        val all = text(a, R.id.tvTitle)
        rows(a, R.id.rvCats)[1].performClick()
        // The title still shows the all-items title, so the click alone did not open the locked
        // category.
        assertEquals(all, text(a, R.id.tvTitle))
        answer("1234")
        assertEquals("News", text(a, R.id.tvTitle))
        assertEquals(listOf("Nile News", "City News 24"), names(a, R.id.rvList))
        // Long press: the whole category becomes a favourite.
        rows(a, R.id.rvCats)[2].performLongClick()
        // Favourites hold category ids, not names: the Sports row at index 2 is saved as id 2.
        assertEquals(setOf("2"), Store.favCategories(ctx, "live"))
        // The list filters as the text changes, with no submit, and matching ignores case: city
        // finds City News 24.
        a.findViewById<EditText>(R.id.etSearch).setText("city")
        assertEquals(listOf("City News 24"), names(a, R.id.rvList))
        // OK plays the channel's HLS link in the preview pane, OK again fills the screen, Back returns.
        rows(a, R.id.rvList)[0].performClick()
        // The expected link is the first URL that Repo builds for this channel, looked up in the
        // full live list.
        val url = Repo.urlsFor(Repo.items("live", "").first { it.name == "City News 24" })[0]
        playing(a.findViewById(R.id.pvPreview), url)
        assertTrue(url, url.endsWith(".m3u8"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pvPreview).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvPreviewHint).visibility)
        assertEquals("City News 24", text(a, R.id.tvPreviewName))
        // Two parents up from the list is its column. Its width is compared after leaving full
        // screen.
        val listColumn = a.findViewById<View>(R.id.rvList).parent.parent as View
        val width = listColumn.width
        rows(a, R.id.rvList)[0].performClick()
        // Full screen shows as the rail going GONE.
        assertEquals(View.GONE, a.findViewById<View>(R.id.rail).visibility)
        a.onBackPressed(); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rail).visibility)
        // width > 0 proves that the column was laid out, so the equality checks that Back restores
        // its width rather than comparing two zeros.
        assertTrue(width > 0); assertEquals(width, listColumn.width)
    }

    @Test @Config(qualifiers = "w1280dp-h720dp-land")
    fun focusedChannelIsTheOneThePreviewPaneOpens() {
        Display.setProfile(ctx, "smart")
        val a = section("live")
        Env.await { count(a) == "4 قناة" }
        idle(600)   // the first-open focus has landed on the first channel
        val row = rows(a, R.id.rvList)[2]
        // The focus listener is called directly, as a D-pad move would call it. The preview name
        // follows the focused row without a click.
        row.onFocusChangeListener.onFocusChange(row, true)
        assertEquals("Sport One", text(a, R.id.tvPreviewName))
        // OK plays it in the preview, whose .m3u8 the panel refuses; the full player takes that player on and plays the .ts
        Env.online()
        row.performClick()
        // The preview player must already be in error before the pane is clicked, so the full
        // player takes over a failed player.
        Env.tick { a.findViewById<PlayerView>(R.id.pvPreview).player?.playerError != null }
        click(a, R.id.previewPane)
        val i = started(a)
        assertEquals("Sport One", i.getStringExtra("title"))
        // Index 1 of urls is the link after the refused first one. The full player has to reach
        // READY on it.
        playing(open<PlayerActivity>(i).findViewById(R.id.playerView), i.getStringArrayListExtra("urls")!![1])
    }

    @Test
    fun aPosterThatJoinedAFailedPrefetchLoadsItselfAndARowWithNoPictureStaysEmpty() {
        // The prefetch's request fails while the poster on screen waits on it; the poster then fetches it again.
        val png = Stubs.dataDir().resolve("images/placeholder.png").toFile().readBytes()
        // Counts every request that the server answers.
        val hits = AtomicInteger()
        // The stand-ins' raw server closes the https try at once; a GET is answered after 300 ms, the first with 500.
        val srv = RawHttp.start { Thread.sleep(300); if (hits.getAndIncrement() == 0) RawHttp.Response.text(500, "down") else RawHttp.Response(200, "image/png", png) }
        try {
            val url = srv.base() + "/p.png"
            val v = ImageView(ctx)
            open<Activity>(Intent(ctx, Activity::class.java)).setContentView(v)
            // Prefetches the one item's logo before the visible load asks for the same URL at the
            // same 100 by 150.
            Img.prefetch(listOf(Media("1", "P", logo = url)), 0, 1, 100, 150)
            Img.load(v, url, 100, 150)
            // A bitmap can appear only after a second request that succeeds, because the first one
            // returned 500.
            Env.await { (v.drawable as? BitmapDrawable)?.bitmap?.let { it.width == 60 && it.height == 90 } == true }
            // The row is rebound with no picture while another picture is still on its way: it stays empty.
            Img.load(v, srv.base() + "/q.png", 100, 150)
            Img.load(v, null)
            // Three requests are expected: the failed prefetch, the poster's own retry, and q.png.
            Env.await { hits.get() == 3 }
            // The sleep outlasts the 300 ms server delay, so a late q.png result would already be
            // showing when the drawable is checked for null.
            Thread.sleep(500)
            Env.await { v.drawable == null }
        } finally { srv.stop() }
    }

    @Test
    fun moviesOnPhoneGridSearchLockedCategoryAndSort() {
        val a = section("movie")
        Env.await { count(a) == "3 فيلم" }
        assertEquals(listOf("The Long Road", "Silent Harbor", "Night Market"), names(a, R.id.rvGrid))
        a.findViewById<EditText>(R.id.etSearchPhone).setText("night")
        assertEquals(listOf("Night Market"), names(a, R.id.rvGrid))
        a.findViewById<EditText>(R.id.etSearchPhone).setText("")
        // The category picker: long press locks Action behind a new PIN.
        click(a, R.id.btnCats)
        // With no PIN set yet, a long press on a picker row asks for a new PIN, and answering it
        // locks the category's id, here 10.
        row(dialog(), "Action").performLongClick()
        answer("1234")
        assertEquals(setOf("10"), Store.lockedPkgs(ctx))
        // An M3U group's name may hold a |; it is locked whole.
        Store.toggleLocked(ctx, "AR | NEWS")
        assertEquals(setOf("10", "AR | NEWS"), Store.lockedPkgs(ctx))
        // The second toggle removes the group again, so only 10 stays locked for the loop below.
        Store.toggleLocked(ctx, "AR | NEWS")
        // A wrong PIN leaves all three movies in the grid. The right PIN opens Action, which has
        // two.
        for ((pin, shown) in listOf("0000" to 3, "1234" to 2)) {
            click(a, R.id.btnCats)
            row(dialog(), "Action").performClick()
            answer(pin)
            assertEquals(shown, rows(a, R.id.rvGrid).size)
        }
        assertEquals("Action", text(a, R.id.tvTitle))
        click(a, R.id.tvSort)
        pickItem(1)
        // Sort entry 1 puts Night Market ahead of The Long Road among Action's two movies.
        assertEquals(listOf("Night Market", "The Long Road"), names(a, R.id.rvGrid))
        // A series poster opens its detail screen.
        val s = section("series")
        Env.await { count(s) == "2 مسلسل" }
        rows(s, R.id.rvGrid)[1].performClick()
        // Only the class of the started intent is checked, not its extras.
        assertEquals(DetailActivity::class.java.name, started(s).component!!.className)
    }

    @Test
    fun phonePickerStarMakesTheCategoryAFavourite() {
        val a = section("movie")
        Env.await { count(a) == "3 فيلم" }
        click(a, R.id.btnCats)
        // Child 0 of the row is its star. Clicking it marks Drama, id 11, as a favourite instead
        // of opening the category.
        row(dialog(), "Drama").getChildAt(0).performClick()
        assertEquals(setOf("11"), Store.favCategories(ctx, "movie"))
        val f = section("movie", true)
        val tabs = f.findViewById<ViewGroup>(R.id.segRowFav)
        // The tab is found by the index of its label, so the test does not depend on the order of
        // the tabs.
        tabs.getChildAt(Screen.texts(tabs).indexOf("أفلام")).performClick()
        assertEquals(listOf("Silent Harbor"), names(f, R.id.rvGrid))
    }

    @Test
    fun topRatedSortReadsRatingsAsNumbers() {
        // Sorted as text in descending order, 9, 7.5 and 10 would come out as R9, R7.5, R10. The
        // expected R10, R9, R7.5 is only possible with a numeric sort.
        for ((id, r) in listOf("1" to "9", "2" to "10", "3" to "7.5")) Store.toggleFavourite(ctx, Media(id, "R$r", kind = "series", rating = r))
        val f = section("series", true)
        click(f, R.id.tvSort)
        pickItem(3)
        assertEquals(listOf("R10", "R9", "R7.5"), names(f, R.id.rvGrid))
    }

    @Test
    fun itemMenuFavouritesTabsRefreshAndRetry() {
        // Retry: opened before the panel answered, the section shows the error and Retry loads it.
        Repo.reset()
        val m = section("movie")
        Env.await { m.findViewById<View>(R.id.btnRetry).visibility == View.VISIBLE }
        Env.connect()
        click(m, R.id.btnRetry)
        Env.await { count(m) == "3 فيلم" }
        rows(m, R.id.rvGrid)[0].performLongClick()   // the poster's star
        // Refresh reloads from the panel and returns to all items.
        click(m, R.id.btnCats); row(dialog(), "Drama").performClick()
        // The Drama filter shows one movie, so the count of three after Refresh shows that Refresh
        // also clears the category.
        assertEquals("1 فيلم", count(m))
        click(m, R.id.btnRefresh)
        Env.await { count(m) == "3 فيلم" }
        // The live item menu: favourite, then download.
        val a = section("live")
        Env.await { count(a) == "4 قناة" }
        // Entry 0 of the first channel's menu is favourite and entry 1 of the second channel's
        // menu is download, which leaves City News 24 as the only download.
        rows(a, R.id.rvList)[0].performLongClick(); pickItem(0)
        rows(a, R.id.rvList)[1].performLongClick(); pickItem(1)
        assertEquals(listOf("City News 24"), Downloads.all(ctx).map { it.title })
        // The favourites tab of the nav bar, one tab per section.
        a.findViewById<NavBar>(R.id.navBar).view(5)!!.performClick()
        val f = open<SectionActivity>(started(a))
        val tabs = f.findViewById<ViewGroup>(R.id.segRowFav)
        val shown = mutableListOf<List<String>>()
        for (i in 0 until tabs.childCount) { tabs.getChildAt(i).performClick(); shown += names(f, R.id.rvGrid) }
        // One list per tab, in tab order. Only the starred movie poster and the first channel show
        // up, and the other two tabs are empty.
        assertEquals(listOf(emptyList(), listOf("The Long Road"), emptyList(), listOf("Nile News")), shown)
    }

    @Test
    fun searchScreenSearchesAKindAndFiltersFavourites() {
        // The mode and kind extras limit the search to movies.
        val s = open<SearchActivity>(Intent(ctx, SearchActivity::class.java).putExtra("mode", "search").putExtra("kind", "movie"))
        // pb hiding marks the end of the initial load, so the typed text is not lost to it.
        Env.await { s.findViewById<View>(R.id.pb).visibility == View.GONE }
        s.findViewById<EditText>(R.id.etSearch).setText("harbor")
        // idle runs work that typing posted before the rows are awaited.
        idle(); Env.await { rows(s, R.id.rvGrid).isNotEmpty() }
        assertEquals(listOf("Silent Harbor"), names(s, R.id.rvGrid))
        rows(s, R.id.rvGrid)[0].performClick()
        assertEquals(DetailActivity::class.java.name, started(s).component!!.className)
        Store.toggleFavourite(ctx, Media("101", "Nile News")); Store.toggleFavourite(ctx, Media("201", "The Long Road", kind = "movie"))
        val f = open<SearchActivity>(Intent(ctx, SearchActivity::class.java).putExtra("mode", "fav"))
        // Favourites mode lists the channel and the movie together.
        assertEquals(2, rows(f, R.id.rvGrid).size)
        f.findViewById<EditText>(R.id.etSearch).setText("nile"); idle()
        assertEquals(listOf("Nile News"), names(f, R.id.rvGrid))
        rows(f, R.id.rvGrid)[0].performClick()
        // A live item opens the player directly, while the movie search result opened its detail
        // screen.
        assertEquals(PlayerActivity::class.java.name, started(f).component!!.className)
    }

    @Test
    fun continueScreenFiltersByKindAndOpensDetails() {
        Store.saveProgress(ctx, Media("201", "The Long Road", kind = "movie"), 60_000, 600_000)
        Store.saveProgress(ctx, Media("301", "Family House", kind = "series"), 60_000, 600_000)
        val c = open<ContinueActivity>(ContinueActivity.intent(ctx))
        // Each tile carries its count: two in all, one movie and one series.
        assertEquals(listOf("الكل  (2)", "أفلام  (1)", "مسلسلات  (1)"), listOf(R.id.tileAll, R.id.tileMovies, R.id.tileSeries).map { text(c, it) })
        click(c, R.id.tileSeries)
        assertEquals(listOf("Family House"), names(c, R.id.rvItems))
        rows(c, R.id.rvItems)[0].performClick()
        assertEquals(DetailActivity::class.java.name, started(c).component!!.className)
    }

    @Test
    fun accountsSheetRenamesDeletesSwitchesAndAdds() {
        Store.saveAccount(ctx, Env.account("trial", "trial123", "Trial"))
        Store.saveAccount(ctx, Env.account("forever", "forever123", "Zed"))
        val a = section("movie")
        // Account rows sit at even child indexes of rowsBox, so i*2 reaches the i-th account. Each
        // call opens the sheet again.
        fun sheetRow(i: Int): View { click(a, R.id.btnAccount); return dialog().findViewById<ViewGroup>(R.id.rowsBox).getChildAt(i * 2) }
        sheetRow(0).let { assertEquals(View.VISIBLE, it.findViewById<View>(R.id.ivCheck).visibility) }
        sheetRow(2).findViewById<View>(R.id.ivEdit).performClick()
        answer("Zoe")
        assertTrue(Store.accounts(ctx).any { it.label == "Zoe" })
        sheetRow(2).findViewById<View>(R.id.ivDel).performClick()
        // Deletion only happens after btnYes in the confirm dialog. Of the three accounts, Demo
        // and Trial remain.
        dialog().findViewById<View>(R.id.btnYes).performClick()
        assertEquals(listOf("Demo", "Trial"), Store.accounts(ctx).map { it.label }.sorted())
        started(a)   // a rename calls back as a switch does: this screen hands over to the home screen
        sheetRow(1).performClick()
        // The switch completes asynchronously, so the test waits for a started activity before
        // reading it.
        Env.await { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, started(a).component!!.className)
        // Switching to row 1 logged Repo in as trial.
        assertEquals("trial", Repo.account!!.username)
        click(a, R.id.btnAccount)
        dialog().findViewById<View>(R.id.btnAdd).performClick()
        assertEquals(LoginActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun shareSheetCopiesAndSharesThePlayingLink() {
        val a = section("live")
        Env.await { count(a) == "4 قناة" }
        rows(a, R.id.rvList)[0].performClick()
        val p = open<PlayerActivity>(started(a))
        click(p, R.id.btnCast)
        row(dialog(), "نسخ لينك القناة").performClick()
        val url = (ctx.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        // The copied link starts with the panel's base URL and contains channel id 101.
        assertTrue(url, url.startsWith(Env.stubs.xtream.baseUrl()) && url.contains("101"))
        click(p, R.id.btnCast)
        row(dialog(), "مشاركة عبر تطبيق تاني").performClick()
        val chooser = started(p)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose text extra is the same copied link.
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // From a section nothing plays yet: the rows only say so.
        click(a, R.id.btnCast)
        row(dialog(), "نسخ لينك القناة").performClick()
        assertEquals("شغّل القناة أو الفيلم الأول", ShadowToast.getTextOfLatestToast())
    }
}
