/*
 * Renders a list of reciters as selectable rows, each with a numbered name, an initial, a
 * favourite star and an optional download button. Owners assign `items` and `selected`, and every
 * visual choice is remade in onBindViewHolder from those two fields plus the current skin. Each
 * optional callback switches its control on or off: a null onDownload hides the download button,
 * and a null isStar shows every star unfilled.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Radio
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemReciterBinding

class ReciterAdapter(
    private val onPick: (Int) -> Unit,
    private val onDownload: ((Radio.Reciter) -> Unit)? = null,
    private val onNameClick: ((Radio.Reciter) -> Unit)? = null,
    private val dlLabel: ((Radio.Reciter) -> String)? = null,
    private val isStar: ((Radio.Reciter) -> Boolean)? = null,
    private val onStar: ((Radio.Reciter) -> Unit)? = null,
    private val onLong: ((Radio.Reciter) -> Unit)? = null
) : RecyclerView.Adapter<ReciterAdapter.VH>() {

    /**
     * Replacing the list rebinds every row, because no diff is done.
     */
    var items: List<Radio.Reciter> = emptyList(); set(v) { field = v; notifyDataSetChanged() }
    /**
     * Only the old and new rows are rebound, and only when they are valid indices. For example,
     * moving from 2 to 5 refreshes rows 2 and 5. Setting -1 only clears the old highlight.
     */
    var selected: Int = 0
        set(v) { val old = field; field = v
            if (old in items.indices) notifyItemChanged(old)
            if (v in items.indices) notifyItemChanged(v) }

    class VH(val b: ItemReciterBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemReciterBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val reciter = items[position]
        val ctx = holder.b.root.context
        val sk = Skins.current(ctx)

        // نجمة المفضلة
        val fav = isStar?.invoke(reciter) ?: false
        holder.b.btnStar.text = if (fav) "★" else "☆"
        holder.b.btnStar.setTextColor(if (fav) 0xFFFFC93C.toInt() else sk.dim)
        holder.b.btnStar.setOnClickListener { onStar?.invoke(reciter) }
        // Numbering is one-based, so position 0 shows as "1. " followed by the name.
        holder.b.tvReciter.text = "${position + 1}. ${reciter.name}"
        // With onNameClick the name view has its own click listener, so a tap on the name goes to
        // onNameClick rather than to the row's onPick; without one the tap falls through to the row.
        onNameClick?.let { f -> holder.b.tvReciter.setOnClickListener { f(reciter) } }
        holder.b.tvReciter.setTextColor(if (position == selected) sk.accentText else sk.text)
        holder.b.tvAvatar.text = reciter.initial
        holder.b.root.setBackgroundResource(
            if (position == selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)

        holder.b.root.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, so the pick
            // stays right after rows move. A holder that is being removed gives NO_POSITION and is
            // ignored.
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onPick(p)
        }
        // The long press is consumed only when onLong exists. Otherwise it returns false and
        // passes on.
        holder.b.root.setOnLongClickListener { onLong?.let { f -> f(reciter); true } ?: false }

        if (onDownload == null) {
            holder.b.btnDl.visibility = View.GONE
        } else {
            holder.b.btnDl.visibility = View.VISIBLE
            // If there is no dlLabel, or it returns null, the fixed default label is shown.
            holder.b.btnDl.text = dlLabel?.invoke(reciter) ?: "تحميل"
            holder.b.btnDl.setOnClickListener { onDownload(reciter) }
        }
    }

    override fun getItemCount() = items.size
}
