/*
 * Home screen. Callers open it with the "fresh" extra after a login and with "restore" after an
 * account switch. It shows the account and its subscription in the header, the home cards in a
 * grid that fills the height, and the bottom NavBar. "restore" reopens the last saved position
 * through Store.lastPos; with no account it hands over to LoginActivity.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivityHomeBinding

class MainActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase))
        Display.applyOrientation(this)
    }

    private lateinit var b: ActivityHomeBinding
    private lateinit var adapter: HomeAdapter

    /**
     * The theme is set before super.onCreate. "restore" is acted on only on a first create, so a
     * recreate (account switch, settings) does not reopen the section again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        if (noAccount()) return
        try { start() } catch (e: Throwable) { SafeStart.show(this, e); return }
        if (savedInstanceState == null) restore(intent)
    }

    // Brought back with CLEAR_TOP|SINGLE_TOP after an account switch in SectionActivity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        restore(intent)
    }

    /** With no connected account (the last one deleted) the login screen takes over. */
    private fun noAccount(): Boolean {
        if (Repo.account != null) return false
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
        return true
    }

    /** "restore" reopens the section at the position saved for the last account; "fresh" does not. */
    private fun restore(i: Intent?) {
        if (i?.getBooleanExtra("restore", false) != true) return
        val a = Store.lastAccount(this) ?: return
        val p = Store.lastPos(this, a) ?: return
        startActivity(SectionActivity.intent(this, p.kind, false, p.catId, p.itemId))
    }

    private fun start() {
        b = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(b.root)
        TvFocus.apply(this)
        TvFocus.stripCast(this, b.btnCast, b.btnMirror)
        // Down from the header lands on the first home card.
        TvFocus.header(
            this,
            listOf(b.btnRefresh, b.btnCast, b.btnMirror, b.btnAccount, b.btnSettings, b.btnInfo)
        ) { b.rvHome.getChildAt(0) }
        Skins.applyActivity(this)
        DuaBar.auto(this, b.rvHome)

        adapter = HomeAdapter(cards())
        // Four columns on TV and two on a phone; the rows stretch to fill the grid's height.
        b.rvHome.layoutManager = FillGrid(this, if (Display.isTv(this)) 4 else 2, dp(12), dp(12))
        b.rvHome.adapter = adapter

        b.btnAccount.setOnClickListener { AccountsSheet.show(this) { recreate() } }
        b.btnSettings.setOnClickListener { startActivity(SettingsActivity.intent(this)) }
        b.btnRefresh.setOnClickListener {
            toast("بيحدّث القنوات والأفلام والمسلسلات")
            Repo.refreshAll { }
        }
        b.btnCast.setOnClickListener { ShareSheet.show(this, null, "", false) }
        b.btnMirror.setOnClickListener {
            if (!Mirror.launch(this)) toast(getString(R.string.mirror_unavailable))
        }
        b.btnInfo.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }

        // Bottom navigation as in SectionActivity: 1 live, 2 movies, 3 series, 4 downloads,
        // 5 favourites, 6 radio.
        b.navBar.onPick = { tab ->
            when (tab) {
                NavBar.LIVE -> startActivity(SectionActivity.intent(this, "live", false))
                NavBar.MOVIES -> startActivity(SectionActivity.intent(this, "movie", false))
                NavBar.SERIES -> startActivity(SectionActivity.intent(this, "series", false))
                NavBar.DOWNLOADS -> startActivity(Intent(this, DownloadsActivity::class.java))
                NavBar.FAV -> startActivity(SectionActivity.intent(this, "live", true))
                NavBar.QURAN -> startActivity(RadioActivity.intent(this, true))
                else -> {}
            }
        }
    }

    private fun cards(): List<HomeCard> = listOf(
        HomeCard("live", getString(R.string.tab_live), getString(R.string.section_live_sub),
            R.drawable.ic_home_live, R.drawable.bg_card_live) { startActivity(SectionActivity.intent(this, "live", false)) },
        HomeCard("movie", getString(R.string.tab_movies), getString(R.string.section_movies_sub),
            R.drawable.ic_home_movie, R.drawable.bg_card_movies) { startActivity(SectionActivity.intent(this, "movie", false)) },
        HomeCard("series", getString(R.string.tab_series), getString(R.string.section_series_sub),
            R.drawable.ic_home_series, R.drawable.bg_card_series) { startActivity(SectionActivity.intent(this, "series", false)) },
        HomeCard("quran", getString(R.string.quran), "",
            R.drawable.ic_home_quran, R.drawable.bg_card_quran) { startActivity(RadioActivity.intent(this, true)) },
        HomeCard("fav", getString(R.string.favourites), "",
            R.drawable.ic_home_star, R.drawable.bg_card_fav) { search(SearchActivity.MODE_FAV) },
        HomeCard("dl", getString(R.string.downloads), "",
            R.drawable.ic_home_dl, R.drawable.bg_card_dl) { startActivity(Intent(this, DownloadsActivity::class.java)) },
        HomeCard("continue", getString(R.string.continue_watching), "",
            R.drawable.ic_play, R.drawable.bg_card) { startActivity(ContinueActivity.intent(this)) },
        HomeCard("search", getString(R.string.search), "",
            R.drawable.ic_search, R.drawable.bg_card) { search(SearchActivity.MODE_SEARCH) },
    )

    private fun search(mode: String) =
        startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_MODE, mode))

    /**
     * Account label and the Xtream subscription's expiry; the expiry line is hidden when the panel
     * gives none (M3U, or an account that never expires).
     */
    private fun paintAccount() {
        b.tvAccount.text = Repo.account?.displayName().orEmpty()
        val info = Repo.userInfo()
        b.tvSub.visibility = if (info?.hasExpiry() == true) View.VISIBLE else View.GONE
        if (info != null && info.hasExpiry())
            b.tvSub.text = "${getString(R.string.subscription)} ${info.expiryText()} · ${info.daysLeft()} يوم"
    }

    /** Also reached after onNewIntent, so an account switch elsewhere repaints the header. */
    override fun onResume() {
        super.onResume()
        Display.applyOrientation(this)
        if (!::b.isInitialized || noAccount()) return
        Skins.applyActivity(this)
        paintAccount()
        ClockBar.start(b.tvClock)
    }

    override fun onPause() {
        super.onPause()
        ClockBar.stop()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
