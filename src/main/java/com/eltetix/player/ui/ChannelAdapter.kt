/*
 * Binds Media rows showing a name, a logo and a live badge, and forwards click, focus and long
 * press to the optional callbacks. The items setter picks the cheapest refresh: no notify when the
 * lists match, a range insert when the new list extends the old one, and a full redraw otherwise.
 * The big flag changes the sizes chosen when holders are created and the logo request size.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemChannelCBinding

/** big = true: شعار أكبر، صفّ أعلى، نص أوضح. */
class ChannelAdapter(
    private val onClick: (Media) -> Unit,
    private val onLongClick: ((Media) -> Unit)? = null,
    private val onFocus: ((Media) -> Unit)? = null,
    private val big: Boolean = false
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    class VH(val b: ItemChannelCBinding) : RecyclerView.ViewHolder(b.root)

    var items: List<Media> = emptyList()
        set(value) {
            val old = field
            if (sameMedias(old, value)) {
                field = value
                return
            }
            /**
             * Example: with an old size of 20 and a new size of 50, the notify covers 30 items
             * starting at position 20, so rows already shown are not rebound.
             */
            if (growsFrom(old, value)) {
                val start = old.size
                field = value
                notifyItemRangeInserted(start, value.size - start)
            } else {
                field = value
                notifyDataSetChanged()
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val vh = VH(ItemChannelCBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        // شاشة كبيرة: شعار أكبر وصفوف أطول (بدون تغيير شكل الشاشات الصغيرة).
        // الشعار داخل إطار مربع بحسبة dp.
        if (big) runCatching {
            val dm = parent.context.resources.displayMetrics
            val sizePx = (56f * dm.density).toInt()
            (vh.b.imgLogo.parent as? View)?.let { frame ->
                val lp = frame.layoutParams
                lp.width = sizePx
                lp.height = sizePx
                frame.layoutParams = lp
            }
            // ارتفاع أدنى للصف.
            vh.b.root.minimumHeight = (74f * dm.density).toInt()
            vh.b.tvHd.textSize = 11f
        }
        return vh
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        val skin = Skins.current(holder.b.root.context)
        holder.b.tvName.text = m.name
        holder.b.tvName.setTextColor(skin.text)
        if (!m.logo.isNullOrBlank()) {
            val px = if (big) 144 else 96   // حجم الطلب بالبكسل
            Img.load(holder.b.imgLogo, m.logo, px, px)
        } else {
            Img.load(holder.b.imgLogo, null)
        }
        // اسبق جلب الشعارات المقبلة لتظهر فوريًا عند التمرير.
        Img.prefetch(items, position + 1, 8, 96, 96)
        // Only kind equal to "live" shows the badge. Every other value hides it with GONE, so it
        // takes no space in the row.
        holder.b.tvHd.visibility = if (m.kind == "live") View.VISIBLE else View.GONE
        holder.b.root.setOnClickListener { onClick(m) }
        holder.b.root.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus?.invoke(m) }
        // Returns true, which consumes the long press, only when a handler is set.
        holder.b.root.setOnLongClickListener { onLongClick?.invoke(m); onLongClick != null }
    }

    override fun getItemCount(): Int = items.size
}
