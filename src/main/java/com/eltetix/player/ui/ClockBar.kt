/*
 * Keeps a TextView showing the current 12-hour time and the Arabic date with Arabic-Indic digits.
 * start cancels any earlier run, then schedules a self-rescheduling Runnable on the main looper
 * and repaints whenever the view's width changes. stop removes both. Every paint passes the full
 * string to the onText callback, even when the view shows only the time.
 */
package com.eltetix.player.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * ClockBar — يرسم الوقت والتاريخ (مثلًا «١٠:٤٠ ص · الأحد ١٠ مايو») في شريط الحالة.
 * يُحدّث المحتوى كل دقيقة (محاذاة إلى بداية الدقيقة)، ويحوّل الأرقام إلى أرقام عربية هندية
 * (٠-٩). عند قلة المساحة يُسقط التاريخ ويُبقي الوقت فقط.
 * يستخدم اللغة العربية (المصرية) لأسماء الأيام/الأشهر.
 */
object ClockBar {

    private val ar = Locale("ar", "EG")
    private val dateFmt = SimpleDateFormat("EEEE d MMMM", ar)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The identity of this Runnable marks the active session. Stale posts and listeners compare
     * against it and do nothing after stop or a restart.
     */
    private var run: Runnable? = null
    private var tvRef: TextView? = null
    private var layoutL: View.OnLayoutChangeListener? = null
    private var onPaint: ((String) -> Unit)? = null
    fun onText(cb: (String) -> Unit) { onPaint = cb }

    /** يبدأ التحديث على [tv] (مع إعادة الرسم عند تغيّر عرضه). */
    fun start(tv: TextView) {
        stop()
        tvRef = tv
        val r = object : Runnable {
            override fun run() {
                paint(tv)
                // الانتظار حتى بداية الدقيقة القادمة.
                val ms = (60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000L + 250
                handler.postDelayed(this, ms)
            }
        }
        run = r
        // أعدّ الرسم بعد أول تخطيط (عرض مقاس الشريط).
        handler.post(r)
        tv.post { if (run === r) paint(tv) }
        val listener = View.OnLayoutChangeListener { _, l, _, r2, _, ol, _, or, _ ->
            if (run === r && (r2 - l) != (or - ol)) paint(tv)
        }
        layoutL = listener
        tv.addOnLayoutChangeListener(listener)
    }

    fun stop() {
        run?.let { handler.removeCallbacks(it) }
        run = null
        layoutL?.let { tvRef?.removeOnLayoutChangeListener(it) }
        layoutL = null
        tvRef = null
    }

    private fun paint(tv: TextView) {
        val cal = Calendar.getInstance()
        val hr = cal.get(Calendar.HOUR_OF_DAY)
        val m12 = hr % 12
        // Hour 0 maps to 12 and hour 13 maps to 1. Hour 12 stays 12.
        val hh = digits((if (m12 == 0) 12 else m12).toString())
        val mm = digits(String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)))
        val ampm = if (hr < 12) "ص" else "م"
        val time = "$hh:$mm $ampm"
        val date = try { digits(dateFmt.format(cal.time)) } catch (e: Exception) { "" }

        // نسخة كاملة (وقت · تاريخ) تُعرض إن اتّسعت وإلا الوقت فقط.
        val full = if (date.isBlank()) time else "$time · $date"
        // A width of 0 means the view is not laid out yet, so the full text is shown until a
        // measured width can shorten it.
        tv.text = if (tv.width > 0 && tv.paint.measureText(full) > tv.width) time else full
        onPaint?.invoke(full)
    }

    /** يحوّل الأرقام الغربية 0-9 إلى العربية-الهندية ٠-٩. */
    private fun digits(s: String): String {
        val sb = StringBuilder(s.length)
        for (ch in s) {
            val c = if (ch in '0'..'9') ch + ('\u0660' - '0') else ch
            sb.append(c)
        }
        return sb.toString()
    }
}
