/*
 * Runs the live-channel side panel of the player screen, with a category rail and a channel list
 * shown over playback. Opening the panel renders at once when live items are already in Repo, and
 * otherwise only after Repo finishes loading them; it renders categories, then channels, then
 * moves focus through posted callbacks that wait for layout passes. overCatId, overQuery and
 * overSearchAll together decide which channels are listed, while lastByCat and media choose the
 * row to scroll to. The panel width is computed once from measured channel names and then frozen
 * by panelFixed. setupChannelPanel must run first, because the render methods return early while
 * the adapters are null.
 */
package com.eltetix.player.ui

import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Category
import com.eltetix.player.data.Media
import com.eltetix.player.data.Net
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivityPlayerBinding

class PlayerActivity : AppCompatActivity() {

    // Id of the synthetic favourites category in the panel's category rail.
    private val OVER_FAV = "\u0001FAV"

    private lateinit var b: ActivityPlayerBinding

    /**
     * The playing item; a null value still lets the panel open, and otherwise it supplies the
     * starting category and the default focus target.
     */
    private var media: Media? = null

    private var overCats: RailAdapter? = null
    private var overChannels: ChannelAdapter? = null
    /**
     * Selected rail category id; it is matched against row ids in renderOverCats and passed to
     * Repo.items unless it equals OVER_FAV.
     */
    private var overCatId: String = ""
    private var overQuery: String = ""
    /**
     * When true and overQuery is not blank, the search covers every live channel instead of the
     * selected category.
     */
    private var overSearchAll = false

    // Last browsed channel id per category id.
    private val lastByCat = HashMap<String, String>()

    // Handler for the auto-hide bar callback.
    private val handler = Handler(Looper.getMainLooper())
    private val hideBar = Runnable { setBarsVisible(false) }

    /**
     * Merges favourite live items with every item of favourited live categories, keyed by id so
     * each channel appears once at its first position. For example, favourites [A,B] plus a
     * category holding [B,C] give [A,B,C]. Any exception returns whatever was collected so far.
     */
    private fun overFavItems(): List<Media> {
        val byId = LinkedHashMap<String, Media>()
        try {
            val direct = Store.favourites(this).filter { it.kind == "live" }
            direct.forEach { byId[it.id] = it }
            Store.favCategories(this, "live").forEach { cat ->
                if (cat.isNotBlank()) {
                    // Ids already present are skipped, so a direct favourite is not replaced by
                    // the category's copy.
                    Repo.items("live", cat).forEach { if (!byId.containsKey(it.id)) byId[it.id] = it }
                }
            }
        } catch (_: Throwable) {
        }
        return byId.values.toList()
    }

    private fun setupChannelPanel() {
        // Picking a category re-renders the channel column for it and then moves focus into that
        // column.
        overCats = RailAdapter { cat ->
            overCatId = cat.id
            renderOverChannels()
            // Focus the first channel of the chosen category.
            focusFirstOverChannel()
        }
        b.rvOverCats.layoutManager = LinearLayoutManager(this)
        b.rvOverCats.adapter = overCats
        overChannels = ChannelAdapter(onClick = { switchChannel(it) }, onZap = { zapTo(it) }, receiver = overReceiver())
        b.rvOverChannels.layoutManager = LinearLayoutManager(this)
        b.rvOverChannels.adapter = overChannels

        // Channels button toggles the panel; the close button hides it.
        b.btnChannels.setOnClickListener { toggleChannelPanel() }
        b.btnClosePanel.setOnClickListener { toggleChannelPanel(false) }
        // The button's foreground is shown only while it has focus, which makes it act as a focus
        // highlight.
        b.btnChannels.setOnFocusChangeListener { v, f -> v.foreground?.alpha = if (f) 255 else 0 }
    }

    private fun panelOpen() = b.panelChannels.visibility == View.VISIBLE

    // Whether focus is inside the categories column.
    private fun inCats(): Boolean {
        var v: View? = currentFocus
        // Walks up the parent chain from the focused view, and whichever list it reaches first
        // decides the result; focus outside both lists, or no focus at all, gives false.
        while (v != null) { if (v == b.rvOverCats) return true; if (v == b.rvOverChannels) return false; v = v.parent as? View }
        return false
    }

    /**
     * The default argument flips the current state, so a call with no argument toggles. Non-live
     * media blocks opening and shows a hint, while null media is let through.
     */
    private fun toggleChannelPanel(open: Boolean = !panelOpen()) {
        // Channel list is for live channels only.
        if (open && media != null && media?.kind != "live") { toast(getString(R.string.channel_list_hint)); return }
        if (open) {
            // The bars stay visible while the panel is open, with any pending auto-hide cancelled;
            // closing schedules the hide again.
            setBarsVisible(true); handler.removeCallbacks(hideBar)
            // Each opening starts on the playing item's category, so a rail choice from an earlier
            // opening is not kept.
            overCatId = media?.catId ?: ""
            if (Repo.hasKind("live")) {
                renderOverCats(); renderOverChannels()
                b.panelChannels.visibility = View.VISIBLE
                // Put the current playing channel in view (selected + focused).
                focusCurrentChannel()
            } else {
                // When live items are not loaded yet, the panel appears only from the callback
                // after a successful load; on an error it stays hidden and a readable message is
                // shown.
                Repo.loadKind("live", false) { err ->
                    if (err == null) { renderOverCats(); renderOverChannels(); b.panelChannels.visibility = View.VISIBLE; focusCurrentChannel() }
                    else toast(Net.readableError(err))
                }
            }
        } else {
            b.panelChannels.visibility = View.GONE
            scheduleHide()
        }
    }

