/*
 * Renders HomeCard entries as clickable cards, taking the icon, title, subtitle, background and
 * click action from each card. Three layout settings, heightPx, tall and scale, each trigger a
 * full rebind on change and are applied during bind. Callers can test a new list with sameCards
 * and swap it in through takeItems, which notifies nothing by itself.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.databinding.ItemHomeCardBinding

class HomeAdapter(items: List<HomeCard>) :
    RecyclerView.Adapter<HomeAdapter.VH>() {

    var items: List<HomeCard> = items
        private set

    class VH(val b: ItemHomeCardBinding) : RecyclerView.ViewHolder(b.root) {
        // The XML card height, given back when heightPx returns to 0.
        val xmlHeight = b.root.layoutParams?.height ?: 0
    }

    // Height forced onto each cell; 0 keeps the XML card height. Notifies on change.
    var heightPx = 0
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    // When set, the icon and text are scaled by [scale].
    var tall = false
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    // Size multiplier for tall cells; non-positive values fall back to 1.
    var scale = 1f
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 30 dp at density 2.0 gives 60.5,
     * truncated to 60.
     */
    private fun px(v: Float, ref: View): Int =
        (v * ref.resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemHomeCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val cellH = if (heightPx > 0) heightPx else h.xmlHeight
        if (cellH > 0) {
            val lp = h.itemView.layoutParams
            // Reassigns the params only when the height differs, which avoids a needless layout
            // request on every rebind.
            if (lp != null && lp.height != cellH) {
                lp.height = cellH
                h.itemView.layoutParams = lp
            }
        }
        val c = items[position]
        // With scale 1.5 the icon is 45 dp, the title 28.5 sp and the subtitle 18.75 sp; out
        // of tall mode k is 1, which gives back the base 30 dp, 19 sp and 12.5 sp.
        val k = if (tall && scale > 0f) scale else 1f
        val iconPx = px(30f * k, h.itemView)
        val lp = h.b.imgIcon.layoutParams
        if (lp != null && (lp.width != iconPx || lp.height != iconPx)) {
            lp.width = iconPx; lp.height = iconPx
            h.b.imgIcon.layoutParams = lp
        }
        h.b.tvName.textSize = 19f * k
        h.b.tvSub.textSize = 12.5f * k
        h.b.tvName.text = c.name
        // The "continue" card may wrap to two lines; every other cell stays single-line. The
        // single-line switch goes first, because turning it off lifts any line limit.
        val two = c.id == "continue"
        h.b.tvName.isSingleLine = !two
        h.b.tvName.maxLines = if (two) 2 else 1
        // Never render an empty hint — fall back to a neutral dash so no blank cell ever shows.
        h.b.tvSub.text = c.sub.ifBlank { "—" }
        h.b.imgIcon.setImageResource(c.icon)
        h.b.cardBody.setBackgroundResource(c.background)
        h.b.root.setOnClickListener { c.onClick() }

        // Focus ring shows only on the focused cell (INVISIBLE, not GONE, so layout holds steady).
        h.b.vRing.visibility = View.INVISIBLE
        // The listener is reattached on each bind, so it always toggles the ring of the holder
        // being bound.
        h.b.root.setOnFocusChangeListener { _, hasFocus ->
            h.b.vRing.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        }
    }

    /** True when [next] is the same ordered set of cards (by id) we already render — skip the rebind. */
    fun sameCards(next: List<HomeCard>): Boolean =
        next.size == items.size && next.indices.all { next[it].id == items[it].id }

    /**
     * Replaces the list without any notify call, so the new cards appear only after the caller
     * notifies or some other rebind happens.
     */
    fun takeItems(next: List<HomeCard>) { items = next }

    override fun getItemCount() = items.size
}
