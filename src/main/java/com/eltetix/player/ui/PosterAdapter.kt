/*
 * Shows Media items as poster cells in a RecyclerView, each with a name, artwork and an optional
 * favourite heart, and reports taps through onClick. Assigning items replaces the whole list and
 * rebinds every row. Each bind also asks Img to prefetch art for up to the next eight items. A
 * positive fixedWidthPx gives every cell that width with 4dp margins, while zero keeps the
 * layout's own size.
 */
package com.eltetix.player.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ItemPosterBinding

class PosterAdapter(private val onClick: (Media) -> Unit, private val fixedWidthPx: Int = 0, private val showFav: Boolean = true)
    : RecyclerView.Adapter<PosterAdapter.VH>() {
    /**
     * Any assignment rebinds everything, even when the new list equals the old one.
     */
    var items: List<Media> = emptyList(); set(v) { field = v; notifyDataSetChanged() }
    class VH(val b: ItemPosterBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        // Horizontal carousel: cap the poster to a fixed slot width.
        if (fixedWidthPx > 0) {
            // Height follows the parent, so every cell fills the row's height and only the width
            // is fixed.
            val lp = RecyclerView.LayoutParams(fixedWidthPx, RecyclerView.LayoutParams.MATCH_PARENT)
            val m = parent.context.dp(4)
            lp.setMargins(m, m, m, m)
            vh.b.root.layoutParams = lp
        }
        return vh
    }
    override fun onBindViewHolder(h: VH, pos: Int) {
        val m = items[pos]
        h.b.tvName.text = m.name
        // Posters are decoded at 300x440.
        if (!m.logo.isNullOrBlank()) {
            h.b.img.setBackgroundResource(0) // drop the placeholder once we have art
            Img.load(h.b.img, m.logo, 300, 440)
        } else { Img.load(h.b.img, null); h.b.img.setBackgroundResource(R.drawable.bg_poster) }
        // Warm the next posters ahead of scrolling.
        Img.prefetch(items, pos + 1, 8, 300, 440)
        // Favourite heart on the poster (only where favouriting is allowed)
        h.b.imgFav.visibility = if (showFav && Store.isFavourite(h.b.root.context, m)) View.VISIBLE else View.GONE
        // The listener captures the Media bound here, so a recycled holder reports whatever item
        // it was last bound to.
        h.b.root.setOnClickListener { onClick(m) }
    }
    override fun getItemCount() = items.size
    /**
     * Converts dp to pixels and truncates, e.g. 4dp at density 2.75 gives 11px.
     */
    private fun Context.dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