    // Scroll to the first channel, then focus it once it is laid out.
    private fun focusFirstOverChannel() {
        // The first post runs after the new items are bound, and the scroll then needs another
        // layout pass before child 0 exists to take focus.
        b.rvOverChannels.post {
            try {
                (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                b.rvOverChannels.post { try { b.rvOverChannels.getChildAt(0)?.requestFocus() } catch (_: Throwable) {} }
            } catch (_: Throwable) {}
        }
    }

    // When opening the panel: scroll the channel column to the current channel and focus it.
    private fun focusCurrentChannel() {
        b.rvOverChannels.post {
            val list = overChannels?.items ?: emptyList()
            // Last one browsed in this category, otherwise the current channel.
            val target = lastByCat[overCatId] ?: media?.id
            val pos = list.indexOfFirst { it.id == target }
            if (pos >= 0) (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, 0)
            b.rvOverChannels.post {
                // If the target is not in the list or its row is not laid out, the RecyclerView
                // itself takes focus.
                val holder = if (pos >= 0) b.rvOverChannels.findViewHolderForAdapterPosition(pos) else null
                (holder?.itemView ?: b.rvOverChannels).requestFocus()
            }
        }
    }

    private fun renderOverCats() {
        val cats = overCats ?: return
        val cnt = Repo.counts("live")
        val list = mutableListOf<Pair<Category, Int>>()
        var total = 0
        for (c in Repo.categories("live")) {
            // Categories missing from counts score 0, and the all-channels row carries the sum;
            // for example, counts of 10 and 5 give 15.
            val n = cnt[c.id] ?: 0
            total += n
            list.add(c to n)
        }
        // Rows are inserted at index 0, so the final order is favourites (when overReceiver()),
        // then all channels, then the Repo categories.
        list.add(0, Category("", getString(R.string.all_channels)) to total)
        if (overReceiver()) { list.add(0, Category(OVER_FAV, "المفضلة ★") to overFavItems().size)
            try { cats.setShowFav(true); cats.setFavCats(Store.favCategories(this, "live")) } catch (_: Throwable) {} }
        cats.setItems(list)
        // If overCatId matches no row, the first row is selected.
        cats.setSelected(list.indexOfFirst { it.first.id == overCatId }.let { if (it < 0) 0 else it })
    }

    private fun renderOverChannels() {
        val chans = overChannels ?: return
        // Receiver mode: size the panel once from all live channels.
        if (!panelFixed && overReceiver()) {
            // In receiver mode the first sizing measures every live channel, so the width covers
            // all names; panelFixed then turns the later per-list fit into a no-op.
            try { val all = Repo.items("live", ""); if (all.isNotEmpty()) fitChannelPanel(all) } catch (_: Throwable) {}
        }
        // Takes all live channels for a search across everything, otherwise the favourites or the
        // selected category, and then filters by name ignoring case, so "news" matches "World
        // NEWS".
        var list = when {
            overSearchAll && overQuery.isNotBlank() -> Repo.items("live", "")
            overCatId == OVER_FAV -> overFavItems()
            else -> Repo.items("live", overCatId)
        }
        if (overQuery.isNotBlank()) list = list.filter { it.name.contains(overQuery, true) }
        chans.setItems(list)
        // Fit the channel column width and the panel total width to the longest name.
        fitChannelPanel(list)
        // Scroll to the last channel browsed in this category, otherwise the current one.
        val target = lastByCat[overCatId] ?: media?.id
        val sel = list.indexOfFirst { it.id == target }
        // This only scrolls; focusing a row is left to focusCurrentChannel.
        if (sel >= 0) (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(sel, 0)
    }

    // Measure the widest channel name and set the panel width so it fits the list
    // (minimum default width; grows for long names). The list column matches it exactly.
    private val nameWidth = HashMap<String, Float>()
    /**
     * Set after the first successful fit; every later call returns at once, so the panel keeps its
     * first computed width.
     */
    private var panelFixed = false
    private fun fitChannelPanel(list: List<Media>) {
        try {
            if (list.isEmpty() || panelFixed) return
            // The text is measured at 15 scaled pixels, so the user's font scale changes the
            // result.
            val tp = TextPaint().apply { textSize = resources.displayMetrics.scaledDensity * 15f }
            var widest = 0f
            // Cache measured widths per name (at most 8000 entries).
            for (item in list) {
                val w = nameWidth[item.name] ?: tp.measureText(item.name).also { if (nameWidth.size < 8000) nameWidth[item.name] = it }
                if (w > widest) widest = w
            }
            val density = resources.displayMetrics.density
            // Text column: fit widest name, clamped so it isn't huge or unreadably tiny.
            val textPx = (widest + 96 * density).toInt().coerceIn((190 * density).toInt(), (420 * density).toInt())
            // Categories column: wider in receiver mode.
            val catW = ((if (overReceiver()) 215 else 150) * density).toInt()
            // At density 2 in receiver mode, the total is 492+430+40=962.
            val total = textPx + catW + (20 * density).toInt()
            b.panelChannels.layoutParams.let {
                // Layout params are reassigned only when the width changes, which avoids needless
                // relayout requests.
                if (it.width != total) { it.width = total; b.panelChannels.layoutParams = it }
            }
            b.rvOverChannels.layoutParams.let {
                if (it.width != textPx) { it.width = textPx; b.rvOverChannels.layoutParams = it }
            }
            // The category rail width is set only in receiver mode; otherwise its layout width
            // stays as it is.
            if (overReceiver()) {
                b.rvOverCats.layoutParams.let {
                    if (it.width != catW) { it.width = catW; b.rvOverCats.layoutParams = it }
                }
            }
            panelFixed = true
        } catch (_: Throwable) {}
    }

}
