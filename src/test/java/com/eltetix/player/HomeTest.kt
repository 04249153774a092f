/*
 * Exercises the home screen, MainActivity, against the stubs' Xtream panel. It covers logging in
 * through the form, the header layout on a phone-sized screen, restoring the last saved position,
 * resizing of the home cards, and D-pad focus moves when the device is forced to act as a
 * receiver. Most tests start from a session: either the login form, or loggedIn, which connects
 * Repo and saves the account in Store. Each screen a tap opens is checked through the intent it
 * started, read with started, and the texts it shows are read with Screen.texts.
 */
package com.eltetix.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.ui.ContinueActivity
import com.eltetix.player.ui.DownloadsActivity
import com.eltetix.player.ui.HomeAdapter
import com.eltetix.player.ui.HomeCard
import com.eltetix.player.ui.LoginActivity
import com.eltetix.player.ui.MainActivity
import com.eltetix.player.ui.RadioActivity
import com.eltetix.player.ui.SearchActivity
import com.eltetix.player.ui.SectionActivity
import com.eltetix.player.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next recorded
     * start. It gives null when nothing more was started.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    @Test
    fun loginOpensHomeWhoseCardsOpenTheirScreens() {
        val acc = Env.account()
        val login = Screen.launch().get()
        login.findViewById<EditText>(R.id.etServer).setText(acc.server)
        login.findViewById<EditText>(R.id.etUser).setText(acc.username)
        login.findViewById<EditText>(R.id.etPass).setText(acc.password)
        login.findViewById<View>(R.id.btnConnect).performClick()
        // The login runs off the main thread. peek waits for its next screen without taking the
        // intent, which started() reads next.
        Env.await { shadowOf(login).peekNextStartedActivity() != null }
        // The home is built from the very intent the login started, so it gets the same extras the
        // real flow passes.
        val home = Robolectric.buildActivity(MainActivity::class.java, started(login)).setup().get()
        assertNull(shadowOf(home).nextStartedActivity) // "fresh" restores nothing

        val shown = Screen.texts(home.window.decorView)
        // demo expires in 30 days, at midnight UTC (stubs/data/xtream/accounts.json)
        val exp = SimpleDateFormat("yyyy/MM/dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Africa/Cairo") }
            .format(Date((System.currentTimeMillis() / 86_400_000L + 30) * 86_400_000L))
        // The expected date is UTC midnight of today plus 30 days. For example, now / 86 400 000
        // gives whole UTC days, then +30, then times 86 400 000 ms. Cairo is ahead of UTC, so that
        // instant has the same calendar date there.
        assertTrue(shown.toString(), shown.any { exp in it })
        // Every card label from the string resources must be among the shown texts, with the text
        // list as the assertion message.
        for (s in listOf(R.string.tab_live, R.string.tab_movies, R.string.tab_series, R.string.quran, R.string.favourites,
                R.string.downloads, R.string.continue_watching, R.string.search))
            assertTrue(shown.toString(), home.getString(s) in shown)

        // card order: live, movie, series, quran, fav, dl, continue, search
        val rv = home.findViewById<RecyclerView>(R.id.rvHome)
        // Clicks cards 0 to 7 by adapter position and reduces each started intent to its class
        // plus its kind or mode extra. findViewHolderForAdapterPosition returns null for cards
        // that are not laid out, so all eight must fit on the default screen.
        val opened = (0 until 8).map { i ->
            rv.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            started(home).let { it.component!!.className to (it.getStringExtra("kind") ?: it.getStringExtra("mode")) }
        }
        // Quran, downloads and continue open their screens with neither extra. Favourites and
        // search share SearchActivity and differ only in mode.
        assertEquals(listOf(
            SectionActivity::class.java.name to "live", SectionActivity::class.java.name to "movie",
            SectionActivity::class.java.name to "series", RadioActivity::class.java.name to null,
            SearchActivity::class.java.name to "fav", DownloadsActivity::class.java.name to null,
            ContinueActivity::class.java.name to null, SearchActivity::class.java.name to "search",
        ), opened)
    }

    /**
     * Connects Repo to the stubs' panel and saves the account it ends with. MainActivity then
     * starts with a session and a saved account.
     */
    private fun loggedIn() {
        Env.connect()
        Store.saveAccount(RuntimeEnvironment.getApplication(), Repo.account!!)
    }

    /**
     * A 360 by 760 dp portrait screen.
     */
    @Test @Config(qualifiers = "w360dp-h760dp-port")
    fun phoneHeaderShowsTheAccountTheSubscriptionAndEveryButton() {
        loggedIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The decor view's width is taken as the screen width. Each header button must have a
        // nonzero width and lie wholly between 0 and that width.
        val screen = home.window.decorView.width
        val at = IntArray(2)
        for (id in listOf(R.id.btnRefresh, R.id.btnCast, R.id.btnMirror, R.id.btnAccount, R.id.btnSettings, R.id.btnInfo)) {
            val v = home.findViewById<View>(id).apply { getLocationOnScreen(at) }
            assertTrue("${v.width} at ${at[0]} of $screen", v.width > 0 && at[0] >= 0 && at[0] + v.width <= screen)
        }
        // The account and subscription texts must each be wider than half the screen.
        for (id in listOf(R.id.tvAccount, R.id.tvSub)) assertTrue(home.findViewById<View>(id).width > screen / 2)
        home.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun restoreReopensTheSavedPositionAndNoAccountGoesToLogin() {
        val ctx = RuntimeEnvironment.getApplication()
        loggedIn()
        // Saves kind movie, category c2 and item m7 as the last position.
        Store.saveLastPos(ctx, "movie", "c2", "m7")
        val restore = Intent(ctx, MainActivity::class.java).putExtra("restore", true)
        // Because restore is true, MainActivity starts SectionActivity at the saved position.
        val c = Robolectric.buildActivity(MainActivity::class.java, restore).setup()
        // Both a fresh start and a new intent to the running activity must reopen the position.
        // newIntent runs first inside let, so started() then reads the intent it caused.
        for (i in listOf(started(c.get()), c.newIntent(restore).let { started(c.get()) })) {
            assertEquals(SectionActivity::class.java.name, i.component!!.className)
            assertEquals(listOf("movie", "c2", "m7"), listOf("kind", "cat", "item").map { i.getStringExtra(it) })
            // The default of true means this check fails if fav is absent, so the intent must send
            // it as false.
            assertEquals(false, i.getBooleanExtra("fav", true))
        }

        // After Repo.reset, the same restore intent makes the home finish itself and start
        // LoginActivity.
        Repo.reset()
        val gone = Robolectric.buildActivity(MainActivity::class.java, restore).setup().get()
        assertTrue(gone.isFinishing)
        assertEquals(LoginActivity::class.java.name, started(gone).component!!.className)
    }

    @Test
    fun cellsGiveBackTheirBaseSizesAndTheContinueTitleKeepsTwoLines() {
        val ctx = RuntimeEnvironment.getApplication()
        // Two cards built by hand with a click action that does nothing. Position 0 is a plain
        // card and position 1 is the continue card.
        val ad = HomeAdapter(listOf("live", "continue").map { HomeCard(it, it, "", R.drawable.ic_play, R.drawable.bg_card) {} })
        val rv = RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }
        val (cell, cont) = (0..1).map { i -> ad.onCreateViewHolder(rv, 0).also { ad.onBindViewHolder(it, i) } }
        // The cell's height, its icon width and the text sizes of its name and subtitle.
        fun sizes() = listOf(cell.itemView.layoutParams.height, cell.b.imgIcon.layoutParams.width, cell.b.tvName.textSize, cell.b.tvSub.textSize)
        val base = sizes()
        // Binding with a 500 px height, scale 1.5 and tall on changes these sizes. The next bind
        // resets height and tall but leaves scale at 1.5, and the sizes must still equal base. So
        // a bind cannot build on the sizes the view already has.
        ad.heightPx = 500; ad.scale = 1.5f; ad.tall = true
        ad.onBindViewHolder(cell, 0)
        ad.heightPx = 0; ad.tall = false
        ad.onBindViewHolder(cell, 0)
        assertEquals(base, sizes())
        // The continue card's title gets two lines.
        assertEquals(2, cont.b.tvName.maxLines)
    }

    /**
     * ForcedTv makes Display report a forced receiver. Display's package is instrumented so that
     * the shadow can replace its method.
     */
    @Test @Config(shadows = [ForcedTv::class], instrumentedPackages = ["com.eltetix.player.data"])
    fun receiverArrowsMoveOnWhileAChildHasFocus() {
        loggedIn()
        // A second saved account, so the accounts sheet has more than one account row.
        Store.saveAccount(RuntimeEnvironment.getApplication(), Env.account("trial", "trial123", "Trial"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs what is posted to the main looper, so views and dialogs have settled before focus
        // is set.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        idle()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // Header: DOWN from an icon lands on the first card.
        home.findViewById<View>(R.id.btnSettings).let { it.requestFocus(); shadowOf(home).setCurrentFocus(it) }
        home.dispatchKeyEvent(down)
        assertTrue(home.findViewById<RecyclerView>(R.id.rvHome).getChildAt(0).isFocused)
        // Accounts sheet: DOWN goes from one account row to the next (a divider between them).
        home.findViewById<View>(R.id.btnAccount).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<ViewGroup>(R.id.rowsBox)
        idle()
        rows.getChildAt(0).requestFocus()
        sheet.dispatchKeyEvent(down)
        assertSame(rows.getChildAt(2), sheet.currentFocus)
        // A settings picker, opened from the header: DOWN goes from its last row to its close button.
        sheet.dismiss()
        home.findViewById<View>(R.id.btnSettings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started(home)).setup().get()
        // Tapping child 3 of the settings rows opens a picker dialog, read as the latest dialog.
        settings.findViewById<ViewGroup>(R.id.rowsBox).getChildAt(3).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val picks = picker.findViewById<ViewGroup>(R.id.rowsBox)
        idle()
        // From the picker's last row, DOWN must move focus to btnClose.
        picks.getChildAt(picks.childCount - 1).requestFocus()
        picker.dispatchKeyEvent(down)
        assertSame(picker.findViewById<View>(R.id.btnClose), picker.currentFocus)
    }
}
