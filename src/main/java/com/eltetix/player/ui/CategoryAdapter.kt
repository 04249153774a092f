/*
 * Lists Category names as tappable rows and highlights one selected index. A tap moves the
 * highlight and then reports the tapped Category to onClick. Assigning items redraws every row.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Category
import com.eltetix.player.databinding.ItemCategoryBinding

class CategoryAdapter(private val onClick: (Category) -> Unit) :
    RecyclerView.Adapter<CategoryAdapter.VH>() {

    class VH(val b: ItemCategoryBinding) : RecyclerView.ViewHolder(b.root)

    /**
     * Setting this repaints only the previous row and the new row. Out-of-range values such as -1
     * are stored but notify nothing, so no row is highlighted.
     */
    var selected = 0
        set(value) {
            val old = field
            field = value
            if (old >= 0 && old < items.size) notifyItemChanged(old)
            if (value >= 0 && value < items.size) notifyItemChanged(value)
        }

    var items: List<Category> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.b.tvCat.text = c.name
        holder.b.tvCat.isSelected = position == selected
        holder.b.tvCat.setOnClickListener {
            // The position is read at click time instead of captured at bind time, because rows
            // can shift after they are bound.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            selected = pos
            onClick(items[pos])
        }
    }

    override fun getItemCount() = items.size
}
