/*
 * Binds a list of (id, name) pairs to rows showing a number, name, star toggle, play/pause button
 * and an optional download button, recoloured from the current skin on every bind. Row and
 * play-button clicks both go to onPlay, while star, long-press and download go to optional
 * callbacks. The adapter only reads playingId, so callers must rebind rows after changing it.
 */
package com.eltetix.player.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.eltetix.player.R
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemSurahBinding

class SurahAdapter(
    private val surahs: List<Pair<Int, String>>,
    private val onPlay: (Int, String) -> Unit,
    private val onLong: ((Int, String) -> Unit)? = null,
    private val onDownload: ((Int, String) -> Unit)? = null,
    private val dlLabel: ((Int) -> String)? = null,
    private val isStar: ((Int) -> Boolean)? = null,
    private val onStar: ((Int, String) -> Unit)? = null
) : RecyclerView.Adapter<SurahAdapter.VH>() {

    /**
     * Id of the row that shows the pause icon; -1 matches no row unless some item's id is -1.
     */
    var playingId: Int = -1

    class VH(val b: ItemSurahBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemSurahBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val (id, name) = surahs[pos]
        val s = Skins.current(h.b.root.context)
        h.b.tvNum.text = id.toString()
        /**
         * A null isStar counts as unstarred, since null == true is false.
         */
        val starred = isStar?.invoke(id) == true
        h.b.btnStar.text = if (starred) "★" else "☆"
        h.b.btnStar.setTextColor(if (starred) 0xFFFFC93C.toInt() else s.dim)
        h.b.btnStar.setOnClickListener { onStar?.invoke(id, name) }
        h.b.tvName.text = name
        h.b.tvName.setTextColor(s.text)
        val playing = id == playingId
        h.b.btnPlay.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        h.b.btnPlay.setColorFilter(s.accent)
        h.b.btnPlay.setOnClickListener { onPlay(id, name) }
        h.b.root.setOnClickListener { onPlay(id, name) }
        /**
         * Consumes the long-press only when a callback exists; otherwise the event is left
         * unhandled.
         */
        h.b.root.setOnLongClickListener { onLong?.invoke(id, name); onLong != null }

        /**
         * Both branches set visibility on every bind, because recycled holders keep the previous
         * row's state.
         */
        if (onDownload == null) {
            h.b.btnDl.visibility = View.GONE
        } else {
            h.b.btnDl.visibility = View.VISIBLE
            // The fixed label is used only when dlLabel itself is null.
            h.b.btnDl.text = dlLabel?.invoke(id) ?: "تحميل"
            h.b.btnDl.setOnClickListener { onDownload?.invoke(id, name) }
        }
    }

    override fun getItemCount() = surahs.size
}
