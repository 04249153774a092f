/*
 * Binds cast members to horizontal list items, showing each name with either a loaded photo or an
 * empty circle placeholder.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.eltetix.player.R
import com.eltetix.player.data.CastMember
import com.eltetix.player.data.Img
import com.eltetix.player.databinding.ItemCastBinding

/** طاقم الفيلم/المسلسل (شبكة أفقية). */
class CastAdapter : RecyclerView.Adapter<CastAdapter.VH>() {
    /**
     * Assigning a new list redraws every item, with no item-level diffing.
     */
    var items: List<CastMember> = emptyList(); set(v) { field = v; notifyDataSetChanged() }

    class VH(val b: ItemCastBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemCastBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.b.tvName.text = c.name
        /**
         * Both branches reset the image and background because a recycled holder keeps whatever
         * state the previously shown member left.
         */
        if (!c.image.isNullOrBlank()) {
            // فيه صورة: نشيل خلفية الدايرة ونحمّل الصورة.
            holder.b.imgPhoto.setBackgroundResource(0)
            Img.load(holder.b.imgPhoto, c.image, 150, 150)
        } else {
            // مفيش صورة: دايرة فاضية مكانها.
            Img.load(holder.b.imgPhoto, null)
            holder.b.imgPhoto.setBackgroundResource(R.drawable.bg_circle)
        }
    }

    override fun getItemCount(): Int = items.size
}
