/*
 * Tests RadioActivity, opened the way the login screen's Quran button opens it: it is built from
 * the intent login started, then open() waits until both the reciter list and the item list have
 * entries. Helpers read adapter counts, wait for a bound ViewHolder at a position, and wait until
 * the now-playing state reaches one of three end texts, failing on the failure text. The tests
 * cover reciter filtering, version picking kept across screens, playing surahs and stations,
 * single and whole-set ZIP downloads, starred items opening from three other screens, and taps on
 * a reciter's name.
 */
package com.eltetix.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Radio
import com.eltetix.player.data.Store
import com.eltetix.player.data.ZipBatch
import com.eltetix.player.ui.ContinueActivity
import com.eltetix.player.ui.PlayerActivity
import com.eltetix.player.ui.RadioActivity
import com.eltetix.player.ui.ReciterAdapter
import com.eltetix.player.ui.SearchActivity
import com.eltetix.player.ui.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale
import java.util.zip.ZipFile

/** The Quran and radio screen against the stand-in Quran and radio APIs. */
@RunWith(RobolectricTestRunner::class)
class RadioTest {

    /** Opens the screen as the login screen's Quran button does, and waits for the reciters. */
    private fun open(): RadioActivity {
        // The value is read and discarded, so only the effect of evaluating Env.stubs matters
        // here.
        Env.stubs
        val login = Screen.launch().get()
        login.findViewById<View>(R.id.btnQuran).performClick()
        // Built from the intent the Quran button started, not from a fresh intent.
        val a = Robolectric.buildActivity(RadioActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // Both lists fill separately, so each must have items before a test reads them.
        Env.await { count(a, R.id.rvReciters) > 0 && count(a, R.id.rvList) > 0 }
        return a
    }

    private fun rv(a: RadioActivity, id: Int) = a.findViewById<RecyclerView>(id)
    /**
     * A list with no adapter yet counts as 0.
     */
    private fun count(a: RadioActivity, id: Int) = rv(a, id).adapter?.itemCount ?: 0
    private fun row(a: RadioActivity, id: Int, i: Int): View {
        // findViewHolderForAdapterPosition is null until position i is bound, so this waits for
        // it.
        Env.await { rv(a, id).findViewHolderForAdapterPosition(i) != null }
        return rv(a, id).findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun text(a: RadioActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun awaitPlayed(a: RadioActivity) = Env.await {
        // Passes on any of three terminal state texts. The also-block then fails if the state is
        // the one that means playback failed, and reports that text as the message.
        text(a, R.id.tvNowState).let { it == "شغّال" || it == "خلصت" || it == "مش قادر يشغّل" }
    }.also { assertTrue(text(a, R.id.tvNowState), text(a, R.id.tvNowState) != "مش قادر يشغّل") }

    @Test
    fun recitersAndSurahsListAndThePickIsKept() {
        val a = open()
        // Four reciters have a version (the fifth has none), in Arabic order: العجمي first, his 12 surahs.
        assertEquals(4, count(a, R.id.rvReciters))
        assertEquals(12, count(a, R.id.rvList))
        assertTrue(Screen.texts(row(a, R.id.rvList, 0)).contains("الفاتحة"))

        // The filter narrows the reciters to one. Selecting it swaps the item list to that
        // reciter's 9 surahs.
        a.findViewById<EditText>(R.id.etReciter).setText("العفاسي")
        assertEquals(1, count(a, R.id.rvReciters))
        row(a, R.id.rvReciters, 0).performClick()
        assertEquals(9, count(a, R.id.rvList))

        // A long press on عبد الباسط offers his two versions; the second has 44 surahs.
        a.findViewById<EditText>(R.id.etReciter).setText("")
        // Clearing the filter restores all four reciters before the long press at position 1.
        row(a, R.id.rvReciters, 1).performLongClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dlg.listView.performItemClick(null, 1, 1)
        assertEquals(44, count(a, R.id.rvList))

        // A new screen comes back on the stored reciter and version.
        assertEquals(44, count(open(), R.id.rvList))
    }

    @Test
    fun aSurahAndAStationPlay() {
        val a = open()
        row(a, R.id.rvList, 0).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.barNow).visibility)
        assertTrue(text(a, R.id.tvNow).startsWith("الفاتحة"))
        awaitPlayed(a)
        // Next moves to the following surah and updates the title.
        a.findViewById<View>(R.id.btnNext).performClick()
        assertTrue(text(a, R.id.tvNow).startsWith("البقرة"))
        awaitPlayed(a)

        a.findViewById<View>(R.id.tabRadio).performClick()
        Env.await { count(a, R.id.rvList) > 1 }
        // The first text of the first station row is its name, which the now-playing bar must
        // repeat.
        val name = Screen.texts(row(a, R.id.rvList, 0)).first()
        row(a, R.id.rvList, 0).performClick()
        assertEquals(name, text(a, R.id.tvNow))
        awaitPlayed(a)

        a.findViewById<View>(R.id.btnStop).performClick()
        // Stop hides the now-playing bar altogether.
        assertEquals(View.GONE, a.findViewById<View>(R.id.barNow).visibility)
    }

    @Test
    fun downloadsLandInTheQuranSection() {
        val a = open()
        // An Egyptian Arabic device formats numbers with Arabic-Indic digits; the file address keeps 001.
        val was = Locale.getDefault()
        Locale.setDefault(Locale("ar", "EG"))
        // The locale is changed only around the click and restored in finally, so the rest of the
        // JVM keeps its default.
        try { row(a, R.id.rvList, 0).findViewById<View>(R.id.btnDl).performClick() } finally { Locale.setDefault(was) }
        // single() also asserts that exactly one task exists.
        val t = Downloads.all(a).single()
        assertEquals(Downloads.SEC_QURAN, t.sectionOf())
        assertEquals(Env.stubs.quran.baseUrl() + "/audio/ajm/001.mp3", t.url)

        // The reciter's whole set goes into one ZIP, one entry per surah.
        row(a, R.id.rvReciters, 0).findViewById<View>(R.id.btnDl).performClick()
        // Waits until the batch has stopped running and has produced a file.
        Env.await { ZipBatch.state?.let { !it.running && it.file != null } == true }
        // 12 entries, one for each of the first reciter's 12 surahs.
        assertEquals(12, ZipFile(ZipBatch.state!!.file!!).use { it.size() })
        assertTrue(Screen.texts(row(a, R.id.rvReciters, 0)).contains("✓"))
    }

    @Test
    fun starredSurahAndReciterOpenFromTheFavouritesQuranTab() {
        val a = open()
        row(a, R.id.rvList, 0).findViewById<View>(R.id.btnStar).performClick()
        row(a, R.id.rvReciters, 2).findViewById<View>(R.id.btnStar).performClick()
        // The reciter's name is the part of the row's second text after ". ".
        val reciter = Screen.texts(row(a, R.id.rvReciters, 2))[1].substringAfter(". ")
        // The SectionActivity intent with its flag set to true opens the favourites screen.
        val f = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.intent(a, "live", true)).setup().get()
        val tabs = f.findViewById<ViewGroup>(R.id.segRowFav)
        tabs.getChildAt(Screen.texts(tabs).indexOf("قرآن")).performClick()
        val cards = Screen.rows(f, R.id.rvGrid)
        val surah = "الفاتحة - أحمد بن علي العجمي"
        // Exactly two cards: the starred surah and the starred reciter.
        assertEquals(2, cards.size)
        fun card(name: String) = cards.single { name in Screen.texts(it) }

        card(surah).performClick()
        val play = shadowOf(f).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        val url = listOf(Env.stubs.quran.baseUrl() + "/audio/ajm/001.mp3")
        // The player intent carries the surah's single file url as its whole "urls" list.
        assertEquals(url, play.getStringArrayListExtra("urls"))
        // The home screen's favourites grid opens it the same way.
        val home = Robolectric.buildActivity(SearchActivity::class.java, Intent(a, SearchActivity::class.java).putExtra("mode", "fav")).setup().get()
        Screen.rows(home, R.id.rvGrid).single { surah in Screen.texts(it) }.performClick()
        assertEquals(url, shadowOf(home).nextStartedActivity.getStringArrayListExtra("urls"))
        // Continue watching plays a surah left part-way the same way.
        Store.saveProgress(a, Store.favouritesOf(a, "quran").single { it.name == surah }, 20_000, 0)
        val cont = Robolectric.buildActivity(ContinueActivity::class.java).setup().get()
        Screen.rows(cont, R.id.rvItems).single().performClick()
        assertEquals(url, shadowOf(cont).nextStartedActivity.getStringArrayListExtra("urls"))
        card(reciter).performClick()
        val b = Robolectric.buildActivity(RadioActivity::class.java, shadowOf(f).nextStartedActivity).setup().get()
        Env.await { count(b, R.id.rvList) > 0 }
        // The adapter's selected position is the reciter row to check.
        val picked = (rv(b, R.id.rvReciters).adapter as ReciterAdapter).selected
        assertTrue(Screen.texts(row(b, R.id.rvReciters, picked))[1].endsWith(reciter))
    }

    @Test
    fun aTapOnTheNamePicksTheRowWhenTheNameHasNoActionOfItsOwn() {
        var picked = -1
        // A bare activity holds one ReciterAdapter row, so only the adapter's own touch handling
        // is exercised.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.setContentView(RecyclerView(a).apply {
            id = R.id.rvReciters; layoutManager = LinearLayoutManager(a)
            adapter = ReciterAdapter({ picked = it }).apply { items = listOf(Radio.Reciter("1", "العجمي", emptyList())) }
        })
        val row = Screen.rows(a, R.id.rvReciters)[0]
        val name = row.findViewById<View>(R.id.tvReciter)
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up land 5 px inside the name view, at a point in the row's coordinates.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, name.left + 5f, name.top + 5f, 0))
        // Idling the main looper runs the posted click, which reports position 0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, picked)
    }
}
