/*
 * Runs one browsing screen for a media kind (live, movie or series) or for favourites. It reads
 * the intent extras, builds a category rail and then a live channel list or a poster grid, and
 * renders what currentItems returns after category, search and sort filtering. Data comes from
 * Repo.loadKind or Store and flows load → renderCategories → renderItems → applyRestore, with
 * catId, query, sortMode and favSection as the state those steps share. On TV the live list drives
 * an inline ExoPlayer preview that can expand to fill the screen, while receiver mode
 * (Display.isReceiver or isForced) opens the full player instead. Focus is recorded on focus
 * changes and in onPause, then restored in onResume with delayed retries.
 */
package com.eltetix.player.ui

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Category
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Net
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivitySectionBinding
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.util.Locale

/**
 * Lifecycle order matters here: start() fills b and every adapter before onResume runs, and both
 * onPause and onDestroy release the preview player so it never plays once the screen is gone.
 */
class SectionActivity : AppCompatActivity() {

    /**
     * The incoming context is wrapped with Display.wrap before anything else reads resources.
     * Orientation is applied here, again in onCreate and again on every resume.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase))
        Display.applyOrientation(this)
    }

    /**
     * Inflated view binding, assigned in start(). Code that can run before start or after a failed
     * start checks ::b.isInitialized before touching it.
     */
    private lateinit var b: ActivitySectionBinding
    private lateinit var railAdapter: RailAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var gridAdapter: GridAdapter
    private lateinit var cardAdapter: ChannelCardAdapter
    /**
     * Media kind of this screen, taken from EXTRA_KIND with "live" as the default. It decides list
     * versus grid, the column count, the labels and which Repo data is read.
     */
    private var kind = "live"
    /**
     * True on the favourites screen. Items then come from Store favourites split by favSection
     * instead of from Repo categories.
     */
    private var favouritesOnly = false
    /**
     * Selected rail category id. Blank means ALL and FAV_KEY means the receiver favourites row. On
     * the favourites screen it holds a kind ("live", "movie", "series") that works as a filter
     * chip.
     */
    private var catId: String = ""
    /**
     * Search text shared by both search boxes. It is trimmed and matched case-insensitively
     * against item names.
     */
    private var query = ""
    /**
     * Sentinel id for the receiver favourites row. It never matches a Repo category, and
     * long-press favouriting skips it.
     */
    private val FAV_KEY = "__fav__"
    /**
     * Active favourites tab key. Each favourite is compared with it through
     * Downloads.sectionOfMedia.
     */
    private var favSection = "series"
    /**
     * Tab key mapped to its TextView. buildFavSegments fills it and paintFavSegments repaints it.
     */
    private val segViews = HashMap<String, TextView>()
    /**
     * Category and item to reopen, taken from the intent. applyRestore consumes them once and
     * clears them, so a later reload does not jump back.
     */
    private var restoreCat: String? = null
    private var restoreItem: String? = null
    /**
     * Index into sortNames() and into the when in currentItems. pickSort stores the dialog index
     * directly, so both must keep the same four entries in the same order.
     */
    private var sortMode = 0 // 0 default,1 a-z,2 z-a,3 top rated
    /**
     * Expand button added to the preview box in receiver mode; it stays null otherwise.
     */
    private var btnZoom: ImageView? = null
    /**
     * Fullscreen preview state. setFullscreen(true) records the views it hid, the pane and box
     * layout params it replaced and the name label's visibility. setFullscreen(false) puts all of
     * them back.
     */
    private var fullscreen = false
    private val fsHidden = ArrayList<View>()
    private var fsPaneLp: ViewGroup.LayoutParams? = null
    private var fsBoxLp: ViewGroup.LayoutParams? = null
    private var fsNameVis = 0

    // Last-focused card id, so returning from playback restores focus there.
    private var lastCardId: String? = null

    // Last-focused live channel row.
    private var lastChannelId: String? = null
    /**
     * Set from Display.isTv in start(). It selects rail versus phone bar, allows the inline
     * preview and enables focus restoration. tvAtCreate keeps the same value.
     */
    private var tvMode = true
    private var tvAtCreate = true
    /**
     * True until the first onResume finishes, so the initial focus (ALL chip or first channel) is
     * placed only once.
     */
    private var firstOpen = true
    /**
     * Item that the preview pane click and the expand button act on. renderItems keeps it pointing
     * at an item still present in the live list.
     */
    private var selected: Media? = null
    /**
     * Inline preview player. playInPreview builds it lazily or adoptBack takes it over from
     * pendingBack, and releasePreview releases it and sets it to null.
     */
    private var previewPlayer: ExoPlayer? = null

    // Id of the channel currently playing in the preview pane.
    private var previewingId: String? = null
    /**
     * Main-thread handler for previewTask. schedulePreview and releasePreview both remove any
     * pending run before they change preview state.
     */
    private val previewHandler = Handler(Looper.getMainLooper())
    /**
     * Media stored by schedulePreview for previewTask to pass to stopPreviewNow.
     */
    private var previewPending: Media? = null
    private val previewTask = Runnable { stopPreviewNow(previewPending) }
    /**
     * Rotation animation of the refresh button. It is non-null while a refresh is in flight, which
     * also blocks a second refresh.
     */
    private var spinning: ObjectAnimator? = null

    // Repaint download progress while any download is active; stopped on pause.
    private val dlHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling tick. It repaints the whole grid, then posts itself again after 1200 ms
     * only while a download is queued or downloading, so it stops once every download has
     * finished.
     */
    private val dlTick: Runnable = object : Runnable {
        override fun run() {
            if (::gridAdapter.isInitialized) gridAdapter.notifyDataSetChanged()
            if (anyActiveDownload()) dlHandler.postDelayed(this, 1200)
        }
    }

    /**
     * Labels for sortMode 0..3. Index 0 reads differently for live (channel order) than for movies
     * and series (default); the other three are shared.
     */
    private fun sortNames(): Array<String> = arrayOf(
        if (kind == "live") "ترتيب القنوات" else "الافتراضي",
        "أبجدي أ-ي", "أبجدي ي-أ", "الأعلى تقييماً"
    )

