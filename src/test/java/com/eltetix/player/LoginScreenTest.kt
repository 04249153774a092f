/*
 * Tests LoginActivity as a user would, against the stubs' Xtream panel. It covers Xtream login,
 * refusal and form errors, a pasted stream link, the saved-accounts list, reading back an M3U
 * snapshot, and the side buttons. Before each test Repo is reset and the stubs are started, so no
 * session carries over and URLs point at the stubs. type fills the form, connectBy taps and waits
 * for the next screen or an error, and rowButton lays out the saved list so a row's button can be
 * reached. Outcomes are read from Store, Repo and the intents the activity started.
 */
package com.eltetix.player

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.ui.DownloadsActivity
import com.eltetix.player.ui.LoginActivity
import com.eltetix.player.ui.MainActivity
import com.eltetix.player.ui.RadioActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The login screen's jobs, run as a new user would against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * A getter, so each use reads the running test's application rather than one captured when the
     * class was built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Env.stubs is read only for its lazy start, which also points the Radio, Translate, Img and
     * speed-test URLs at the stubs.
     */
    @Before fun fresh() { Repo.reset(); Env.stubs }

    /**
     * The server field always gets the panel's base URL. A test that needs another server value
     * sets etServer after calling this.
     */
    private fun type(a: Activity, user: String, pass: String, label: String = "") {
        a.findViewById<EditText>(R.id.etLabel).setText(label)
        a.findViewById<EditText>(R.id.etServer).setText(Env.stubs.xtream.baseUrl())
        a.findViewById<EditText>(R.id.etUser).setText(user)
        a.findViewById<EditText>(R.id.etPass).setText(pass)
    }

    /** Clicks a view and waits until the screen either opened the next one or shows an error. */
    private fun connectBy(a: Activity, v: View = a.findViewById(R.id.btnConnect)) {
        v.performClick()
        // peek leaves the intent in place, so the caller can still take it with
        // nextStartedActivity.
        Env.await { shadowOf(a).peekNextStartedActivity() != null || a.findViewById<View>(R.id.tvError).visibility == View.VISIBLE }
    }

    private fun rowButton(a: Activity, row: Int, id: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.rvAccounts)
        // Measuring and laying out at 1000 by 2000 px makes the RecyclerView create its rows, so
        // getChildAt can find them. row is the child index, in the list's sorted order.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        return rv.getChildAt(row).findViewById(id)
    }

    @Test
    fun xtreamLoginSavesTheAccountAndOpensTheHomeScreen() {
        val a = Screen.launch().get()
        type(a, "demo", "demo123", "Home")
        connectBy(a)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The home gets fresh set to true, and the login screen finishes.
        assertTrue(next.getBooleanExtra("fresh", false))
        assertTrue(a.isFinishing)
        // The account is saved once, under its label, and becomes the last used one.
        assertEquals("Home", Store.lastAccount(ctx)!!.label)
        assertEquals(listOf("Home"), Store.accounts(ctx).map { it.label })
    }

    @Test
    fun wrongPasswordAndRefusedAccountsShowAnErrorAndSaveNothing() {
        val a = Screen.launch().get()
        val err = a.findViewById<TextView>(R.id.tvError)
        // The panel refuses each pair for its own reason. The error must contain the given
        // fragment, and connect must be enabled again for the next try.
        for ((user, pass, shown) in listOf(Triple("demo", "nope", "اسم المستخدم أو كلمة المرور غلط"),
                Triple("banned", "banned123", "Banned"), Triple("late", "late123", "Expired"))) {
            type(a, user, pass)
            connectBy(a)
            assertTrue(err.text.toString(), err.text.contains(shown))
            assertTrue(a.findViewById<View>(R.id.btnConnect).isEnabled)
        }
        // An empty password is caught on the form, so the text can be checked without waiting.
        type(a, "demo", "")
        a.findViewById<View>(R.id.btnConnect).performClick()
        assertEquals("اكتب كلمة المرور", err.text.toString())
        // An empty server field is caught on the form too, before any request.
        type(a, "demo", "demo123"); a.findViewById<EditText>(R.id.etServer).setText("")
        a.findViewById<View>(R.id.btnConnect).performClick()
        assertEquals("اكتب عنوان السيرفر", err.text.toString())
        // None of these tries started a screen or saved an account.
        assertNull(shadowOf(a).peekNextStartedActivity())
        assertTrue(Store.accounts(ctx).isEmpty())
        // An account added beside an open session (the accounts sheet's Add) that fails gives that session back.
        var open = false
        // Opens a demo session outside the form, as the accounts sheet would.
        Repo.connect(Env.account(label = "Demo")) { open = true }
        Env.await { open }
        // A wrong password from the form must fail. The first await waits for that failure to end,
        // and the second for Repo to hold demo with its password and an API again.
        type(a, "demo", "nope")
        a.findViewById<View>(R.id.btnConnect).performClick()
        Env.await { a.findViewById<View>(R.id.btnConnect).isEnabled }
        Env.await { Repo.account?.password == "demo123" && Repo.apiOrNull() != null }
    }

    @Test
    fun pastedStreamLinkLogsInAsItsUser() {
        val a = Screen.launch().get()
        type(a, "", "")
        // Only the server field is filled, with a live stream URL of the form
        // base/live/user/password/id. The login must take trial from that path.
        a.findViewById<EditText>(R.id.etServer).setText(Env.stubs.xtream.baseUrl() + "/live/trial/trial123/101.ts")
        connectBy(a)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("trial", Store.lastAccount(ctx)!!.username)
    }

    @Test
    fun savedAccountsAreListedUsedEditedAndDeleted() {
        // Demo is saved after Trial, so Demo is the last account.
        Store.saveAccount(ctx, Env.account("trial", "trial123", "Trial"))
        Store.saveAccount(ctx, Env.account(label = "Demo"))
        val a = Screen.launch().get()
        // The form starts filled from the last account, the bar counts the saved ones.
        assertEquals("demo", a.findViewById<EditText>(R.id.etUser).text.toString())
        assertEquals("الحسابات المحفوظة (2)", a.findViewById<TextView>(R.id.tvSaved).text.toString())
        // The saved bar brings the accounts list into view.
        a.findViewById<View>(R.id.barSaved).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvAccounts).visibility)
        // Edit (rows sorted by name: Demo, Trial): relabel Trial and save.
        rowButton(a, 1, R.id.btnEdit).performClick()
        assertEquals("trial", a.findViewById<EditText>(R.id.etUser).text.toString())
        assertEquals("حفظ التعديل", a.findViewById<TextView>(R.id.btnConnect).text.toString())
        a.findViewById<EditText>(R.id.etLabel).setText("Trial 2")
        // A saved account tapped while that connect runs is ignored, so the edit still replaces Trial.
        a.findViewById<View>(R.id.btnConnect).performClick()
        // Row 0 (Demo) is tapped while the edit's connect is still running. connectBy waits until
        // the home has opened.
        connectBy(a, rowButton(a, 0, R.id.btnUse))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Only two accounts remain: the edit replaced Trial instead of adding a third, and Demo
        // kept its label.
        assertEquals(setOf("Demo", "Trial 2"), Store.accounts(ctx).map { it.label }.toSet())

        // Use: a saved account connects at once.
        val b = Screen.launch().get()
        b.findViewById<View>(R.id.barSaved).performClick()
        // A fresh login screen. Using row 0 connects as Demo and makes it the last account.
        connectBy(b, rowButton(b, 0, R.id.btnUse))
        assertEquals(MainActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        assertEquals("Demo", Store.lastAccount(ctx)!!.label)

        // Delete: the row goes, and so does the form's fallback to it.
        val c = Screen.launch().get()
        c.findViewById<View>(R.id.barSaved).performClick()
        // Row 0 is Demo. Deleting it leaves Trial 2, and the bar's count drops to 1.
        rowButton(c, 0, R.id.btnDelete).performClick()
        assertEquals(listOf("Trial 2"), Store.accounts(ctx).map { it.label })
        assertEquals("الحسابات المحفوظة (1)", c.findViewById<TextView>(R.id.tvSaved).text.toString())
    }

    @Test
    fun m3uSnapshotKeepsItsUngroupedItemsAfterARestart() {
        // What persist writes for an M3U list whose one channel has no group, read back as a restart does.
        val none = "غير مصنف"
        // attach gives Repo the context whose files folder holds the snapshot directory that
        // restore reads.
        Repo.attach(ctx)
        // Writes snapshot/kind_live.json by hand. It holds one category whose id and name are both
        // the ungrouped label, and one Media item created with no category.
        File(ctx.filesDir, "snapshot").apply { mkdirs() }.resolve("kind_live.json").writeText(JSONObject()
            .put("categories", JSONArray().put(JSONObject().put("id", none).put("name", none)))
            .put("items", JSONArray().put(Media("1", "Plain", url = "http://x/1.ts").toJson())).toString())
        // restore must report success, and the single item must then be counted and listed under
        // the ungrouped category.
        assertTrue(Repo.restore("live"))
        assertEquals(mapOf(none to 1), Repo.counts("live"))
        assertEquals("Plain", Repo.items("live", none).single().name)
    }

    @Test
    fun quranAndDownloadsButtonsOpenTheirScreens() {
        val a = Screen.launch().get()
        // The Quran button opens RadioActivity with quran set to true.
        a.findViewById<View>(R.id.btnQuran).performClick()
        val q = shadowOf(a).nextStartedActivity
        assertEquals(RadioActivity::class.java.name, q.component!!.className)
        assertTrue(q.getBooleanExtra("quran", false))
        a.findViewById<View>(R.id.btnDownloads).performClick()
        assertEquals(DownloadsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Opening these two screens leaves the login screen running.
        assertFalse(a.isFinishing)
    }

    @Test
    fun anotherAccountsSavedLiveListIsNotShownAfterLogin() {
        // demo's live list was saved to disk; then trial logs in.
        Store.saveAccount(ctx, Env.account())
        Repo.attach(ctx)
        var done = false
        // The load is started inside the connect callback, so done is set only after demo's live
        // list has loaded.
        Repo.connect(Env.account()) { Repo.loadKind("live", true) { done = true } }
        Env.await { done }
        val a = Screen.launch().get()
        type(a, "trial", "trial123")
        // After trial logs in through the form, Repo must report no live list, so demo's list is
        // not shown as trial's.
        connectBy(a)
        assertEquals("trial", Repo.account!!.username)
        assertFalse(Repo.hasKind("live"))
    }

    @Test
    fun deletingTheLastUsedAccountForgetsIt() {
        Store.saveAccount(ctx, Env.account(label = "Demo"))
        val a = Screen.launch().get()
        a.findViewById<View>(R.id.barSaved).performClick()
        // The only saved account, which is also the last used one, is deleted. lastAccount becomes
        // null, and a new login screen starts with an empty user field.
        rowButton(a, 0, R.id.btnDelete).performClick()
        assertNull(Store.lastAccount(ctx))
        assertEquals("", Screen.launch().get().findViewById<EditText>(R.id.etUser).text.toString())
    }
}
