/*
 * Binds Media as cards showing a logo and a name, with a click callback and an optional long-press
 * callback. The items setter uses the same update logic as the row adapter: a matching assignment
 * skips notifying, an extension notifies a range insert, and anything else redraws all cards.
 * Stable ids let RecyclerView keep holders matched to items across full redraws.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemChannelCardBinding

/** بطاقة قناة: شعار واسم. */
class ChannelCardAdapter(
    private val onClick: (Media) -> Unit,
    private val onLongClick: ((Media) -> Unit)? = null
) : RecyclerView.Adapter<ChannelCardAdapter.VH>() {

    class VH(val b: ItemChannelCardBinding) : RecyclerView.ViewHolder(b.root)

    var items: List<Media> = emptyList()
        set(value) {
            val old = field
            if (sameMedias(old, value)) {
                field = value
                return
            }
            if (growsFrom(old, value)) {
                val start = old.size
                field = value
                notifyItemRangeInserted(start, value.size - start)
            } else {
                field = value
                notifyDataSetChanged()
            }
        }

    init { setHasStableIds(true) }
    /**
     * The id depends only on Media.id, so an item keeps the same id when its position changes.
     */
    override fun getItemId(position: Int) = items[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemChannelCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        val skin = Skins.current(holder.b.root.context)
        holder.b.tvName.text = m.name
        holder.b.tvName.setTextColor(skin.text)
        val logo = m.logo
        // FIT_CENTER keeps logos whole instead of cropping them; logos are requested at 240px.
        holder.b.imgLogo.scaleType = ImageView.ScaleType.FIT_CENTER
        // Img.load clears the image for a null or blank logo, so a recycled holder does not keep
        // another channel's logo.
        Img.load(holder.b.imgLogo, logo, 240, 240)
        Img.prefetch(items, position + 1, 8, 240, 240)
        holder.b.root.setOnClickListener { onClick(m) }
        // Consumes the long press only when onLongClick is set.
        holder.b.root.setOnLongClickListener { onLongClick?.invoke(m); onLongClick != null }
    }

    override fun getItemCount(): Int = items.size
}
