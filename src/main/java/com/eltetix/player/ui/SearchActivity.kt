/*
 * Shows a poster grid that either filters the saved favourites or searches one content kind, with
 * the choice made by intent extras. start builds the grid. In search mode it then loads the kind
 * through Repo before showing the empty-query hint. Each edit to the text box replaces a single
 * pending Runnable on the main handler, so a query runs only after 300 ms without typing. Searches
 * run on one background thread and post their hits back through the same handler, where the
 * adapter, spinner and empty-state text are updated. Tapping a poster sends it to the player or
 * the detail screen, depending on its kind.
 */
package com.eltetix.player.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivitySearchBinding
import java.util.concurrent.Executors

class SearchActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MODE = "mode"           // "search" | "fav"
        const val EXTRA_KIND = "kind"           // "live" | "movie" | "series"
        const val MODE_SEARCH = "search"
        const val MODE_FAV = "fav"
    }

    private lateinit var b: ActivitySearchBinding
    private lateinit var adapter: PosterAdapter
    /**
     * A single thread, so searches run one at a time in the order they were submitted.
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the latest debounce Runnable so the next keystroke or onDestroy can cancel it.
     */
    private var pending: Runnable? = null

    private var mode: String = MODE_SEARCH
    private var kind: String = "live"

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase))
        Display.applyOrientation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        // Any failure while building the screen is caught and handed to SafeStart.show rather than
        // crashing onCreate.
        try { start() } catch (t: Throwable) { SafeStart.show(this, t) }
    }

    private fun start() {
        b = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(b.root)
        TvFocus.apply(this)

        // Missing extras fall back to searching live channels, and any mode value other than
        // MODE_FAV behaves as search.
        mode = intent.getStringExtra(EXTRA_MODE) ?: MODE_SEARCH
        kind = intent.getStringExtra(EXTRA_KIND) ?: "live"

        adapter = PosterAdapter({ open(it) })
        b.rvGrid.layoutManager = GridLayoutManager(this, Display.safeCols(Display.gridCols(this)))
        FocusFx.attach(b.rvGrid)
        b.rvGrid.adapter = adapter

        b.btnBack.setOnClickListener { finish() }

        if (mode == MODE_FAV) {
            b.tvTitle.setText(R.string.favourites)
            b.etSearch.hint = "فلتر المفضلة…"
            // Favourites are shown at once with an empty filter, without waiting for any load.
            showFavourites("")
        } else {
            b.tvTitle.setText(
                when (kind) {
                    "movie" -> "بحث في الأفلام"
                    "series" -> "بحث في المسلسلات"
                    else -> "بحث في القنوات"
                }
            )
            // تحميل أولي، ثم عرض النتائج.
            b.pb.visibility = android.view.View.VISIBLE
            b.tvEmpty.visibility = android.view.View.GONE
            Repo.loadKind(kind, false) {
                b.pb.visibility = android.view.View.GONE
                // Shows the box's query, typed while the load ran; an empty one never searches,
                // so this then only hides the spinner and shows the search hint.
                showResults(b.etSearch.text.toString())
            }
        }

        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString().orEmpty()
                // Cancelling the previous Runnable means quick typing of "abc" runs one query for
                // "abc", not three.
                pending?.let { main.removeCallbacks(it) }
                val r = Runnable {
                    if (mode == MODE_FAV) showFavourites(q) else showResults(q)
                }
                pending = r
                main.postDelayed(r, 300)   // مهلة الكتابة
            }
        })
    }

    private fun showFavourites(query: String) {
        val all = Store.favourites(this)
        // A blank query keeps every favourite; otherwise names match the trimmed query ignoring
        // case, so " news " matches "BBC News".
        val filtered = all.filter { query.isBlank() || it.name.contains(query.trim(), true) }
        adapter.items = filtered
        b.tvEmpty.visibility = if (filtered.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        // This tells "no favourites at all" apart from "no matches", and it is set even while the
        // view is hidden.
        b.tvEmpty.text = getString(if (Store.favourites(this).isEmpty()) R.string.no_favourites else R.string.empty)
    }

    private fun showResults(query: String) {
        val q = query.trim()
        // An empty trimmed query clears the grid and shows the hint without any background work.
        if (q.isEmpty()) {
            adapter.items = emptyList()
            b.tvEmpty.visibility = android.view.View.VISIBLE
            b.tvEmpty.text = getString(R.string.search_hint)
            return
        }
        b.pb.visibility = android.view.View.VISIBLE
        // Tasks run and post back in submission order, so an older search's hits never land after
        // a newer one's.
        exec.execute {
            val hits = Repo.search(kind, q, 400)
            main.post {
                b.pb.visibility = android.view.View.GONE
                // Hits for a query the box no longer holds (it was cleared or changed) are dropped.
                if (b.etSearch.text.toString().trim() != q) return@post
                adapter.items = hits
                b.tvEmpty.visibility = if (hits.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                b.tvEmpty.text = getString(R.string.empty)
                // The grid jumps back to the top so each new result set starts at its first hit.
                b.rvGrid.scrollToPosition(0)
            }
        }
    }

    /**
     * Live items always play directly and movies always open details. Other kinds but Quran play
     * directly only when the account mode is "M3U"; a null account opens details.
     */
    private fun open(m: Media) {
        when (m.kind) {
            "live" -> { PlayerActivity.start(this, Repo.urlsFor(m), m.name, m, null) }
            "movie" -> startActivity(DetailActivity.intent(this, m))
            "quran" -> RadioActivity.openStarred(this, m)
            else -> if (Repo.account?.mode == "M3U") PlayerActivity.start(this, Repo.urlsFor(m), m.name, m, null)
            else startActivity(DetailActivity.intent(this, m))
        }
    }

    /**
     * Drops any queued debounce and shuts the executor down so no further searches start.
     */
    override fun onDestroy() { super.onDestroy(); pending?.let { main.removeCallbacks(it) }; exec.shutdownNow() }
    override fun onResume() { super.onResume(); Display.applyOrientation(this) }
}
