/*
 * Renders categories as a selectable rail of pills showing each name and item count, with a marker
 * on categories listed in favCats while showFav is on. Tapping a row selects it and reports the
 * category to onClick, and a long press reports it to onLongClick if one is set. Assigning items
 * rebinds everything only when ids, names or counts differ, and changing selected rebinds just the
 * previous and the new row. Changing showFav or favCats triggers no refresh, so either takes
 * effect at the next bind.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Category
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemCategoryCBinding

class RailAdapter(private val onClick: (Category) -> Unit) : RecyclerView.Adapter<RailAdapter.VH>() {
    /**
     * When null, long presses are still consumed but do nothing.
     */
    var onLongClick: ((Category) -> Unit)? = null
    /** Whether the favourite marker is shown on categories. */
    var showFav: Boolean = false
    /** ids of categories that currently have favourites */
    var favCats: Set<String> = emptySet()
    /** List of (Category, Count) pairs; the rail is refreshed only when the content changed. */
    var items: List<Pair<Category, Int>> = emptyList()
        set(v) {
            val old = field
            // Compares position by position, e.g. identical ids and names with one count going
            // from 3 to 4 still counts as a change; other Category fields are ignored.
            val same = old.size == v.size && old.indices.all {
                old[it].first.id == v[it].first.id
                    && old[it].first.name == v[it].first.name
                    && old[it].second == v[it].second
            }
            field = v
            if (!same) notifyDataSetChanged()
        }
    /**
     * Index into items; if it lies outside the list, no row is drawn as selected.
     */
    var selected: Int = 0
        set(v) {
            if (field == v) return
            val old = field
            field = v
            // Partial refresh: re-bind only the two rows whose state changed.
            try {
                // Bounds checks skip indexes outside the current list, such as an old selection
                // past the end of a shorter list.
                if (old in items.indices) notifyItemChanged(old)
                if (v in items.indices) notifyItemChanged(v)
            } catch (_: Throwable) {}
        }
    class VH(val b: ItemCategoryCBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(ItemCategoryCBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(h: VH, pos: Int) {
        val (category, count) = items[pos]
        val skin = Skins.current(h.b.root.context)
        val sel = (pos == selected)
        h.b.tvCat.text = category.name
        /**
         * A zero or negative count leaves the count text blank.
         */
        h.b.tvCount.text = if (count > 0) num(count) else ""
        try {
            // Text colors via color state lists (rail_cat_text / rail_count_text);
            // fall back to skin colors if they can't be loaded.
            h.b.tvCat.setTextColor(ContextCompat.getColorStateList(h.b.root.context, R.color.rail_cat_text)!!)
            h.b.tvCount.setTextColor(ContextCompat.getColorStateList(h.b.root.context, R.color.rail_count_text)!!)
        } catch (_: Throwable) {
            // Only the name gets a fallback colour; the count keeps whatever colour it already
            // had.
            h.b.tvCat.setTextColor(if (sel) skin.accent else skin.dim)
        }
        h.b.tvCat.setTypeface(null, if (sel) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        // Marker on categories that hold favourites, gated by showFav.
        try {
            h.b.tvFav.visibility = if (showFav && category.id in favCats) View.VISIBLE else View.GONE
        } catch (_: Throwable) {}
        // Selection state via the pill background + isSelected for state-list colors.
        h.b.root.isSelected = sel
        /**
         * The pill drawable is set again on every bind, together with isSelected, which decides
         * how it looks for this row.
         */
        h.b.root.setBackgroundResource(R.drawable.rail_pill)
        /**
         * The position is read at press time, not bind time, so the current item is reported and
         * NO_POSITION is ignored. Returning true consumes the long press.
         */
        h.b.root.setOnLongClickListener { h.bindingAdapterPosition.takeIf { it!=RecyclerView.NO_POSITION }?.let { onLongClick?.invoke(items[it].first) }; true }
        /**
         * Assigning selected rebinds the old and new rows before onClick runs.
         */
        h.b.root.setOnClickListener { h.bindingAdapterPosition.takeIf { it!=RecyclerView.NO_POSITION }?.let { selected = it; onClick(items[it].first) } }
    }
    override fun getItemCount() = items.size
}
