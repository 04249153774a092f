/*
 * Binds episodes into rows that show the number, the title and a meta line, and hands a tapped
 * row's episode to the callback given at construction. Assigning items swaps the whole list and
 * redraws every row.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Episode
import com.eltetix.player.databinding.ItemEpisodeBinding

class EpisodeAdapter(private val onClick: (Episode) -> Unit) :
    RecyclerView.Adapter<EpisodeAdapter.VH>() {

    var items: List<Episode> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }

    class VH(val b: ItemEpisodeBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = items[position]
        holder.b.tvNum.text = e.num.toString()
        holder.b.tvTitle.text = e.title
        // The meta line starts with the label and number, then adds the uppercased ext and the
        // rating, each behind a separator and only when non-blank. For example, num 3, ext "mp4"
        // and no rating gives the label, then 3, then "MP4".
        holder.b.tvMeta.text = buildString {
            append("حلقة ").append(e.num)
            if (!e.ext.isNullOrBlank()) append(" · ").append(e.ext.uppercase())
            if (!e.rating.isNullOrBlank()) append(" · ").append(e.rating)
        }
        holder.b.root.setOnClickListener { onClick(e) }
    }
}
