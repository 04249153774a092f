/*
 * Binds Downloads tasks to download rows and reports row actions through the constructor
 * callbacks, leaving the caller to change the tasks. The caller replaces items, selecting or
 * selected as whole values, and every setter rebinds the full list. Each bind derives labels,
 * colours, progress and buttons from the task's state string and from the skin current at bind
 * time.
 */
package com.eltetix.player.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Downloads.Task
import com.eltetix.player.data.Img
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ItemDownloadBinding

// عنصر قائمة التنزيلات: غلاف + تقدّم + حالة + أزرار تشغيل/تحكّم/حذف/فتح.
// في وضع التحديد يبدّل النقر على الصف تحديد العنصر (onToggle).
class DownloadAdapter(
    private val onPlay: (Task) -> Unit,
    private val onAction: (Task) -> Unit,
    private val onDelete: (Task) -> Unit,
    private val onOpen: ((Task) -> Unit)? = null,
    private val onToggle: ((Task) -> Unit)? = null,
) : RecyclerView.Adapter<DownloadAdapter.VH>() {

    var items: List<Task> = emptyList(); set(v) { field = v; notifyDataSetChanged() }
    var selecting = false; set(v) { field = v; notifyDataSetChanged() }
    /**
     * Selection is matched by Task.id, so a task stays selected when items is replaced with
     * updated copies that keep the same id.
     */
    var selected: Set<String> = emptySet(); set(v) { field = v; notifyDataSetChanged() }

    class VH(val b: ItemDownloadBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemDownloadBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(h: VH, pos: Int) {
        val t = items[pos]
        val skin = Skins.current(h.b.root.context)
        val isSel = t.id in selected
        h.b.tvCheck.visibility = if (selecting) View.VISIBLE else View.GONE
        h.b.tvCheck.setTextColor(if (isSel) 0xFF06232A.toInt() else skin.dim)
        h.b.tvCheck.setBackgroundResource(if (isSel) R.drawable.bg_badge else R.drawable.bg_chip)
        /**
         * Outside selection mode the row listener is set to null, so a recycled row does not keep
         * toggling its previous task.
         */
        h.b.root.setOnClickListener(if (selecting) View.OnClickListener { onToggle?.invoke(t) } else null)
        h.b.tvTitle.text = t.title
        h.b.tvTitle.setTextColor(skin.text)
        h.b.pbDl.progressTintList = ColorStateList.valueOf(skin.accent)
        /**
         * Any state not listed here, failed included, shows the failed label.
         */
        val st = when (t.state) {
            "done" -> "مكتمل"
            "paused" -> "متوقف"
            "queued" -> "في الانتظار"
            "downloading" -> "جاري التحميل"
            else -> "فشل"
        }
        val p = t.progressPct()
        h.b.tvPct.text = "$p%"
        h.b.tvPct.setTextColor(when (t.state) {
            "done" -> skin.accent
            "failed" -> 0xFFFF5A5F.toInt()
            else -> skin.text
        })
        // نص الحالة: الحالة · الحجم المحمَّل من الكلي · الخطأ إن وُجد.
        val sizeTxt = if (t.total > 0) Downloads.formatSize(t.done) + " من " + Downloads.formatSize(t.total)
        else if (t.done > 0) Downloads.formatSize(t.done) else "—"
        h.b.tvState.text = "$st · $sizeTxt" + (if (t.error != null) " · ${t.error}" else "")
        h.b.tvState.setTextColor(if (t.state == "failed") 0xFFFF5A5F.toInt() else skin.dim)
        h.b.pbDl.progress = t.progressPct()
        h.b.pbDl.visibility = if (t.state == "done") View.GONE else View.VISIBLE
        // الزر الرئيسي: تشغيل للمكتمل، وإلا onAction (بدء/إيقاف/استكمال).
        h.b.btnAction.text = when (t.state) {
            "done" -> "تشغيل"
            "downloading" -> "إيقاف"
            "failed" -> "استكمال"
            "paused" -> "استكمال"
            else -> "بدء"
        }
        /**
         * The click reads t.state as captured at bind time, so a row whose state changed without a
         * rebind still acts on the old state.
         */
        h.b.btnAction.setOnClickListener {
            if (t.state == "done") onPlay(t) else onAction(t)
        }
        h.b.btnDelete.setOnClickListener { onDelete(t) }
        // "فتح" يظهر للتنزيل المكتمل فقط.
        val isDone = t.state == "done"
        h.b.btnOpen.visibility = if (isDone) View.VISIBLE else View.GONE
        /**
         * The listener checks isDone again and does nothing when onOpen is null.
         */
        h.b.btnOpen.setOnClickListener { if (isDone) onOpen?.invoke(t) }
        /**
         * Img.load clears the image for a blank poster, so a recycled row does not show the
         * previous task's cover.
         */
        Img.load(h.b.imgPoster, t.poster, 320, 480)
    }

    override fun getItemCount() = items.size
}
