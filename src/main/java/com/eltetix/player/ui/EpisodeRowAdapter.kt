/*
 * Binds season-episode rows with a still image, a watched marker and a download button whose label
 * and color follow the download task's state. Taps go to onClick for playback and to onDownload
 * for downloads. Each bind also rewires focus and keys. On a receiver or forced display, the card
 * body is the only focus target and Enter or D-pad center plays; otherwise the row buttons are
 * shown and touch drives both actions.
 */
package com.eltetix.player.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Episode
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ItemEpisodeCBinding
import java.util.Locale

class EpisodeRowAdapter(
    private val onClick: (Episode) -> Unit,
    private val onDownload: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeRowAdapter.VH>() {

    /**
     * Replacing items rebinds every row, which is also how stored progress and download state get
     * refreshed on screen.
     */
    var items: List<Episode> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }
    var seasonNumber = 1

    class VH(val b: ItemEpisodeCBinding) : RecyclerView.ViewHolder(b.root)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemEpisodeCBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val h = holder
        val e = items[position]
        val ctx = h.b.root.context
        val sk = Skins.current(ctx)
        h.b.tvTitle.text = "حلقة ${e.num} · ${e.title}"
        h.b.tvTitle.setTextColor(sk.text)
        // Uses US locale so the digits stay ASCII, zero-padded to at least two places: season 1,
        // episode 7 gives S01E07, and episode 123 gives S01E123.
        val ep = String.format(Locale.US, "S%02dE%02d", e.season, e.num)
        h.b.tvMeta.text = buildString {
            append(ep)
            if (!e.duration.isNullOrBlank()) append(" · ").append(e.duration)
            if (!e.rating.isNullOrBlank()) append(" · ").append(e.rating)
        }

        // The marker shows when the stored progress for a series Media built from the episode's id
        // and title is above zero.
        h.b.tvWatched.visibility =
            if (Store.progressOf(ctx, Media(e.id, e.title, kind = "series")) > 0L) View.VISIBLE
            else View.GONE

        // Img.load clears the image when there is no logo, which stops a recycled holder from
        // showing the previous row's still.
        Img.load(h.b.imgStill, e.logo, 320, 200)

        // A null task means no download exists. Any state other than the four named ones falls to
        // the last branch, for both the label and the color.
        val task = Downloads.forMedia(ctx, e.id, "series")
        h.b.btnDl.text = when {
            task == null -> "تحميل"
            task.state == "done" -> "تم"
            task.state == "downloading" || task.state == "queued" -> "${task.progressPct()}%"
            task.state == "failed" -> "حاول تاني"
            else -> "مكمل"
        }
        h.b.btnDl.setTextColor(
            when {
                task == null -> sk.accent
                task.state == "done" -> sk.accent
                task.state == "downloading" || task.state == "queued" -> sk.accent
                task.state == "failed" -> 0xFFFF5A7A.toInt()   // أحمر للفشل
                else -> sk.dim
            }
        )
        // The overlay views are driven by the same task looked up above, null included.
        Dls.overlay(h.b.dlScrim, h.b.dlProg, h.b.dlPct, h.b.dlState, task)
        h.b.btnDl.setOnClickListener { onDownload(e) }
        h.b.btnPlayEp.setOnClickListener { onClick(e) }
        h.b.epBox.setOnClickListener { onClick(e) }

        // Both branches run on every bind because holders are recycled, so each sets visibility,
        // focusability and listeners explicitly instead of relying on what the last bind left.
        if (Display.isReceiver(ctx) || Display.isForced(ctx)) {
            // ═══ وضع الريسيفر (محروس بـ try/catch) ═══
            // الريسيفر = نظام ريموت بحت (عدسة واحدة):
            //  • أزرار الصف مخفية وغير قابلة للفوكس.
            //  • العدسة الوحيدة = بطاقة الحلقة كلها (epBox) = تشغيل الحلقة.
            // الريموت: 23/66 تشغيل.
            try {
                // الجذر نفسه مش-فوكس؛ Enter/Select عليه يشغّل الحلقة.
                val ringEp = h.b.root.context.getDrawable(R.drawable.bg_focus_ring_recv)
                h.itemView.isFocusable = false
                h.itemView.isFocusableInTouchMode = false
                h.itemView.foreground = null
                h.b.epBox.isFocusable = false
                // Only ACTION_DOWN of D-pad center or Enter is consumed by returning true. Every
                // other key returns false, so normal D-pad navigation still works.
                h.itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                        onClick(e)
                        true
                    } else false
                }

                // أوقف تركيز أزرار الصف جذرياً وأخفِها.
                h.b.btnDl.visibility = View.GONE
                h.b.btnPlayEp.visibility = View.GONE
                h.b.btnPlayEp.isFocusable = false
                h.b.btnPlayEp.isFocusableInTouchMode = false
                h.b.btnPlayEp.foreground = null
                h.b.btnPlayEp.setOnFocusChangeListener(null)
                h.b.btnDl.isFocusable = false
                h.b.btnDl.isFocusableInTouchMode = false
                h.b.btnDl.foreground = null
                h.b.btnDl.setOnFocusChangeListener(null)
                h.b.btnDl.setOnClickListener(null)
                h.b.btnDl.setOnKeyListener(null)

                // بطاقة الحلقة = العدسة الوحيدة (نفس دور الكارت على المحمول).
                h.b.epBox.isFocusable = true
                h.b.epBox.isFocusableInTouchMode = true
                h.b.epBox.foreground = ringEp
                h.b.epBox.foreground?.alpha = 0
                h.b.epBox.setOnFocusChangeListener { v2, hasFocus ->
                    v2.foreground?.alpha = if (hasFocus) 255 else 0
                }
                // Clearing epBox's own key listener leaves Enter on the focused card to its click
                // listener set above, which plays the episode.
                h.b.epBox.setOnKeyListener(null)
            } catch (_: Throwable) { }
        } else {
            // Undoes receiver settings that a recycled holder may still carry by showing the
            // buttons again and dropping the root key listener. btnDl's click listener needs no
            // restoring here because it is set earlier on every bind. The buttons stay
            // non-focusable, so touch is the input.
            try {
                // المحمول: الضغطة على الأيقونة = تحميل، والكارت كله = تشغيل.
                h.b.btnDl.visibility = View.VISIBLE
                h.itemView.setOnKeyListener(null)
                h.b.btnPlayEp.visibility = View.VISIBLE
                h.b.btnPlayEp.isFocusable = false
                h.b.btnPlayEp.foreground = null
                h.b.btnPlayEp.setOnKeyListener(null)
                h.b.btnDl.isFocusable = false
                h.b.btnDl.foreground = null
                h.b.btnDl.setOnKeyListener(null)
            } catch (_: Throwable) { }
        }
    }
}
