/*
 * One stateless call sets the visibility and content of four overlay views from a Downloads.Task,
 * so it can run on every bind. Each view is shown or hidden on every call, so nothing is left over
 * from a previous task.
 */
package com.eltetix.player.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

// تراكب حالة التنزيل فوق صورة البوستر: شريط تقدّم + نسبة أثناء queued/downloading،
// ونص "✓ تم التحميل" أو "فشل — حاول تاني" للحالتين النهائيتين.
// عند null أو أي حالة أخرى يُخفي كل شيء.
object Dls {
    fun overlay(scrim: View, bar: ProgressBar, pct: TextView, state: TextView, dl: com.eltetix.player.data.Downloads.Task?) {
        val active = dl != null && (dl.state == "downloading" || dl.state == "queued")
        val done = dl != null && dl.state == "done"
        val failed = dl != null && dl.state == "failed"
        // The scrim shows while the task is active or failed and stays hidden for done, so a
        // finished poster gets only the done label.
        scrim.visibility = if (active || failed) View.VISIBLE else View.GONE
        // تقدّم ونسبة: يظهران أثناء queued/downloading فقط.
        bar.visibility = if (active) View.VISIBLE else View.GONE
        pct.visibility = if (active) View.VISIBLE else View.GONE
        if (active && dl != null) {
            val p = dl.progressPct()
            bar.setProgress(p)
            pct.text = "$p%"
        }
        // حالة نهائية: "✓ تم التحميل" أو "فشل — حاول تاني".
        state.visibility = if (done || failed) View.VISIBLE else View.GONE
        if (done || failed) {
            state.text = if (done) "✓ تم التحميل" else "فشل — حاول تاني"
            // Done and failed use two fixed colours that do not depend on the skin.
            state.setTextColor(if (done) 0xFF29D3F5L.toInt() else 0xFFFF5A7AL.toInt())
        }
    }
}
