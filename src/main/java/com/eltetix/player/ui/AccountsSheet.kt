/*
 * Shows a dialog that lists every saved account, marks the active one and lets the user switch,
 * rename, delete or add accounts. show builds the dialog, caps its width and fills the rows
 * through setupRowsBox before wiring remote-control focus, so wireRemote always sees the finished
 * rows. Each row action dismisses the sheet first. Rename and non-current deletion reopen it with
 * show, so the list is rebuilt from Accounts.sorted instead of being edited in place. Deleting the
 * active account either switches to the first remaining one or, when none remain, resets Repo and
 * sends the user to LoginActivity.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.eltetix.player.R
import com.eltetix.player.data.Account
import com.eltetix.player.data.Display
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store

/**
 * نافذة تبديل الاشتراكات (تبديل سريع، تعديل، حذف بتأكيد، إضافة).
 */
object AccountsSheet {

    fun show(a: Activity, onSwitched: () -> Unit) {
        val dlg = Dialog(a, Skins.dialogThemeRes(a))
        val v = LayoutInflater.from(a).inflate(R.layout.sheet_accounts, null)
        val box = v.findViewById<LinearLayout>(R.id.rowsBox)
        val scroll = v.findViewById<ScrollView>(R.id.scroll)
        val title = v.findViewById<TextView>(R.id.tvTitle)
        v.findViewById<TextView>(R.id.tvSub).text = "دوس على أي اشتراك تبدّل عليه"

        val dm = a.resources.displayMetrics
        // Width is 94% of the screen, capped at 460dp. A 1080px phone at density 3 gives min(1015,
        // 1380) = 1015px, and a 1920px screen at density 2 gives min(1804, 920) = 920px. The same
        // value sizes both the window and the row measurement.
        val popupW = minOf((dm.widthPixels * 0.94f).toInt(), dp(a, 460))

        // This local wrapper runs once. The list is refreshed later by calling show again, not by
        // re-rendering.
        fun render() {
            setupRowsBox(box, a, title, popupW, dm, scroll, dlg, onSwitched)
        }
        render()

        // Closes the sheet, then opens LoginActivity to add an account. The list is not refreshed
        // here.
        v.findViewById<TextView>(R.id.btnAdd).setOnClickListener {
            dlg.dismiss()
            a.startActivity(Intent(a, LoginActivity::class.java))
        }

        dlg.setContentView(v)
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dlg.show()
        // The width is set on the window after show(). The height wraps content and is bounded by
        // the scroll view height chosen in setupRowsBox.
        dlg.window?.setLayout(popupW, ViewGroup.LayoutParams.WRAP_CONTENT)

        // [TV] سلوك الريموت: اجعل الأسهم تعبر بين الأسطر بالترتيب الصحيح
        //      لا أن تهرب من القائمة لطرف الشاشة.
        TvFocus.dialog(dlg)
        // Runs after render() because it walks the rows already added to box.
        wireRemote(a, dlg, box, v.findViewById<View>(R.id.btnAdd))
    }

    /** المفتاح المُفعَّل حالياً (لتمييز الاشتراك الحالي). */
    private fun currentKey(activity: Activity): String? =
        Repo.account?.let { Store.key(it) } ?: Store.lastAccount(activity)?.let { Store.key(it) }

