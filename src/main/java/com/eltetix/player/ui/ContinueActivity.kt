/*
 * Shows the continue-watching entries from Store.continueList as a poster grid with three filter
 * tiles. Tile clicks go through pick, which stores the kind and calls render. render re-reads the
 * whole list every time, recounts and restyles the tiles, and gives the filtered items to the
 * adapter. onResume also calls render, so changes made in DetailActivity show on return.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivityContinueBinding

// شاشة "استكمال المشاهدة" الكاملة: تبويبات (الكل / أفلام / مسلسلات) + شبكة بشكل موحّد.
// تُجمَع القائمة من الأفلام والمسلسلات عبر Store.continueList().
class ContinueActivity : AppCompatActivity() {

    companion object {
        private const val ALL = "all"

        fun intent(ctx: Context) = Intent(ctx, ContinueActivity::class.java)
    }

    /**
     * Orientation is applied here, in onCreate and in onResume, so each stage keeps the Display
     * setting.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this) }

    private lateinit var b: ActivityContinueBinding
    private lateinit var adapter: GridAdapter
    private var kind = ALL // all | movie | series

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        // Any failure while building the screen goes to SafeStart.show instead of crashing the
        // activity.
        try {
        ActivityContinueBinding.inflate(layoutInflater).let { b = it; setContentView(it.root) }
        TvFocus.apply(this)
        Skins.applyActivity(this)

        b.btnBack.setOnClickListener { finish() }

        // Tapping a poster opens its details; a surah has none and plays its own url, as from the
        // favourites. If that activity fails to start, the error is swallowed and the tap does
        // nothing.
        adapter = GridAdapter({ m ->
            try { if (m.kind == "quran") RadioActivity.openStarred(this, m) else startActivity(DetailActivity.intent(this, m)) } catch (e: Throwable) { }
        }, false)
        // TV gets five columns and other devices get three.
        b.rvItems.layoutManager = GridLayoutManager(this, if (Display.isTv(this)) 5 else 3)
        b.rvItems.adapter = adapter

        b.tileAll.setOnClickListener { pick(ALL) }
        b.tileMovies.setOnClickListener { pick("movie") }
        b.tileSeries.setOnClickListener { pick("series") }
        pick(ALL)
        } catch (t: Throwable) { SafeStart.show(this, t) }
    }

    override fun onResume() { super.onResume(); Display.applyOrientation(this); render() }

    private fun pick(k: String) { kind = k; render() }

    private fun render() {
        val skin = Skins.current(this)
        val all = Store.continueList(this)
        // Anything whose kind is not "movie" counts as a series, which matches the filter below.
        // With five entries, two of them movies, the tiles read 5, 2 and 3.
        val movies = all.count { it.first.kind == "movie" }
        val series = all.size - movies
        b.tileAll.text = "الكل  (${all.size})"
        b.tileMovies.text = "أفلام  (${movies})"
        b.tileSeries.text = "مسلسلات  (${series})"
        mapOf(ALL to b.tileAll, "movie" to b.tileMovies, "series" to b.tileSeries).forEach { (k, v) ->
            val sel = k == kind
            v.setBackgroundResource(if (sel) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            v.setTextColor(if (sel) skin.accentText else skin.text)
        }
        // Each entry's first element is the item shown, and the second is dropped here.
        val items = all.map { it.first }.filter {
            when (kind) {
                "movie" -> it.kind == "movie"
                "series" -> it.kind != "movie"
                else -> true
            }
        }
        adapter.items = items
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
