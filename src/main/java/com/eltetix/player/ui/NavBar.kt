/*
 * A horizontal tab bar built in code, with one weighted tile per entry in items, each holding an
 * icon and a label; the icon and label pair is kept in cells under the tab id. Tapping a tile
 * reports its id through onPick and then sets selected, whose setter calls paint to recolour every
 * tile; pick sets selected without reporting. paint styles phone and TV differently and checks
 * Display.isTv on every call. When the bar is hidden at construction no tiles exist, so selection
 * changes repaint nothing and view returns null.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins

/**
 * The bottom tab bar. Hidden on receivers and forced-TV devices; otherwise a row of focusable,
 * clickable tiles, one per tab, each with an icon and a label.
 */
class NavBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Tab ids are passed to onPick and used as keys in cells; their numeric order is not the
     * display order.
     */
    companion object {
        const val LIVE = 1; const val MOVIES = 2; const val SERIES = 3
        const val DOWNLOADS = 4; const val FAV = 5; const val QURAN = 6
        private val ON = Color.parseColor("#29D3F5")   // cyan accent (TV-on)
        private val OFF = Color.parseColor("#B9A8EE")  // light periwinkle (off)
    }

    /**
     * Called with the tapped tab id; null means a tap only moves the highlight.
     */
    var onPick: ((Int) -> Unit)? = null

    /**
     * The initial LIVE is stored without running the setter, so paint first runs at the end of
     * build.
     */
    var selected: Int = LIVE
        set(value) { field = value; paint() }

    /**
     * List order sets the left-to-right tile order: Live, Movies, Series, Quran, Favourites,
     * Downloads.
     */
    private val items = listOf(
        Triple(LIVE, R.drawable.ic_live, R.string.tab_live),
        Triple(MOVIES, R.drawable.ic_movie, R.string.tab_movies),
        Triple(SERIES, R.drawable.ic_series, R.string.tab_series),
        Triple(QURAN, R.drawable.ic_quran, R.string.quran),
        Triple(FAV, R.drawable.ic_star, R.string.favourites),
        Triple(DOWNLOADS, R.drawable.ic_download, R.string.downloads),
    )
    /**
     * Filled only by build. The icon's parent is the tile itself, and paint and view reach the
     * tile through it.
     */
    private val cells = HashMap<Int, Pair<ImageView, TextView>>()

    init {
        // When hidden, build never runs here, yet the orientation, background and padding below
        // are still applied.
        if (Display.isReceiver(context) || Display.isForced(context)) visibility = GONE
        else build()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Glass skins get a translucent dark strip; other skins use their bg2 colour.
        setBackgroundColor(if (Skins.isGlass(context)) 0xCC0C1220.toInt()
                           else Skins.current(context).bg2)
        // Breathing room so the cells never sit on the raw edge.
        val pad = (4 * resources.displayMetrics.density).toInt()
        // The padding is 4 dp truncated to whole pixels; at density 2.75 that gives 11 px.
        setPadding(pad, pad, pad, pad)
    }

    private fun build() {
        val d = resources.displayMetrics.density
        items.forEach { (id, icon, label) ->
            // A focusable, clickable CELL with a centred touch target + a soft rounded focus fill.
            val cell = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                isClickable = true; isFocusable = true
                background = resources.getDrawable(R.drawable.bg_focus_tile, null)
                // Width 0 with weight 1 splits the row evenly among the six tiles; the height is
                // 54 dp.
                layoutParams = LayoutParams(0, (54 * d).toInt(), 1f).apply {
                    marginStart = (2 * d).toInt(); marginEnd = (2 * d).toInt()
                }
            }
            val iv = ImageView(context).apply {
                setImageResource(icon)
                val px = (20 * d).toInt()
                layoutParams = LayoutParams(px, px)
            }
            val tv = TextView(context).apply {
                text = context.getString(label); textSize = 10.5f; gravity = Gravity.CENTER; maxLines = 1
            }
            cell.addView(iv); cell.addView(tv)
            // onPick runs before selected changes, so the handler still sees the previous
            // selection.
            cell.setOnClickListener { onPick?.invoke(id); selected = id }
            // Focus changes only the alpha, between 1 and 0.92; selection colours come from paint.
            cell.setOnFocusChangeListener { _, hasFocus -> cell.alpha = if (hasFocus) 1f else 0.92f }
            addView(cell)
            cells[id] = iv to tv
        }
        paint()
    }

    private fun paint() {
        val tv = Display.isTv(context)
        // Phone mode is chosen per call, so a later repaint follows whatever Display.isTv reports
        // at that moment.
        if (!tv) {
            // PHONE: pill on the selected tab, plain tinted icons/labels otherwise.
            val onInk = Color.parseColor("#06232A")
            cells.forEach { (id, cell) ->
                val on = id == selected
                // The selected tab swaps its tile floor for the pill; unselected tabs keep the soft tile floor.
                (cell.first.parent as? View)?.background = resources.getDrawable(
                    if (on) R.drawable.bg_nav_on_phone else R.drawable.bg_focus_tile, null)
                // The selected tab uses a dark ink over its pill, and the others use OFF.
                val c = if (on) onInk else OFF
                cell.first.imageTintList = ColorStateList.valueOf(c)
                cell.second.setTextColor(c)
            }
            return
        }
        // TV: every cell keeps its soft rounded-tile floor and only the ICON tint + LABEL COLOR swap (OFF→ON).
        cells.forEach { (id, cell) ->
            val on = id == selected
            (cell.first.parent as? View)?.background = resources.getDrawable(R.drawable.bg_focus_tile, null)
            // On TV, selection shows only through colour: ON for the selected tab and OFF for the
            // rest.
            val c = if (on) ON else OFF
            cell.first.imageTintList = ColorStateList.valueOf(c)
            cell.second.setTextColor(c)
        }
    }

    /** Highlight the given tab without firing [onPick]. */
    fun pick(id: Int) { selected = id }

    /** The clickable cell for a tab id, or null if there is none. */
    fun view(id: Int): View? = cells[id]?.first?.parent as? View
}