    /**
     * Any throwable from start() goes to SafeStart.show instead of crashing the activity. The skin
     * theme and orientation are set before super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply the theme BEFORE super.onCreate so the window/system-bar styling
        // resolves to the user's chosen skin on first paint.
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        try { start() } catch (e: Throwable) { SafeStart.show(this, e) }
    }

    /**
     * Builds the whole screen once: binding, receiver-only tweaks, adapters, listeners and initial
     * visibility, then load(force = false). The adapters must exist before load, because
     * renderCategories and renderItems write to them without initialization checks.
     */
    private fun start() {
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        TvFocus.apply(this)

        // The preview pane is skipped by the TV focus helper.
        TvFocus.skip(b.previewPane)

        // ── Receiver: an expand button in the preview box corner opens the
        // selected item in the player.
        try {
            // Receiver setup. The player view itself takes no focus, so D-pad OK lands on the
            // expand button instead.
            if (Display.isReceiver(this) || Display.isForced(this)) {
                b.pvPreview.isFocusable = false
                // Stored aspect preference: 1 → zoom, 2 → fill, otherwise fit.
                b.pvPreview.setResizeMode(when (getSharedPreferences("player_prefs", MODE_PRIVATE).getInt("aspect", 2).coerceIn(0, 2)) { 1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM; 2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL; else -> AspectRatioFrameLayout.RESIZE_MODE_FIT })
                val btn = ImageView(this).apply {
                    setImageResource(R.drawable.ic_expand)
                    setColorFilter(0xFF29D3F5.toInt())
                    setBackgroundResource(R.drawable.bg_chip)
                    setPadding(dp(9), dp(9), dp(9), dp(9))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    isFocusable = true; isClickable = true; isFocusableInTouchMode = true
                    // With nothing selected a click does nothing. Otherwise the selected item goes
                    // through openItem, the same path as the preview pane click.
                    setOnClickListener { selected?.let { openItem(it) } }
                    // Focus ring drawn as foreground, shown only while focused.
                    try {
                        foreground = this@SectionActivity.getDrawable(R.drawable.bg_focus_ring_recv)
                        // Alpha 0 keeps the ring invisible until the focus listener raises it to
                        // 255 on focus.
                        foreground?.alpha = 0
                        setOnFocusChangeListener { v, hasF -> v.foreground?.alpha = if (hasF) 255 else 0 }
                    } catch (_: Throwable) {}
                }
                // A 48 dp square anchored to the bottom-right corner of the preview box, inset 10
                // dp from both edges.
                val lp = FrameLayout.LayoutParams(dp(48), dp(48)).apply {
                    gravity = Gravity.BOTTOM or Gravity.RIGHT
                    setMargins(0, 0, dp(10), dp(10))
                }
                b.boxPreview.addView(btn, lp)
                btnZoom = btn
            }
        } catch (_: Throwable) {}

        // ── Receiver: move the bottom nav to the FIRST position of its parent.
        try {
            if (Display.isReceiver(this) || Display.isForced(this)) {
                val col = b.navBar.parent as? ViewGroup
                // The view is moved only when it is not already first. It has to be removed before
                // being re-added, because a view cannot be added while it still has a parent.
                if (col != null && col.indexOfChild(b.navBar) != 0) {
                    col.removeView(b.navBar)
                    col.addView(b.navBar, 0)
                }
            }
        } catch (_: Throwable) {}

        // Strip the focus ring from the cast/mirror header actions.
        TvFocus.stripCast(this, b.btnCast, b.btnMirror)
        // Header buttons: moving down lands on the first grid child, else the
        // first category, else nothing.
        TvFocus.header(
            this,
            listOf(b.btnCast, b.btnMirror, b.btnAccount, b.btnRefresh, b.btnSettings)
        ) {
            // The grid is tried first and the rail second. childCount counts only laid-out rows,
            // so an empty or not-yet-laid-out grid falls through to the rail. When both are empty,
            // null is returned.
            val target = when {
                b.rvGrid.childCount > 0 -> b.rvGrid
                b.rvCats.childCount > 0 -> b.rvCats
                else -> return@header null
            }
            target.getChildAt(0)
        }

        // User-choosable accent theme for this screen.
        Skins.applyActivity(this)

        // tvMode is read once here and not re-read later in this class. tvAtCreate copies the same
        // value.
        tvMode = Display.isTv(this); tvAtCreate = tvMode
        kind = intent.getStringExtra(EXTRA_KIND) ?: "live"
        favouritesOnly = intent.getBooleanExtra(EXTRA_FAV, false)
        // Blank extras count as absent, because intent() always puts these extras with ""
        // defaults.
        restoreCat = intent.getStringExtra(EXTRA_CAT)?.takeIf { it.isNotBlank() }
        restoreItem = intent.getStringExtra(EXTRA_ITEM)?.takeIf { it.isNotBlank() }
        // Receivers always open Live TV on ALL channels; drop any saved position.
        if ((Display.isReceiver(this) || Display.isForced(this)) && kind == "live" && !favouritesOnly) {
            restoreCat = null; restoreItem = null
        }

        // Header title: favourites wins over kind, and any unknown kind shows the live label.
        b.tvSection.text = when {
            favouritesOnly -> getString(R.string.favourites)
            kind == "movie" -> getString(R.string.tab_movies)
            kind == "series" -> getString(R.string.tab_series)
            else -> getString(R.string.tab_live)
        }

        // Receiver: fixed-width category rail and lean list settings.
        if (Display.isReceiver(this) || Display.isForced(this)) {
            // The rail is fixed at 230 dp through both its layout width and its minimum width, so
            // content cannot shrink it.
            try {
                val railLp = b.rail.layoutParams
                railLp.width = dp(230)
                b.rail.layoutParams = railLp
                b.rail.minimumWidth = dp(230)
                // Categories rail ticks instantly — no default item animation.
                b.rvCats.itemAnimator = null
                // Live channel rows: stable size, no add/remove animation.
                b.rvList.setHasFixedSize(true)
                b.rvList.itemAnimator = null
            } catch (_: Throwable) {}
        }

        // Categories rail
        railAdapter = RailAdapter { cat ->
            val pick = {
                catId = cat.id
                // Choosing a category saves it with an empty item id. Reopening the section then lands
                // on this category with no item to restore.
                Store.saveLastPos(this, kind, cat.id, "")
                renderItems()
                // On the live list (not favourites), the first channel row gets focus 60 ms later,
                // after renderItems has bound the new rows.
                if (kind == "live" && !favouritesOnly) {
                    b.rvList.postDelayed({
                        try { b.rvList.getChildAt(0)?.requestFocus() } catch (_: Throwable) {}
                    }, 60)
                }
            }
            // A locked category needs the PIN first, as in the phone picker; until then the rail
            // marks the category that is still open.
            if (Store.lockedPkgs(this).contains(cat.id)) {
                val at = railAdapter.selected
                railAdapter.selected = railAdapter.items.indexOfFirst { it.first.id == catId }.coerceAtLeast(0)
                askPinThen { railAdapter.selected = at; pick() }
            } else pick()
        }
        // Long-press toggles a whole category as a favourite. ALL (blank id) and the FAV_KEY row
        // are excluded.
        railAdapter.onLongClick = { cat ->
            if (cat.id.isNotBlank() && cat.id != FAV_KEY) {
                val inFav = Store.toggleFavCategory(this, kind, cat.id)
                toast("«${cat.name}» " + if (inFav) "في المفضلة" else "اتشالت من المفضلة")
                // renderCategories recomputes railAdapter.selected from catId and can rebuild
                // rows. catId is saved and put back around it so the current category stays chosen
                // when items are re-rendered.
                val keep = catId; renderCategories(); catId = keep; renderItems()
            }
        }
        b.rvCats.layoutManager = LinearLayoutManager(this)
        b.rvCats.adapter = railAdapter

        // Callbacks in order: OK on a row, the item menu, and selection change, which feeds
        // showPreview. The last argument passes whether receiver mode is active.
        channelAdapter = ChannelAdapter(
            { m -> onChannelOk(m) },
            { m -> itemMenu(m) },
            { m -> selected = m; showPreview(m) },
            Display.isReceiver(this) || Display.isForced(this)
        )
        b.rvList.layoutManager = LinearLayoutManager(this)
        b.rvList.setHasFixedSize(true)
        b.rvList.itemAnimator = null
        // Eighteen off-screen rows stay bound, so quick D-pad scrolling reuses them without
        // rebinding.
        b.rvList.setItemViewCacheSize(18)
        DuaBar.auto(this, b.rvList, b.rvGrid, b.rvCats)
        b.rvList.adapter = channelAdapter

        // The boolean is true for every kind except live. The third callback toggles a single
        // item's favourite while keeping grid focus in place.
        gridAdapter = GridAdapter({ m -> openItem(m) }, kind != "live", { m -> toggleFavMedia(m) })
        cardAdapter = ChannelCardAdapter({ m -> openItem(m) }, { m -> itemMenu(m) })
        // The initial span count comes from spansFor, capped by Display.safeCols. The layout
        // listener below corrects it once the grid has a real width.
        b.rvGrid.layoutManager = GridLayoutManager(this, Display.safeCols(spansFor(kind)))
        // Remember the last focused child of each list.
        TvFocus.remember(this, b.rvGrid, b.rvList, b.rvCats)
        FocusFx.attach(b.rvGrid)
        // Large list: no re-layout when the item count is stable.
        b.rvGrid.setHasFixedSize(true)
        b.rvGrid.itemAnimator = null
        // Keep a few off-screen card holders warm so D-pad nav reuses them.
        b.rvGrid.setItemViewCacheSize(12)
        b.rvGrid.adapter = gridAdapter

        // Remember whichever card/row has focus so onResume can restore it.
        try {
            // Runs on every focus change in the window. Only a list that is showing records the
            // focused row's id, and a position outside the adapter items (NO_POSITION, or a stale
            // index) is ignored by getOrNull.
            window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
                if (newFocus != null) {
                    try {
                        if (b.rvGrid.isShown) {
                            val host = b.rvGrid.findContainingItemView(newFocus)
                            if (host != null) {
                                val pos = b.rvGrid.getChildAdapterPosition(host)
                                gridAdapter.items.getOrNull(pos)?.let { lastCardId = it.id }
                            }
                        }
                        // Remember the focused live channel row.
                        if (b.rvList.isShown) {
                            val hostL = b.rvList.findContainingItemView(newFocus)
                            if (hostL != null) {
                                val posL = b.rvList.getChildAdapterPosition(hostL)
                                channelAdapter.items.getOrNull(posL)?.let { lastChannelId = it.id }
                            }
                        }
                    } catch (_: Throwable) {}
                }
            }
        } catch (_: Throwable) {}

