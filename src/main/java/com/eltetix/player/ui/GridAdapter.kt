/*
 * Binds a list of Media into poster cells, each showing a name, a poster image, an optional
 * rating, a favourite star, a downloaded mark and a download overlay drawn by Dls.overlay. The
 * items setter picks the cheapest RecyclerView notification for each change, and posterHeightPx
 * forces a full rebind whenever it changes. Each bind reads the current skin colours, favourite
 * state and cached download task, so a cell shows those stores as they were at its last bind.
 */
package com.eltetix.player.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ItemPosterCBinding

/** Poster grid cells. Click + optional long-press. */
class GridAdapter(
    private val onClick: (Media) -> Unit,
    // Whether the rating pill is shown.
    private val showRating: Boolean = true,
    // Optional long-press handler.
    private val onLongClick: ((Media) -> Unit)? = null,
) : RecyclerView.Adapter<GridAdapter.VH>() {

    /**
     * Height forced onto the poster box; 0 leaves the layout's own height. Any change rebinds
     * every cell.
     */
    var posterHeightPx = 0
        set(value) { if (field != value) { field = value; notifyDataSetChanged() } }

    var items: List<Media> = emptyList()
        set(value) {
            val old = field
            // When sameMedias reports a match, the new list is stored but nothing is notified, so
            // visible cells keep their last bind.
            if (sameMedias(old, value)) { field = value; return } // same page → skip re-bind
            // When growsFrom holds, only the tail is announced: 20 old items and 35 new ones give
            // an insert at 20 with a count of 15.
            if (growsFrom(old, value)) {
                val n = old.size
                field = value
                notifyItemRangeInserted(n, value.size - n) // append-only → cheap, no flash
            } else {
                field = value
                // Any other change, such as a shrink, a reorder or replaced items, rebinds
                // everything.
                notifyDataSetChanged()
            }
        }

    class VH(val b: ItemPosterCBinding) : RecyclerView.ViewHolder(b.root) {
        // The layout's own poster height, given back when posterHeightPx returns to 0.
        val xmlHeight = b.boxPoster.layoutParams.height
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemPosterCBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val media = items[position]
        val ctx = h.b.root.context
        val s = Skins.current(ctx)
        val ph = if (posterHeightPx > 0) posterHeightPx else h.xmlHeight
        if (h.b.boxPoster.layoutParams.height != ph) h.b.boxPoster.layoutParams = h.b.boxPoster.layoutParams.apply { height = ph }
        h.b.tvName.text = media.name
        h.b.tvName.setTextColor(s.text)
        // With no logo, Img.load clears the poster.
        Img.load(h.b.imgPoster, media.logo, 320, 480)
        /**
         * Passes the next position and a count of 8 to Img.prefetch, with the same 320×480 size as
         * the poster load above.
         */
        Img.prefetch(items, position + 1, 8, 320, 480) // warm the next rows before they scroll in

        /**
         * A blank rating counts as absent, so "  " hides the pill just as null does.
         */
        val rating: String? = media.rating?.takeIf { r -> r.isNotBlank() }
        if (showRating && rating != null) {
            h.b.tvRating.visibility = View.VISIBLE
            h.b.tvRating.text = rating
            h.b.tvRating.setTextColor(s.accent)
        } else {
            h.b.tvRating.visibility = View.GONE
        }

        val fav = Store.isFavourite(ctx, media)
        /**
         * On receivers or forced devices the star is always visible: filled and tinted gold when
         * the item is a favourite, hollow and white otherwise. Elsewhere it appears only for
         * favourites.
         */
        if (Display.isReceiver(ctx) || Display.isForced(ctx)) {
            h.b.imgFav.visibility = View.VISIBLE
            h.b.imgFav.setImageResource(if (fav) R.drawable.ic_star else R.drawable.ic_star_hollow)
            h.b.imgFav.imageTintList = ColorStateList.valueOf(if (fav) 0xFFFFC93C.toInt() else Color.WHITE)
        } else h.b.imgFav.visibility = if (fav) View.VISIBLE else View.GONE
        val task = Downloads.forMediaCached(ctx, media.id, media.kind)
        /**
         * The downloaded mark shows only when the task state is exactly "done"; a null task hides
         * it.
         */
        h.b.imgDl.visibility = if (task?.state == "done") View.VISIBLE else View.GONE
        Dls.overlay(h.b.dlScrim, h.b.dlProg, h.b.dlPct, h.b.dlState, task)

        h.b.root.setOnClickListener { onClick(media) }
        /**
         * Returning onLongClick != null consumes the long press only when a handler exists;
         * without one the event is left unhandled.
         */
        h.b.root.setOnLongClickListener { onLongClick?.invoke(media); onLongClick != null }
    }

    override fun getItemCount() = items.size
}
