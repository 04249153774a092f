/*
 * Binds a list of accounts into rows whose buttons pass the row's Account to the callbacks given
 * at construction. Replacing items rebinds every row, and each bind enlarges the row on receiver
 * or forced TV displays.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Account
import com.eltetix.player.data.Display
import com.eltetix.player.databinding.ItemAccountBinding

/**
 * One account row. The "Use" button activates it (onClick); the delete button
 * removes it (onDelete); the edit button or a long press calls onEdit when set.
 */
class AccountAdapter(
    private val onClick: (Account) -> Unit,
    private val onDelete: (Account) -> Unit,
    private val onEdit: ((Account) -> Unit)? = null
) : RecyclerView.Adapter<AccountAdapter.VH>() {

    /**
     * The list changes only by reassigning it, and each assignment triggers notifyDataSetChanged,
     * which rebinds every row without per-item animations.
     */
    var items: List<Account> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    class VH(val b: ItemAccountBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemAccountBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val acc = items[position]
        holder.b.tvLabel.text = acc.displayName()
        // Larger text, icon and touch targets on receivers or in forced TV mode.
        try {
            val ctx = holder.b.root.context
            if (Display.isReceiver(ctx)
                    || Display.isForced(ctx)) {
                val d = ctx.resources.displayMetrics.density
                // Converts dp to px by screen density; at density 2.0, px(50) = 100.
                fun px(v: Int) = (v * d).toInt()
                holder.b.tvLabel.textSize = 21f
                holder.b.btnUse.textSize = 17f
                holder.b.btnUse.layoutParams = holder.b.btnUse.layoutParams
                    .also { it.height = px(50) }
                // The first child of the row root is treated as the icon and resized only if it is
                // an ImageView.
                val icon = holder.b.root.getChildAt(0)
                if (icon is ImageView) {
                    icon.layoutParams = icon.layoutParams.also { it.width = px(44); it.height = px(44) }
                }
                holder.b.root.setPadding(px(20), px(14), px(14), px(14))
            }
        } catch (_: Throwable) { }
        holder.b.btnUse.setOnClickListener { onClick(acc) }
        holder.b.btnDelete.setOnClickListener { onDelete(acc) }
        /**
         * When no onEdit was given, the edit button does nothing.
         */
        holder.b.btnEdit.setOnClickListener { onEdit?.invoke(acc) }
        /**
         * Returns true, consuming the long press, only when an onEdit callback exists.
         */
        holder.b.root.setOnLongClickListener { onEdit?.invoke(acc); onEdit != null }
    }

    override fun getItemCount() = items.size
}