        // Adaptive columns: once the grid has a width, update the span count and
        // poster height only when they actually change. Live TV uses its own list.
        b.rvGrid.addOnLayoutChangeListener { _, l, _, r, _, _, _, _, _ ->
            val w = r - l
            // Skipped for live, which shows rvList rather than the grid, and while the grid has no
            // width yet.
            if (w <= 0 || kind == "live") return@addOnLayoutChangeListener
            // spansFor reads rvGrid.width once the grid is laid out, so this count reflects the
            // real grid width rather than the screen-width estimate used earlier.
            val cols = spansFor(kind)
            val glm = b.rvGrid.layoutManager as? GridLayoutManager
            val cap = Display.safeCols(cols)
            if (glm != null && glm.spanCount != cap) glm.spanCount = cap
            val h = posterHeight(cols)
            if (h > 0 && h != gridAdapter.posterHeightPx) gridAdapter.posterHeightPx = h
        }

        // Hidden until renderItems picks the layout.
        b.rvList.isVisible = false
        // Three starting layouts. Favourites: phone bar only, no rail, category button or preview.
        // TV: the rail, with preview visibility left to renderItems. Phone: phone bar and no
        // preview.
        if (favouritesOnly) {
            b.btnCats.isVisible = false
            b.rail.isVisible = false
            b.phoneBar.isVisible = true
            b.previewPane.isVisible = false
        } else if (tvMode) {
            b.rail.isVisible = true
            b.phoneBar.isVisible = false
        } else {
            b.rail.isVisible = false
            b.phoneBar.isVisible = true
            b.previewPane.isVisible = false
        }