    /**
     * Rebuilds box from scratch. It clears the box, adds one inflated row per account from
     * Accounts.sorted with a divider between neighbours, or a placeholder text when there are
     * none, updates the title count, then measures the content to size the scroll view.
     */
    private fun setupRowsBox(
        box: LinearLayout, activity: Activity, title: TextView,
        popupW: Int, dm: DisplayMetrics, scroll: ScrollView,
        dlg: Dialog, onSwitched: () -> Unit
    ) {
        box.removeAllViews()
        val list = Accounts.sorted(activity)
        val cur = currentKey(activity)
        title.text = "اشتراكاتك (${list.size})"

        for ((i, a) in list.withIndex()) {
            val row = LayoutInflater.from(activity)
                .inflate(R.layout.item_account_row, box, false)
            // Rows are matched to the active account by Store.key. When currentKey returns null,
            // no row is marked.
            val isCur = Store.key(a) == cur
            row.findViewById<TextView>(R.id.tvName).text = a.label.ifBlank { a.displayName() }
            row.findViewById<TextView>(R.id.tvSub).text = sub(a)
            row.findViewById<ImageView>(R.id.ivCheck).visibility =
                if (isCur) View.VISIBLE else View.GONE
            row.findViewById<TextView>(R.id.tvName).setTextColor(
                activity.getColor(if (isCur) R.color.cyan else R.color.text)
            )

            // ── تبديل سريع للاشتراك المختار ───────────────────────────
            row.setOnClickListener {
                // isCur is captured per row at render time, so tapping the already-active account
                // only closes the sheet without switching.
                if (isCur) { dlg.dismiss(); return@setOnClickListener }
                dlg.dismiss()
                Accounts.switchTo(activity, a, onSwitched)
            }
            // ── تعديل ─────────────────────────────────────────────────
            row.findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
                dlg.dismiss()
                // After renaming, onSwitched lets the caller refresh and show reopens the sheet
                // with the new label.
                Accounts.rename(activity, a) { onSwitched(); show(activity, onSwitched) }
            }
            // ── حذف بتأكيد ────────────────────────────────────────────
            row.findViewById<ImageView>(R.id.ivDel).setOnClickListener {
                // The sheet stays open while the confirmation is showing. dlg.dismiss is passed as
                // onClosed and runs only once deletion is confirmed.
                confirmDelete(activity, a, isCur, onSwitched) { dlg.dismiss() }
            }
            box.addView(row)
            // Dividers go only between rows, so three accounts get two lines, each 1dp tall and
            // inset 56dp from the start edge.
            if (i < list.size - 1) {
                val line = View(activity)
                line.setBackgroundColor(0x2EC6B8F2)
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1))
                lp.marginStart = dp(activity, 56)
                box.addView(line, lp)
            }
        }
        // With an empty list the loop adds nothing and a single placeholder text is shown.
        // wireRemote later skips it because it has no edit or delete icon.
        if (list.isEmpty()) {
            box.addView(TextView(activity).apply {
                text = "مفيش اشتراكات محفوظة"
                setTextColor(activity.getColor(R.color.text_dim))
                textSize = 13f
                setPadding(dp(activity, 12), dp(activity, 16), dp(activity, 12), dp(activity, 16))
            })
        }
        // ارتفاع ديناميكي: طول القائمة الطبيعي بحد أقصى من ارتفاع الشاشة
        box.measure(
            View.MeasureSpec.makeMeasureSpec(popupW - dp(activity, 16), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.UNSPECIFIED
        )
        // The natural height comes from measuring at the popup width minus 16dp with no height
        // limit.
        val nat = box.measuredHeight
        // The cap is 90% of the screen height minus 210dp, never below 110dp, and a shorter list
        // keeps its natural height. At 2340px and density 3 the cap is 2106 - 630 = 1476px. On an
        // 800px screen at density 2, 720 - 420 = 300px beats the 220px floor.
        val maxH = (dm.heightPixels * 0.90f).toInt() - dp(activity, 210)
        scroll.layoutParams = scroll.layoutParams.apply {
            height = minOf(nat, maxOf(maxH, dp(activity, 110)))
        }
    }

    /** [TV] ربط أسهم ريموت TV عبر أسطر القائمة (لو Display.isReceiver أو isForced فقط). */
    private fun wireRemote(
        activity: Activity, dlg: Dialog, box: LinearLayout, addBtn: View
    ) {
        // Does nothing unless the display is a receiver or forced into that mode. runCatching
        // discards any failure during wiring.
        if (!Display.isReceiver(activity) && !Display.isForced(activity)) return
        runCatching {
            val rows = ArrayList<View>()
            for (k in 0 until box.childCount) {
                val row = box.getChildAt(k)
                // Children without both icons, such as dividers and the empty-state text, are
                // skipped, so only account rows join the focus chain.
                val edit = row.findViewById<ImageView>(R.id.ivEdit) ?: continue
                val del = row.findViewById<ImageView>(R.id.ivDel) ?: continue
                // Generated ids are assigned where missing because the nextFocus properties refer
                // to views by id.
                if (row.id == View.NO_ID) row.id = View.generateViewId()
                if (edit.id == View.NO_ID) edit.id = View.generateViewId()
                if (del.id == View.NO_ID) del.id = View.generateViewId()
                // داخل نفس الصف: يمين/يسار تنتقل بين التبديل السريع والتعديل والحذف (بالترتيب المنطقي).
                row.nextFocusLeftId = edit.id
                edit.nextFocusRightId = row.id
                edit.nextFocusLeftId = del.id
                del.nextFocusRightId = edit.id
                rows.add(row)
            }
            if (rows.isEmpty()) return
            // الأسهم العمودية بين الأسطر + الزر السفلي (إضافة اشتراك).
            val column = rows + listOf(addBtn)
            // Handles only key-down of DPAD up and down. Any other key, a focus outside the
            // column, or a move past either end returns false so default handling applies. It is
            // the dialog's own key listener, which sees each key before the focused row does.
            dlg.setOnKeyListener { _, keyCode, event ->
                if (event.action != android.view.KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                if (keyCode != android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    keyCode != android.view.KeyEvent.KEYCODE_DPAD_UP) return@setOnKeyListener false
                val cur = dlg.currentFocus ?: return@setOnKeyListener false
                // Focus may sit on a row's edit or delete icon, so a focused view counts as its
                // row when it lies inside it.
                val idx = column.indexOfFirst { it === cur || inside(cur, it) }
                if (idx < 0) return@setOnKeyListener false
                val target = if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) idx + 1 else idx - 1
                if (target !in column.indices) return@setOnKeyListener false
                // Returns whether the neighbouring row or the add button actually took focus,
                // which decides whether the key is consumed.
                column[target].requestFocus()
            }
        }
    }

    /** هل العنصر `v` موجود داخل `row` أو هو نفسه؟ */
    private fun inside(v: View, row: View): Boolean {
        // Walks up the parent chain from v. It returns false once it reaches a parent that is not
        // a View, such as the window root.
        var p: View? = v
        while (p != null) { if (p === row) return true; p = p.parent as? View }
        return false
    }

    /** رسالة تأكيد قبل المسح. */
    private fun confirmDelete(
        activity: Activity, acc: Account,
        isCur: Boolean, onSwitched: () -> Unit, onClosed: () -> Unit
    ) {
        // Uses the label when it is not blank, else displayName, matching the row's title.
        val nm = acc.label.ifBlank { acc.displayName() }
        SettingsSheet.confirm(
            activity, "مسح الاشتراك", "متأكد إنك عايز تمسح «$nm»؟", "امسح"
        ) {
            // Removal happens before the remaining list is read, so rest excludes the deleted
            // account.
            Store.removeAccount(activity, acc)
            onClosed()
            if (isCur) {
                val rest = Accounts.sorted(activity)
                // When no accounts are left, this clears Repo, opens LoginActivity and finishes
                // this activity.
                if (rest.isEmpty()) {
                    Repo.reset()
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                    activity.finish()
                } else {
                    // Otherwise it switches to the first account in Accounts.sorted order.
                    Accounts.switchTo(activity, rest[0], onSwitched)
                }
            } else {
                // رجّع للقائمة بعد المسح
                show(activity, onSwitched)
            }
        }
    }

    private fun sub(acc: Account): String = when (acc.mode) {
        "M3U" -> "قائمة m3u · " + acc.m3uUrl.replace(Regex("^https?://"), "").take(38)
        else -> {
            val host = acc.server.replace(Regex("^https?://"), "").trimEnd('/')
            if (acc.username.isBlank()) host else "$host · ${acc.username}"
        }
    }

    /**
     * Converts dp to pixels by truncation, so 1dp at density 2.625 gives 2px.
     */
    private fun dp(activity: Activity, v: Int): Int =
        (v * activity.resources.displayMetrics.density).toInt()

}
