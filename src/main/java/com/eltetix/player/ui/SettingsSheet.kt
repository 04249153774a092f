/*
 * Builds two themed dialogs: a picker and a yes/no confirmation. The picker inflates one row view
 * per Row into a list box and highlights selected or dangerous entries. It sizes its scroll area
 * from the measured list height and reports the tapped index. Both dialogs dismiss themselves
 * before running the caller's callback, and both set the window size only after show().
 */
package com.eltetix.player.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.eltetix.player.R
import com.eltetix.player.data.Glass
import com.eltetix.player.data.Skins
import kotlin.math.min

/**
 * نافذة إعدادات بصريّة (أيقونة + نص + زائدة، مع إبراز الاختيار الحالي)
 * ونافذة تأكيد بسيطة.
 */
object SettingsSheet {

    /**
     * Describes one picker entry. When both danger and selected are true, show() applies the
     * danger styling afterwards, so it overrides the accent colors and hides the trailing check.
     */
    data class Row(
        @DrawableRes val icon: Int,
        val label: String,
        val danger: Boolean = false,
        /** إبراز الصفّ عند كونه هو الاختيار (خلفيّة + لون مُميّز + علامة صح). */
        val selected: Boolean = false
    )

    /**
     * onPick receives the position of the tapped row within rows, so callers map the index back to
     * their own list. An empty rows list still shows a dialog with only the close button.
     */
    fun show(a: Activity, title: String, sub: String, rows: List<Row>, onPick: (Int) -> Unit) {
        val dialog = Dialog(a, Skins.dialogThemeRes(a))
        val v = LayoutInflater.from(a).inflate(R.layout.sheet_settings, null)
        v.findViewById<TextView>(R.id.tvTitle).text = title
        v.findViewById<TextView>(R.id.tvSub).apply {
            if (sub.isBlank()) visibility = View.GONE else text = sub
        }
        val box = v.findViewById<LinearLayout>(R.id.rowsBox)
        rows.forEachIndexed { i, _ ->
            val rv = LayoutInflater.from(a).inflate(R.layout.item_sheet_row, box, false)
            val icon = rv.findViewById<ImageView>(R.id.iv)
            icon.setImageResource(rows[i].icon)
            val txt = rv.findViewById<TextView>(R.id.tv)
            txt.text = rows[i].label
            // إبراز الاختيار الحالي بصريّاً (خلفيّة + لون + علامة صح)
            if (rows[i].selected) {
                rv.setBackgroundResource(R.drawable.bg_chip_selected)
                icon.setColorFilter(ACCENT)
                txt.setTextColor(ACCENT)
                rv.findViewById<ImageView>(R.id.chev).apply {
                    setImageResource(R.drawable.ic_check); setColorFilter(ACCENT)
                }
            }
            if (rows[i].danger) {
                txt.setTextColor(a.getColor(R.color.red))
                icon.setColorFilter(a.getColor(R.color.red))
                rv.findViewById<ImageView>(R.id.chev).visibility = View.INVISIBLE
            }
            // The dialog is dismissed first, so onPick runs only after the sheet has been asked to
            // close.
            rv.setOnClickListener { dialog.dismiss(); onPick(i) }
            box.addView(rv)
        }
        // قياس الارتفاع الطبيعيّ لمحتوى القائمة قبل عرض النافذة.
        val dm = a.resources.displayMetrics
        /**
         * Window width is 94% of the screen, capped at 460dp. For example, a 1080px-wide screen at
         * density 2 gives min(1015, 920) = 920px, and innerW subtracts 16dp (32px) to leave 888px.
         */
        val winW = min((dm.widthPixels * 0.94f).toInt(), dp(a, 460))
        val innerW = winW - dp(a, 16)
        /**
         * Measuring with an exact width and an unspecified height makes measuredHeight the full
         * height of every row stacked, before any scroll limit applies.
         */
        box.measure(
            View.MeasureSpec.makeMeasureSpec(innerW, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        val naturalH = box.measuredHeight

        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        v.findViewById<TextView>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
        Glass.blur(dialog)   // تمويه الخلفيّة
        dialog.window?.setLayout(winW, ViewGroup.LayoutParams.WRAP_CONTENT)

        // ارتفاع منطقة التمرير: الارتفاع الطبيعيّ، محدوداً بنسبة من الشاشة وبحدّ أدنى.
        val maxBody = (dm.heightPixels * 0.90f).toInt() - dp(a, 190)
        val scroll = v.findViewById<ScrollView>(R.id.scroll)
        scroll.layoutParams = scroll.layoutParams.apply {
            // Continuing the example with a 1920px-tall screen: maxBody = 1728 - 380 = 1348px and
            // the floor is 220px. A 600px list therefore keeps 600px, while a 2000px list scrolls
            // inside 1348px.
            height = min(naturalH, maxOf(maxBody, dp(a, 110)))
        }

        TvFocus.dialog(dialog)
        /**
         * Focus order is the rows in display order, followed by the close button last.
         */
        val focusables = ArrayList<View>()
        for (i in 0 until box.childCount) focusables.add(box.getChildAt(i))
        focusables.add(v.findViewById(R.id.btnClose))
        TvFocus.chain(dialog, focusables)
    }

    /** رسالة تأكيد بزرّي موافقة وإلغاء. */
    fun confirm(a: Activity, title: String, msg: String, yesLabel: String, onYes: () -> Unit) {
        val dialog = Dialog(a, Skins.dialogThemeRes(a))
        val v = LayoutInflater.from(a).inflate(R.layout.sheet_confirm, null)
        v.findViewById<TextView>(R.id.tvTitle).text = title
        v.findViewById<TextView>(R.id.tvMsg).text = msg
        v.findViewById<TextView>(R.id.btnYes).text = yesLabel
        v.findViewById<TextView>(R.id.btnNo).setOnClickListener { dialog.dismiss() }
        v.findViewById<TextView>(R.id.btnYes).setOnClickListener { dialog.dismiss(); onYes() }
        dialog.setContentView(v)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        val dm = a.resources.displayMetrics
        // The confirmation width is 90% of the screen width, capped at 380dp, while the height
        // wraps the content.
        dialog.window?.setLayout(minOf((dm.widthPixels * 0.90f).toInt(), dp(a, 380)),
            ViewGroup.LayoutParams.WRAP_CONTENT)
        TvFocus.dialog(dialog)
    }

    /**
     * Converts dp to pixels, truncating any fraction toward zero.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
    private const val ACCENT = 0xFF06232A.toInt()
}