        // Every edit in the phone search box re-filters at once. Both search boxes write the same
        // query field.
        b.etSearchPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(s: Editable?) { query = s?.toString().orEmpty(); renderItems() }
        })
        b.btnCats.setOnClickListener { pickCategory() }
        b.tvSort.setOnClickListener { pickSort() }

        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun afterTextChanged(s: Editable?) { query = s?.toString().orEmpty(); renderItems() }
        })
        // The IME search action only hides the keyboard, because filtering already happened on
        // each keystroke. Other actions are not consumed.
        b.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { hideKeyboard(); true } else false
        }

        // Open the full player on OK / tap of the preview pane
        b.previewPane.setOnClickListener { selected?.let { openItem(it) } }

        // Keep the preview box at a 16:9 height relative to the pane width.
        b.previewPane.addOnLayoutChangeListener { _, l, _, r, _, _, _, _, _ ->
            val w = (r - l) - b.previewPane.paddingLeft - b.previewPane.paddingRight
            if (w <= 0) return@addOnLayoutChangeListener
            // Integer 16:9 height: an inner width of 640 px gives 640 × 9 / 16 = 360 px. The
            // params are written only when the height differs, so the listener does not keep
            // triggering layout.
            val hPx = (w * 9 / 16)
            val lp = b.boxPreview.layoutParams
            if (lp.height != hPx) { lp.height = hPx; b.boxPreview.layoutParams = lp }
        }

        // Cast opens the share sheet; Mirror launches screen mirroring.
        b.btnCast.setOnClickListener { ShareSheet.show(this, null, "", false) }
        b.btnMirror.setOnClickListener {
            if (!Mirror.launch(this)) {
                toast(getString(R.string.mirror_unavailable))
            }
        }
        b.btnRefresh.setOnClickListener { refreshSection() }
        // After an account switch the preview is released, MainActivity is brought to the top with
        // the "restore" extra, and this screen finishes.
        b.btnAccount.setOnClickListener {
            AccountsSheet.show(this) {
                releasePreview()
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("restore", true))
                finish()
            }
        }
        b.btnSettings.setOnClickListener { startActivity(SettingsActivity.intent(this)) }
        // Retry forces a refetch even if Repo already holds this kind.
        b.btnRetry.setOnClickListener { load(force = true) }

        // Bottom navigation: 1 live, 2 movies, 3 series, 4 downloads,
        // 5 favourites, 6 radio.
        b.navBar.onPick = { tab ->
            when (tab) {
                // go returns without navigating when the tab matches the current kind and
                // favourites state, so re-picking the active tab does nothing.
                NavBar.LIVE -> go("live", false)
                NavBar.MOVIES -> go("movie", false)
                NavBar.SERIES -> go("series", false)
                NavBar.DOWNLOADS -> startActivity(Intent(this, DownloadsActivity::class.java))
                // The favourites tab starts a new favourites screen for the current kind without
                // finishing this one.
                NavBar.FAV -> startActivity(SectionActivity.intent(this, kind, true))
                NavBar.QURAN -> startActivity(RadioActivity.intent(this, true))
                else -> {}
            }
        }
        // Highlight the tab for the current page.
        b.navBar.selected = (
            when {
                favouritesOnly -> NavBar.FAV
                kind == "movie" -> NavBar.MOVIES
                kind == "series" -> NavBar.SERIES
                else -> NavBar.LIVE
            }
        )

        // Favourite tabs are built before the first load so the rendered items match the
        // highlighted tab.
        if (favouritesOnly) buildFavSegments()
        load(force = false)
    }

    // ── Favourites: one tab per download section ─────────────────────
    private fun buildFavSegments() {
        // Rebuilds the tab row from scratch, with one equal-weight tab per Downloads.SECTION_ORDER
        // key, in that order.
        val row = b.segRowFav
        row.visibility = View.VISIBLE
        row.removeAllViews()
        // A 5 dp gap in pixels, applied as the start margin of every tab except the first.
        val pad = (5 * resources.displayMetrics.density).toInt()
        Downloads.SECTION_ORDER.forEachIndexed { i, key ->
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    .apply { if (i > 0) marginStart = pad }
                gravity = Gravity.CENTER
                text = Downloads.sectionLabel(key)
                textSize = 14.5f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
                setOnClickListener {
                    // Clicking the active tab does nothing. Switching tabs resets the kind chip to
                    // ALL (blank catId, rail index 0), then repaints the tabs, rebuilds the rail
                    // and re-renders items.
                    if (favSection != key) {
                        favSection = key; catId = ""
                        railAdapter.selected = 0
                        paintFavSegments()
                        renderCategories()
                        renderItems()
                    }
                }
            }
            row.addView(tv); segViews[key] = tv
        }
        paintFavSegments()
    }

    private fun paintFavSegments() {
        // Only the tab whose key equals favSection gets the selected-chip background and a fixed
        // dark text colour. The others use the plain chip and the skin's text colour.
        val sk = Skins.current(this)
        for ((key, tv) in segViews) {
            val on = key == favSection
            tv.setBackgroundResource(if (on) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            tv.setTextColor(if (on) 0xFF06232A.toInt() else sk.text)
        }
    }

    /**
     * Order: stop the download tick, record the focused card while views are still attached, then
     * release the preview player.
     */
    override fun onPause() {
        super.onPause()
        dlHandler.removeCallbacks(dlTick)
        rememberCard() // snapshot focused card before we lose the screen
        releasePreview()
    }

    /** Restore focus onto the saved live channel row (channel mode only). */
    private fun restoreChannel() {
        // Nothing happens unless the saved id is still in the channel list and that list is
        // showing.
        val id = lastChannelId ?: return
        if (!::channelAdapter.isInitialized || b.rvList.adapter == null || !b.rvList.isShown) return
        val idx = channelAdapter.items.indexOfFirst { it.id == id }
        if (idx < 0) return
        // Two attempts: right away and once the list has settled.
        longArrayOf(0L, 200L).forEach { dly ->
            b.rvList.postDelayed({
                try {
                    // A pass that finds focus already on the target row stops. The 200 ms pass
                    // therefore does not move focus the 0 ms pass already placed correctly.
                    val f = currentFocus
                    if (f != null) {
                        val host = b.rvList.findContainingItemView(f)
                        val pos = if (host != null) b.rvList.getChildAdapterPosition(host) else -1
                        if (pos == idx) return@postDelayed
                    }
                    val lm = b.rvList.layoutManager as? LinearLayoutManager
                    val v = lm?.findViewByPosition(idx)
                    if (v != null) { v.requestFocus(); return@postDelayed }
                    // If the row is not laid out yet, it is scrolled to the top, and focus is
                    // tried again 40 ms later once it is bound.
                    lm?.scrollToPositionWithOffset(idx, 0)
                    b.rvList.postDelayed({
                        try {
                            (b.rvList.layoutManager as? LinearLayoutManager)?.findViewByPosition(idx)?.requestFocus()
                        } catch (_: Throwable) {}
                    }, 40)
                } catch (_: Throwable) {}
            }, dly)
        }
    }

    /**
     * Re-bind only the rows the recycler currently has on screen so the download
     * overlay repaints without a full rebind.
     */
    private fun refreshVisible() {
        // Only attached children are notified, so the visible download overlays repaint without a
        // full rebind. Children reporting NO_POSITION, such as rows being removed, are skipped.
        try {
            if (::gridAdapter.isInitialized && b.rvGrid.isShown) {
                val rv = b.rvGrid
                for (i in 0 until rv.childCount) {
                    val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
                    if (pos != RecyclerView.NO_POSITION)
                        gridAdapter.notifyItemChanged(pos)
                }
            }
            if (::channelAdapter.isInitialized && b.rvList.isShown) {
                val rv = b.rvList
                for (i in 0 until rv.childCount) {
                    val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
                    if (pos != RecyclerView.NO_POSITION)
                        channelAdapter.notifyItemChanged(pos)
                }
            }
        } catch (_: Throwable) {}
    }

    /** Snapshot the focused card id (called from onPause). */
    private fun rememberCard() {
        // Covers only the grid. The live row id is recorded by the global focus listener alone.
        try {
            if (!::gridAdapter.isInitialized) return
            val f = currentFocus ?: return
            if (b.rvGrid.isShown) {
                val host = b.rvGrid.findContainingItemView(f) ?: return
                val pos = b.rvGrid.getChildAdapterPosition(host)
                gridAdapter.items.getOrNull(pos)?.let { lastCardId = it.id }
            }
        } catch (_: Throwable) {}
    }

    /** Restore focus onto the saved card (called from onResume). */
    private fun restoreCard() {
        // Uses the same two-pass scheme as restoreChannel. The LinearLayoutManager cast works
        // because GridLayoutManager extends it, and scrollToPositionWithOffset puts the card's row
        // at the top.
        val id = lastCardId ?: return
        if (!::gridAdapter.isInitialized || b.rvGrid.adapter == null || !b.rvGrid.isShown) return
        val idx = gridAdapter.items.indexOfFirst { it.id == id }
        if (idx < 0) return
        // Two attempts: right away and once the grid has settled.
        longArrayOf(0L, 200L).forEach { dly ->
            b.rvGrid.postDelayed({
                try {
                    val f = currentFocus
                    if (f != null) {
                        val host = b.rvGrid.findContainingItemView(f)
                        val pos = if (host != null) b.rvGrid.getChildAdapterPosition(host) else -1
                        if (pos == idx) return@postDelayed
                    }
                    val lm = b.rvGrid.layoutManager as? LinearLayoutManager
                    val v = lm?.findViewByPosition(idx)
                    if (v != null) { v.requestFocus(); return@postDelayed }
                    lm?.scrollToPositionWithOffset(idx, 0)
                    b.rvGrid.postDelayed({
                        try {
                            (b.rvGrid.layoutManager as? LinearLayoutManager)?.findViewByPosition(idx)?.requestFocus()
                        } catch (_: Throwable) {}
                    }, 40)
                } catch (_: Throwable) {}
            }, dly)
        }
    }

    override fun onDestroy() {
        // Releases the preview before the base teardown. After onPause has already released it,
        // previewPlayer is null and only the views are reset again.
        releasePreview()
        super.onDestroy()
    }

    /**
     * Steps run in a fixed order: orientation, then a possible recreate, which returns early so
     * nothing below runs on an instance being replaced. Then skin, adoption of a handed-back
     * player, the preview hint, row refresh, focus restoration, first-open focus and finally the
     * download tick.
     */
    override fun onResume() {
        super.onResume()
        // Re-apply orientation; recreate if Settings asked for it.
        Display.applyOrientation(this)
        if (SettingsActivity.needsRecreate) { SettingsActivity.needsRecreate = false; recreate(); return }
        // Pick up any theme/skin change made in Settings/Account since we left.
        Skins.applyActivity(this)
        // Adopt a player handed back by the fullscreen player.
        adoptBack()
        // Receiver mode never runs the inline live preview.
        if (tvMode && kind == "live" && !favouritesOnly && previewPlayer == null && !receiverMode()) schedulePreview(selected)
        // Refresh only the rows on screen.
        refreshVisible()
        // Reclaim D-pad focus when returning to this grid.
        if (tvMode) {
            // Three timed calls to TvFocus.restore cover lists that finish binding at different
            // times after resume.
            longArrayOf(0L, 150L, 500L).forEach { dly ->
                b.rvGrid.postDelayed({ try { TvFocus.restore(this) } catch (_: Throwable) {} }, dly)
            }
            // Put focus back on the exact card / channel we left.
            restoreCard()
            restoreChannel()
        }
        // Land inside the section on the ALL chip on first open of a non-live section.
        if (firstOpen && tvMode && kind != "live" && !favouritesOnly) {
            focusAllChip()
        }
        // Live: receiver lands on the ALL chip, otherwise on the first channel.
        if (firstOpen && tvMode && kind == "live" && !favouritesOnly) {
            // On first open of live, receivers land on the ALL chip and other TVs land on the
            // first channel row.
            if (Display.isReceiver(this) || Display.isForced(this)) focusAllChip() else focusFirstChannel()
        }
        // Cleared after the first resume, so later returns rely on restoreCard and restoreChannel
        // alone.
        firstOpen = false
        watchDownloads()
    }

    // True on a receiver (real or forced); false if the check fails.
    private fun receiverMode(): Boolean = runCatching {
        Display.isReceiver(this) || Display.isForced(this) }.getOrDefault(false)


    // Land the D-pad on the first live channel after layout settles.
    private fun focusFirstChannel() {
        runCatching {
            // Each attempt is skipped when the list is hidden, empty, or already holds focus, so a
            // user who moved in the first 200 ms keeps their place.
            if (!::channelAdapter.isInitialized) return
            intArrayOf(0, 200).forEach { dly ->
                b.rvList.postDelayed({
                    runCatching {
                        if (!b.rvList.isShown || b.rvList.childCount == 0) return@runCatching
                        if (currentFocus != null && b.rvList.findContainingItemView(currentFocus!!) != null) return@runCatching
                        b.rvList.getChildAt(0)?.requestFocus()
                    }
                }, dly.toLong())
            }
        }
    }

    // Focus the ALL chip (the rail row with a blank id), retrying while the
    // rail settles. On the receiver the rail is pinned to its top instead of
    // scrolling to the chip.
    private fun focusAllChip() {
        runCatching {
            if (!::railAdapter.isInitialized) return
            // Finds the first rail entry with a blank id. In receiver mode the FAV_KEY row comes
            // before it, so outside favourites ALL sits at index 1.
            val target = railAdapter.items.indexOfFirst { it.first.id.isBlank() }
            if (target < 0) return
            val receiver = Display.isReceiver(this) || Display.isForced(this)
            // Five attempts over 1.3 s. The receiver scrolls to the very top only on the first
            // attempt, keeping the favourites row visible above ALL; other devices scroll only
            // when the chip is not laid out.
            intArrayOf(0, 150, 400, 800, 1300).forEach { dly ->
                b.rvCats.postDelayed({
                    runCatching {
                        val lm = b.rvCats.layoutManager as? LinearLayoutManager
                        if (receiver) {
                            if (dly == 0 && lm != null) lm.scrollToPositionWithOffset(0, 0)
                        } else if (lm?.findViewByPosition(target) == null) {
                            lm?.scrollToPositionWithOffset(target, 0)
                        }
                        lm?.findViewByPosition(target)?.requestFocus()
                    }
                }, dly.toLong())
            }
        }
    }
    private fun anyActiveDownload(): Boolean = runCatching {
        // True while any download is queued or downloading. A failure reading Downloads yields
        // false, which lets dlTick stop.
        Downloads.all(this).any { it.state == "queued" || it.state == "downloading" }
    }.getOrDefault(false)
    /**
     * Removing first keeps only one tick pending. The first repaint comes 600 ms after resume.
     */
    private fun watchDownloads() { dlHandler.removeCallbacks(dlTick); dlHandler.postDelayed(dlTick, 600) }
    /**
     * Switching kind starts a fresh SectionActivity and finishes this one. The return value tells
     * whether it navigated.
     */
    private fun go(k: String, fav: Boolean): Boolean {
        if (k == kind && fav == favouritesOnly) return false
        startActivity(SectionActivity.intent(this, k, fav)); finish(); return true
    }

    /**
     * Three paths. Favourites, and kinds Repo already holds, render synchronously. Otherwise
     * Repo.loadKind fetches and calls back, showing a readable error and Retry on failure. force =
     * true always refetches.
     */
    private fun load(force: Boolean) {
        // Favourites come straight from the local Store.
        if (favouritesOnly) { renderCategories(); renderItems(); applyRestore(); return }
        if (!force && Repo.hasKind(kind)) { renderCategories(); renderItems(); applyRestore(); return }
        b.llEmpty.isVisible = false
        Repo.loadKind(kind, force) { err ->
            if (err != null) {
                b.llEmpty.isVisible = true
                b.tvEmpty.text = Net.readableError(err)
                b.btnRetry.isVisible = true
                return@loadKind
            }
            // A fresh load resets to ALL before rendering, and applyRestore may then move to the
            // saved category.
            catId = ""
            renderCategories()
            renderItems()
            applyRestore()
        }
    }

    /** Reopen on the category and item the user was last browsing. */
    private fun applyRestore() {
        // Both values are cleared up front, so the restore runs at most once per intent even if a
        // later load calls this again.
        val c = restoreCat; val it = restoreItem
        restoreCat = null; restoreItem = null
        if (c != null) {
            val idx = railAdapter.items.indexOfFirst { it.first.id == c }
            // An unknown category id is ignored, leaving ALL selected.
            if (idx >= 0) { catId = c; railAdapter.selected = idx; renderItems() }
        }
        if (it != null) {
            val list = currentItems()
            val i = list.indexOfFirst { m -> m.id == it }
            if (i >= 0) {
                list.getOrNull(i)?.let { selected = it; if (kind == "live" && !favouritesOnly) showPreview(it) }
                // Scrolls whichever list is showing. For the grid, the cast succeeds because
                // GridLayoutManager subclasses LinearLayoutManager.
                val rv: RecyclerView = if (b.rvList.isVisible) b.rvList else b.rvGrid
                (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(i, 0)
            }
        }
    }

    private fun renderCategories() {
        // Builds (category, count) pairs for the rail. Example for movies on a non-receiver with
        // 120 items in categories of 70 and 50: ALL 120, then the two categories. A category with
        // no counts entry shows 0.
        val cats = ArrayList<Pair<Category, Int>>()
        if (favouritesOnly) {
            // Favourites of the current tab: ALL plus one chip per kind present.
            val items = favAll("live") + favAll("movie") + favAll("series") + favAll("quran")
            val filtered = items.filter { Downloads.sectionOfMedia(it) == favSection }
            cats += Category("", "الكل") to filtered.size
            for (k in listOf("live", "movie", "series")) {
                val n = filtered.count { it.kind == k }
                if (n > 0) cats += Category(k, if (k == "live") "قنوات" else if (k == "movie") "أفلام" else "مسلسلات") to n
            }
        } else {
            val counts = Repo.counts(kind)
            // Receiver: a favourites pseudo-category heads the rail.
            if (Display.isReceiver(this) || Display.isForced(this)) {
                val n = favAll(kind).size
                cats += Category(FAV_KEY, "المفضلة ★") to n
            }
            cats += Category("", "الكل") to Repo.count(kind)
            for (c in Repo.categories(kind)) {
                val n = counts[c.id] ?: 0
                cats += c to n
            }
        }
        railAdapter.items = cats
        // Favourite-category marks (shown on the receiver).
        try {
            railAdapter.showFav = Display.isReceiver(this) || Display.isForced(this)
            railAdapter.favCats = Store.favCategories(this, kind)
        } catch (_: Throwable) {}
        // Re-selects the row whose id equals catId, falling back to 0 when it is gone. Callers
        // that must keep catId save and restore it around this call.
        railAdapter.selected = cats.indexOfFirst { it.first.id == catId }.coerceAtLeast(0)
    }

    /** Toggle a single item's favourite and keep the grid focus where it was. */
    private fun toggleFavMedia(m: Media) {
        // The focused adapter position is captured before the rebind, because the toggle can
        // change the list (for example under FAV_KEY) and the focused view gets replaced.
        val keep = focusedGridPos()
        val inFav = Store.toggleFavourite(this, m)
        toast("«${m.name}» " + if (inFav) "في المفضلة" else "اتشالت من المفضلة")
        val keepCat = catId
        renderCategories(); catId = keepCat; renderItems()
        focusGridPos(keep)
    }

    /** Absolute adapter position of the focused grid card, or -1. */
    private fun focusedGridPos(): Int = try {
        val host = b.rvGrid.findContainingItemView(currentFocus ?: return -1) ?: return -1
        b.rvGrid.getChildAdapterPosition(host)
    } catch (_: Throwable) { -1 }

    private fun focusGridPos(pos: Int) {
        if (pos < 0) return
        // Scroll to the card, then focus it on the next frame after the rebind.
        runCatching { b.rvGrid.post {
            try {
                val lm = b.rvGrid.layoutManager
                (lm as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, 0)
                b.rvGrid.post {
                    try {
                        (lm?.findViewByPosition(pos)
                            ?: if (pos < b.rvGrid.childCount) b.rvGrid.getChildAt(pos) else null
                            )?.requestFocus()
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        } }
    }
    private fun favAll(k: String): List<Media> {
        // Merges single favourites of kind k with every item of each favourite category of k.
        // Items are keyed by id, so one found in both sources appears once, with single favourites
        // first. On failure, whatever was gathered so far is returned.
        val seen = LinkedHashMap<String, Media>()
        try {
            Store.favourites(this).forEach { if (it.kind == k) seen[it.id] = it }
            Store.favCategories(this, k).filter { it.isNotBlank() }.forEach { cid ->
                Repo.items(k, cid).forEach { if (!seen.containsKey(it.id)) seen[it.id] = it }
            }
        } catch (_: Throwable) {}
        return seen.values.toList()
    }

    private fun currentItems(): List<Media> {
        // Source by mode, then name search, then sort. Sorting returns a new list and sort 0 keeps
        // the source order. Example: sortMode 3 orders by rating, highest first.
        var list = when {
            !favouritesOnly && catId == FAV_KEY -> favAll(kind)
            favouritesOnly -> {
                // Favourites of the selected tab; a kind chip narrows further.
                val items = favAll("live") + favAll("movie") + favAll("series") + favAll("quran")
                var filtered = items.filter { Downloads.sectionOfMedia(it) == favSection }
                if (catId.isNotBlank()) filtered = filtered.filter { it.kind == catId }
                filtered
            }
            else -> Repo.items(kind, catId)
        }
        val q = query.trim()
        if (q.isNotEmpty()) list = list.filter { it.name.contains(q, ignoreCase = true) }
        return when (sortMode) {
            // Names are lowercased before comparing, so letter case does not split the
            // alphabetical order.
            1 -> list.sortedBy { it.name.lowercase() }
            2 -> list.sortedByDescending { it.name.lowercase() }
            3 -> list.sortedWith(compareByRatingDescending)
            else -> list
        }
    }

    /**
     * Order-sensitive id comparison. A list that is merely reordered, for example after a new
     * sort, counts as changed and is rebound.
     */
    private fun sameItems(a: List<Media>, b: List<Media>): Boolean =
        a.size == b.size && a.indices.none { a[it].id != b[it].id }

    /**
     * Recomputes the items and the grid geometry each time, picks the live list or the poster
     * grid, and skips adapter rebinds when the ids are unchanged. It then updates the title,
     * count, sort label and empty state.
     */
    private fun renderItems() {
        val list = currentItems()
        val live = kind == "live" && !favouritesOnly

        val glm = b.rvGrid.layoutManager as? GridLayoutManager
        val cols = spansFor(kind)
        val cap = Display.safeCols(cols)
        if (glm != null && glm.spanCount != cap) glm.spanCount = cap
        gridAdapter.posterHeightPx = posterHeight(cols)

        if (live) {
            b.rvList.isVisible = true
            b.rvGrid.isVisible = false
            b.previewPane.isVisible = tvMode && !receiverMode()  // receiver: no live preview
            // Skip the rebind when the ids are unchanged.
            if (!sameItems(channelAdapter.items, list)) channelAdapter.items = list
            // selected moves to the first item when it is null or filtered out. An empty list sets
            // it to null, which clears the preview name.
            if (selected == null || list.none { it.id == selected?.id }) selected = list.firstOrNull()
            showPreview(selected)
        } else {
            b.rvList.isVisible = false
            b.previewPane.isVisible = false
            b.rvGrid.isVisible = true
            // Make sure the grid is bound to the poster adapter.
            if (b.rvGrid.adapter !== gridAdapter) b.rvGrid.adapter = gridAdapter
            // Skip the full grid rebind when the ids are unchanged.
            if (!sameItems(gridAdapter.items, list)) gridAdapter.items = list
        }

        // Title: the category's name (the ALL label if the id is not in the rail), else the
        // favourites title, else the kind's all-items label.
        b.tvTitle.text = if (catId.isNotBlank()) {
            railAdapter.items.firstOrNull { it.first.id == catId }?.first?.name ?: "الكل"
        } else if (favouritesOnly) getString(R.string.favourites)
        else (if (kind == "movie") "كل الأفلام" else if (kind == "series") "كل المسلسلات" else "كل القنوات")
        val unit = when {
            favouritesOnly -> "عنصر"
            kind == "movie" -> "فيلم"
            kind == "series" -> "مسلسل"
            else -> "قناة"
        }
        // Locale.US grouping keeps ASCII digits and commas, so 12345 shows as "12,345".
        b.tvCount.text = String.format(Locale.US, "%,d", list.size) + " " + unit
        b.tvSort.text = sortNames()[sortMode]

        if (list.isEmpty()) {
            b.llEmpty.isVisible = true
            b.tvEmpty.text = getString(if (favouritesOnly) R.string.no_favourites else R.string.empty)
            b.btnRetry.isVisible = false
        } else b.llEmpty.isVisible = false
    }

    /** Column count for the poster grid, bounded by the display profile. */
    private fun spansFor(k: String): Int {
        // Receiver films/series use a fixed column count.
        if (receiverNow() && (k == "movie" || k == "series")) return SIX_COLS
        // Columns from width: the grid width in dp once laid out, otherwise the screen width minus
        // 170 dp on TV. Example, landscape grid of 1280 dp: round(1280 / 90) = 14, then clamped to
        // the profile maximum, at most 8.
        val dm = resources.displayMetrics
        val d = dm.density
        val dens = if (d > 0f) d else 1f
        // Grid width in dp once laid out; before that the screen width minus
        // the rail on TV.
        val gridDp = if (::b.isInitialized && b.rvGrid.width > 0) b.rvGrid.width / dens else 0f
        val screenDpBase = dm.widthPixels / dens
        val screenDp = if (gridDp > 0f) gridDp else screenDpBase - (if (tvMode) 170f else 0f)
        // Target card width in dp per orientation.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val target = if (landscape) 90f else 128f
        val profile = Display.profile(this)
        val raw = Math.round(screenDp / target)
        // Profile bounds outside 1..8 fall back to 1 and 8, and a maxCols below minCols also falls
        // back to 8.
        val minCols = profile.minCols.takeIf { it in 1..8 } ?: 1
        val maxCols = profile.maxCols.takeIf { it in minCols..8 } ?: 8
        return raw.coerceIn(minCols, maxCols)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** Poster height: receiver films/series fit two rows in the grid height;
     *  otherwise 1.5 × the column width. */
    private fun posterHeight(span: Int): Int {
        // Receiver films and series fit two rows: half the padded grid height minus 30 dp, but at
        // least 60 dp. This applies only once the grid has a height.
        val rv = b.rvGrid
        if (receiverNow() && (kind == "movie" || kind == "series")) {
            val h = rv.height - rv.paddingTop - rv.paddingBottom
            if (h > 0) return (h / 2 - dp(30)).coerceAtLeast(dp(60))
        }
        val w = if (rv.width > 0) rv.width - rv.paddingLeft - rv.paddingRight else resources.displayMetrics.widthPixels
        // Otherwise the height is 1.5 × the column width. A 1200 px grid with 6 columns gives 200
        // × 1.5 = 300 px. A span of 0 or less is treated as 1, and the width falls back to the
        // screen width before layout.
        return ((w / (if (span <= 0) 1 else span)).coerceAtLeast(1) * 1.5f).toInt()
    }
    private fun receiverNow(): Boolean = Display.isReceiver(this) || Display.isForced(this)


    // ── Parental lock: PIN-gated categories ──

    private fun askPinThen(onOk: () -> Unit) {
        // With no PIN stored, the action runs immediately. Otherwise it runs only when the entered
        // text equals the stored PIN exactly, and a mismatch only shows a toast.
        val pin = Store.pin(this) ?: run { onOk(); return }
        val et = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "الرقم السري"; setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        val dlg = AlertDialog.Builder(this).setTitle("الباقة مقفولة")
            .setView(et).setPositiveButton("فتح") { _, _ ->
                if (et.text.toString() == pin) onOk() else toast("الرقم السري غلط")
            }.setNegativeButton("إلغاء", null).show()
        TvFocus.dialog(dlg)
    }

    private fun toggleLockDialog(c: Category, after: () -> Unit) {
        // Three cases. Locked: ask for the PIN, then unlock. Unlocked with a PIN set: lock at
        // once. No PIN yet: ask for a new one of at least 4 characters, store it, then lock.
        if (Store.lockedPkgs(this).contains(c.id)) {
            askPinThen { Store.toggleLocked(this, c.id); toast("اتفتح قفل ${c.name}"); after() }
            return
        }
        if (Store.pin(this) != null) {
            Store.toggleLocked(this, c.id); toast("اتقفلت ${c.name}"); after(); return
        }
        val et = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "٤ أرقام على الأقل"; setPadding(dp(18), dp(12), dp(18), dp(12))
        }
        val dlg = AlertDialog.Builder(this).setTitle("قفل ${c.name} برقم سري")
            .setMessage("اكتب رقم سري مرة واحدة، وهيتقفل بيه أي باقة تختارها.")
            .setView(et).setPositiveButton("قفل") { _, _ ->
                val pin = et.text.toString().trim()
                // A short entry only shows a toast, and the dialog closes without storing
                // anything.
                if (pin.length < 4) { toast("الرقم السري لازم ٤ أرقام على الأقل"); return@setPositiveButton }
                Store.setPin(this, pin); Store.toggleLocked(this, c.id)
                toast("اتقفلت ${c.name}"); after()
            }.setNegativeButton("إلغاء", null).show()
        TvFocus.dialog(dlg)
    }

    /**
     * Category picker dialog: tap to switch (PIN if locked), star to favourite,
     * long-press to lock or unlock.
     */
    private fun pickCategory() {
        // The dialog mirrors railAdapter.items in the same order, so tapping row i sets
        // railAdapter.selected = i alongside catId. An empty rail opens nothing.
        val rows = railAdapter.items
        if (rows.isEmpty()) return
        val labels = rows.map { (cat, count) ->
            if (count > 0) cat.name + "   (" + String.format(Locale.US, "%,d", count) + ")" else cat.name
        }.toTypedArray()

        val dlg = Dialog(this)
        val list = ScrollView(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(10)) }
        val sk = Skins.current(this)
        // Title sits above the scrolling list.
        val title = TextView(this).apply { text = getString(R.string.categories); setTextColor(sk.accent); textSize = 15f; setTypeface(null, Typeface.BOLD); setPadding(dp(16), dp(14), dp(16), dp(8)) }
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF170A45.toInt()) }
        container.addView(title)
        container.addView(list)

        rows.forEachIndexed { i, (cat, count) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                setBackgroundResource(if (i == railAdapter.selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
                isClickable = true; isFocusable = true
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(7) }
            }
            row.setOnClickListener {
                val pick = {
                    catId = cat.id; railAdapter.selected = i
                    renderItems(); dlg.dismiss()
                }
                // A locked category needs the PIN before the switch happens.
                if (Store.lockedPkgs(this).contains(cat.id)) askPinThen { pick() }
                else pick()
            }
            // Long-press opens the lock dialog and closes this list after a change, so the padlock
            // marks are rebuilt on the next open.
            row.setOnLongClickListener { toggleLockDialog(cat) { dlg.dismiss() }; true } // toggle lock
            // Quick-favourite star toggle.
            val fav = Store.favCategories(this, kind).contains(cat.id)
            val starF = TextView(this).apply {
                text = if (fav) "★" else "☆"; setTextColor(if (fav) 0xFFFFC93C.toInt() else sk.dim); textSize = 18f
                setPadding(0, 0, dp(12), 0); isClickable = true; isFocusable = true
                setOnClickListener {
                    val f2 = Store.toggleFavCategory(this@SectionActivity, kind, cat.id)
                    text = if (f2) "★" else "☆"; setTextColor(if (f2) 0xFFFFC93C.toInt() else sk.dim)
                }
            }
            row.addView(starF)
            val locked = Store.lockedPkgs(this).contains(cat.id)
            val nameV = TextView(this).apply {
                text = if (locked) "🔒 " + cat.name else cat.name
                setTextColor(if (i == railAdapter.selected) sk.accentText else sk.text)
                textSize = 13.5f; maxLines = 2; ellipsize = null
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            val countV = TextView(this).apply {
                text = if (count > 0) String.format(Locale.US, "%,d", count) else ""
                setTextColor(sk.dim); textSize = 11.5f; setPadding(dp(10), 0, 0, 0)
            }
            row.addView(nameV); row.addView(countV)
            col.addView(row)
        }
        list.addView(col)

        dlg.setContentView(container)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val dm = resources.displayMetrics
        // The dialog is sized to 92% of the screen width and 72% of its height.
        dlg.window?.setLayout((dm.widthPixels * 0.92f).toInt(), (dm.heightPixels * 0.72f).toInt())
        dlg.show()
        TvFocus.dialog(dlg)
    }

    /**
     * Stores the target and drops any pending previewTask. When no preview is playing it shows the
     * hint, writing views only if one of the three states differs.
     */
    private fun schedulePreview(m: Media?) {
        previewPending = m
        previewHandler.removeCallbacks(previewTask)
        if (!::b.isInitialized) return
        // No preview playing: show the hint, skipping the view writes when it
        // is already showing.
        if (previewPlayer == null || previewingId == null) {
            if (b.pvPreview.player != null || b.pvPreview.visibility != View.GONE
                || b.tvPreviewHint.visibility != View.VISIBLE) {
                b.pvPreview.player = null
                b.pvPreview.visibility = View.GONE
                b.tvPreviewHint.visibility = View.VISIBLE
            }
            return
        }
    }

    /** Expand the preview pane to fill the screen by hiding its siblings and the
     *  other root children; off restores the saved layout. */
    private fun setFullscreen(on: Boolean) {
        // Does nothing when already in the requested state. On entry, every visible view in the
        // root except the pane's column, and every visible view in that column except the pane, is
        // hidden and recorded, so exit re-shows only views that were visible before.
        if (fullscreen == on) return
        runCatching {
            val root = b.root; val col = b.previewPane.parent as? ViewGroup ?: return
            if (on) {
                fsHidden.clear()
                for (i in 0 until root.childCount) { val v = root.getChildAt(i); if (v !== col && v.visibility == View.VISIBLE) { v.visibility = View.GONE; fsHidden.add(v) } }
                for (i in 0 until col.childCount) { val v = col.getChildAt(i); if (v !== b.previewPane && v.visibility == View.VISIBLE) { v.visibility = View.GONE; fsHidden.add(v) } }
                val paneLp = b.previewPane.layoutParams; val boxLp = b.boxPreview.layoutParams
                // Copies of the original layout params and the name label's visibility are saved
                // before the pane and box are stretched to fill.
                fsPaneLp = (paneLp as? LinearLayout.LayoutParams)?.let { LinearLayout.LayoutParams(it) } ?: paneLp
                fsBoxLp = (boxLp as? LinearLayout.LayoutParams)?.let { LinearLayout.LayoutParams(it) } ?: boxLp; fsNameVis = b.tvPreviewName.visibility
                b.tvPreviewName.visibility = View.GONE; b.previewPane.setPadding(0, 0, 0, 0)
                // Only LinearLayout params are adjusted; params of any other type are reassigned
                // unchanged.
                b.previewPane.layoutParams = (paneLp as? LinearLayout.LayoutParams)?.apply { width = ViewGroup.LayoutParams.MATCH_PARENT; weight = 1f; marginStart = 0; marginEnd = 0 } ?: paneLp
                b.boxPreview.layoutParams = (boxLp as? LinearLayout.LayoutParams)?.apply { width = ViewGroup.LayoutParams.MATCH_PARENT; height = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f; topMargin = 0; bottomMargin = 0 } ?: boxLp
                fullscreen = true
            } else {
                // Exit restores the name visibility, 10 dp padding and saved params, then re-shows
                // the recorded views.
                b.tvPreviewName.visibility = fsNameVis; b.previewPane.setPadding(dp(10), dp(10), dp(10), dp(10))
                fsPaneLp?.let { b.previewPane.layoutParams = it }; fsBoxLp?.let { b.boxPreview.layoutParams = it }
                for (v in fsHidden) v.visibility = View.VISIBLE; fsHidden.clear(); fullscreen = false
            }
            b.previewPane.requestLayout()
        }
    }
    /**
     * Back first leaves the fullscreen preview. Only a Back outside fullscreen reaches the default
     * handling.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { if (fullscreen) { setFullscreen(false); return }; super.onBackPressed() }

    /**
     * The position is saved before branching, so every kind reopens on this item. Live always goes
     * to the player; other non-movie kinds but Quran play directly only for an M3U account.
     */
    private fun openItem(m: Media) {
        // Remember where the user was so the section reopens here.
        Store.saveLastPos(this, kind, catId, m.id)
        when (m.kind) {
            "live" -> {
                // The channel the inline preview is playing: its player is handed on (and no longer
                // released here) instead of opening the stream again.
                val pp = previewPlayer
                if (pp != null && previewingId == m.id) {
                    previewPlayer = null; previewingId = null; b.pvPreview.player = null
                    PlayerActivity.startWith(this, pp, Repo.urlsFor(m), m.name, m, null)
                } else PlayerActivity.start(this, Repo.urlsFor(m), m.name, m, null)
            }
            "movie" -> startActivity(DetailActivity.intent(this, m))
            "quran" -> RadioActivity.openStarred(this, m)
            else -> {
                // M3U series entries play directly; others open the detail screen.
                if (Repo.account?.mode == "M3U") PlayerActivity.start(this, Repo.urlsFor(m), m.name, m, null)
                else startActivity(DetailActivity.intent(this, m))
            }
        }
    }

    /**
     * Index 0 toggles the favourite and re-renders. Index 1, offered only outside receiver mode,
     * enqueues the first URL for download. Any other index opens the item.
     */
    private fun itemMenu(m: Media) {
        val fav = Store.isFavourite(this, m)
        // Receiver: favourites only, no download option.
        val opts = if (Display.isReceiver(this) || Display.isForced(this))
            arrayOf(getString(if (fav) R.string.remove_from_favourites else R.string.add_to_favourites))
        else
            arrayOf(getString(if (fav) R.string.remove_from_favourites else R.string.add_to_favourites),
                    getString(R.string.download))
        val dlg = AlertDialog.Builder(this).setTitle(m.name).setItems(opts) { _, which ->
            when (which) {
                0 -> { Store.toggleFavourite(this, m); renderItems() }
                1 -> {
                    val url = Repo.urlsFor(m).firstOrNull()
                    if (url == null) toast("مفيش لينك للتحميل") else { Downloads.enqueue(this, m, url, m.name); toast("اتضاف للتحميلات") }
                }
                else -> openItem(m)
            }
        }.show()
        TvFocus.dialog(dlg)
    }

    // ──────────────────────────────────────────────
    // Refresh / sort / preview / search
    // ──────────────────────────────────────────────

    private fun refreshSection() {
        // Guarded by spinning, so taps during a refresh are ignored. The animation runs once for
        // 900 ms. finishRefresh is called by the load callback or, failing that, by a 60 s timer,
        // and its null check makes the later call do nothing.
        if (spinning != null) return
        if (favouritesOnly) { toast("المفضلة بتتحدث لوحدها"); return }
        spinning = ObjectAnimator.ofFloat(b.btnRefresh, "rotation", 0f, 360f).apply { duration = 900; repeatCount = 0; start() }
        Repo.loadKind(kind, true) { err -> if (err == null) { catId=""; renderCategories(); renderItems(); applyRestore() }; finishRefresh() }
        b.btnRefresh.postDelayed({ finishRefresh() }, 60000)
    }
    /**
     * Cancels the animation and resets the rotation to 0 so the icon is always left upright.
     */
    private fun finishRefresh() { val a = spinning ?: return; a.cancel(); spinning = null; b.btnRefresh.rotation = 0f }

    /**
     * Cancels pending preview work, stops and releases the player, clears previewingId and resets
     * the pane to the hint. Exceptions from stop or release are ignored, so the fields are cleared
     * either way.
     */
    private fun releasePreview() {
        previewHandler.removeCallbacks(previewTask)
        try { previewPlayer?.stop(); previewPlayer?.release() } catch (_: Exception) {}
        previewPlayer = null; previewingId = null
        if (::b.isInitialized) { b.pvPreview.player = null; b.pvPreview.visibility = View.GONE; b.tvPreviewHint.visibility = View.VISIBLE }
    }
    /**
     * A null item leaves the name label blank. The hint logic in schedulePreview runs only while
     * the pane is visible.
     */
    private fun showPreview(m: Media?) {
        // No preview on the receiver.
        if (!::b.isInitialized || receiverMode()) return
        // Nothing to do while the preview pane is hidden.
        val paneOk = b.previewPane.visibility == View.VISIBLE
        if (!paneOk) return
        b.tvPreviewName.text = m?.name.orEmpty()
        schedulePreview(m)
    }

    /**
     * The picked dialog index becomes sortMode directly, so it must line up with sortNames().
     */
    private fun pickSort() {
        AlertDialog.Builder(this).setTitle(getString(R.string.sort))
            .setItems(sortNames()) { _, which -> sortMode = which; renderItems() }
            .show().also { TvFocus.dialog(it) }
    }

    /** OK on a live channel: already previewing → go fullscreen; else start preview. */
    private fun onChannelOk(m: Media) {
        // On TV live, the first OK on a channel starts inline playback. OK on the channel already
        // playing saves the position and expands the preview to fullscreen.
        if (receiverMode()) { openItem(m); return } // receiver OK = open the player
        if (kind == "live" && !favouritesOnly && tvMode) {
            if (previewingId == m.id) { Store.saveLastPos(this, kind, catId, m.id); setFullscreen(true) } else playInPreview(m)
        } else openItem(m)
    }



    /** Inline playback of m in the preview pane. */
    private fun playInPreview(m: Media) {
        // Reuses an existing player and only swaps its media item. The first call builds one with
        // the extension renderers preferred and decoder fallback enabled, with audio focus handled
        // through setAudioAttributes(..., true). A channel with no URL only shows a toast.
        try {
            val url = Repo.urlsFor(m).firstOrNull() ?: run { toast("مفيش لينك للقناة"); return }
            val renderers = NextRenderersFactory(this).setEnableDecoderFallback(true).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            val p = previewPlayer ?: ExoPlayer.Builder(this, renderers).build().also { np ->
                np.setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(), true)
                np.playWhenReady = true
                previewPlayer = np; b.pvPreview.player = np
            }
            b.pvPreview.visibility = View.VISIBLE; b.tvPreviewHint.visibility = View.GONE
            b.tvPreviewName.text = m.name; previewingId = m.id
            p.setMediaItem(MediaItem.fromUri(url)); p.prepare(); p.playWhenReady = true
        } catch (_: Throwable) { toast("مش قادر يشغّل البانة") }
    }

    /** Current preview-pane frame as a Bitmap (null if not available). */
    private fun captureFrame(): Bitmap? = try {
        (b.pvPreview.videoSurfaceView as? TextureView)?.bitmap
    } catch (_: Throwable) { null }

    // Selection changes never start a preview; tear down any leftover player.
    private fun stopPreviewNow(m: Media?) { releasePreview() }

    /**
     * Adopt the live player the fullscreen player handed back on Back, reusing
     * it instead of building a new one.
     */
    private fun adoptBack() {
        // pendingBack is cleared before use, so a handed-back player is taken over at most once.
        // The pane then shows it and resumes playback.
        if (receiverMode()) return // no inline preview on receiver
        val hb = pendingBack ?: return; pendingBack = null
        runCatching {
            previewPlayer = hb.player
            previewingId = hb.id
            b.pvPreview.player = hb.player
            b.pvPreview.visibility = View.VISIBLE
            b.tvPreviewHint.visibility = View.GONE
            b.tvPreviewName.text = hb.name
            hb.player.playWhenReady = true
        }
    }

    /**
     * In fullscreen, OK and Enter are consumed to exit. On TV, page and channel keys page the
     * focused list (flag true) or grid (flag false), consuming the event only when TvFocus.page
     * reports it handled.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // OK/Enter leaves the fullscreen preview.
        try {
            if (fullscreen && event.action == KeyEvent.ACTION_DOWN &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                setFullscreen(false); return true
            }
        } catch (_: Throwable) {}
        // Page and channel keys page through the focused list or grid.
        try {
            if (tvMode && event.action == KeyEvent.ACTION_DOWN) {
                val dir = when (event.keyCode) {
                    KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
                    else -> 0
                }
                if (dir != 0) {
                    if (b.rvList.isShown && TvFocus.focused(b.rvList)) { if (TvFocus.page(b.rvList, dir, true)) return true }
                    if (b.rvGrid.isShown && TvFocus.focused(b.rvGrid)) { if (TvFocus.page(b.rvGrid, dir, false)) return true }
                }
            }
        } catch (_: Throwable) {}
        return super.dispatchKeyEvent(event)
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(b.etSearch.windowToken, 0)
        } catch (_: Exception) {}
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    companion object {
        // Player handed back by the fullscreen player; adopted and cleared on
        // the next resume.
        @Volatile
        var pendingBack: PlayerHandBack? = null


        private const val EXTRA_KIND = "kind"
        private const val EXTRA_FAV = "fav"
        private const val EXTRA_CAT = "cat"
        private const val EXTRA_ITEM = "item"
        private const val SIX_COLS = 6

        // All four extras are always put. start() treats an empty catId or itemId as absent.
        fun intent(ctx: Context, kind: String, favourites: Boolean,
                   catId: String = "", itemId: String = ""): Intent =
            Intent(ctx, SectionActivity::class.java)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_FAV, favourites)
                .putExtra(EXTRA_CAT, catId)
                .putExtra(EXTRA_ITEM, itemId)
    }
}
