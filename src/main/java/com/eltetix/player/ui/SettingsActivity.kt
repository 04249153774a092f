/*
 * Settings screen. needsRecreate is set when a change requires the screens behind it to be
 * recreated; SectionActivity checks and clears it on resume. Each row is one card of
 * item_setting_card: display mode and skin (both recreate this screen), automatic sync, download
 * concurrency, the image cache diagnostics, and the entries of the speed test, problem report,
 * privacy policy and about screens.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Img
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.data.Sync

class SettingsActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this) }

    /**
     * The theme is set before super.onCreate so it applies when views inflate. Any Throwable from
     * start() goes to SafeStart.show instead of crashing the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(Skins.themeRes(this)); Display.applyOrientation(this); super.onCreate(savedInstanceState); try { start() } catch (t: Throwable) { SafeStart.show(this, t) } }
    override fun onResume() { super.onResume(); Display.applyOrientation(this) }
    private fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

    private lateinit var box: LinearLayout

    private fun start() {
        setContentView(R.layout.activity_settings)
        box = findViewById(R.id.rowsBox)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        card(R.drawable.ic_fullscreen, getString(R.string.display_mode), Display.profileLabel(this)) { Display.picker(this) { changed() } }
        card(R.drawable.ic_tune, "الشكل والألوان", Skins.current(this).name) { Skins.picker(this) { changed() } }
        card(R.drawable.ic_sync, "التحديث التلقائي", syncLabel(Store.syncHours(this))) { syncDialog(it) }
        card(R.drawable.ic_download, "التحميل في نفس الوقت", Downloads.concurrencyLabel(Downloads.concurrency(this))) { concurrencyDialog(it) }
        card(R.drawable.ic_delete, "كاش الصور", "الإحصائيات ومسحها") {
            SettingsSheet.confirm(this, "كاش الصور", Img.stats(), getString(R.string.delete)) { Img.reset(); toast("اتمسح") }
        }
        card(R.drawable.ic_speed, "اختبار السرعة", "بنج وتنزيل ورفع") { startActivity(SpeedTestActivity.intent(this)) }
        card(R.drawable.ic_list, "تقرير المشاكل", "انسخه وابعته لو حاجة مش شغالة") { startActivity(Intent(this, ReportActivity::class.java)) }
        card(R.drawable.ic_shield, "سياسة الخصوصية", "") { startActivity(Intent(this, PrivacyActivity::class.java)) }
        card(R.drawable.ic_info, "عن التطبيق", "") { startActivity(Intent(this, AboutActivity::class.java)) }

        TvFocus.apply(this); Skins.applyActivity(this)
    }

    /** One card: icon, title and a sub line; a click hands the sub line to onClick so it can update it. */
    private fun card(@DrawableRes icon: Int, title: String, sub: String, onClick: (TextView) -> Unit) {
        val v = LayoutInflater.from(this).inflate(R.layout.item_setting_card, box, false)
        v.findViewById<ImageView>(R.id.ivIcon).setImageResource(icon)
        v.findViewById<TextView>(R.id.tvTitle).text = title
        val tvSub = v.findViewById<TextView>(R.id.tvSub)
        if (sub.isBlank()) tvSub.visibility = View.GONE else tvSub.text = sub
        v.setOnClickListener { onClick(tvSub) }
        box.addView(v)
    }

    /** Display mode or skin changed: the screens behind are recreated on resume, this one now. */
    private fun changed() { needsRecreate = true; recreate() }

    /** Sync intervals in hours (0 = off) and their labels, shared by the card and its picker. */
    private val opts = listOf(3, 6, 12, 24, 0)
    private val labels = listOf("كل ٣ ساعات", "كل ٦ ساعات", "كل ١٢ ساعة", "كل ٢٤ ساعة", "إيقاف")
    private fun syncLabel(h: Int) = labels.getOrElse(opts.indexOf(h)) { "" }

    /** Auto-sync interval picker. */
    private fun syncDialog(sub: TextView) {
        val cur = Store.syncHours(this)
        val rows = labels.mapIndexed { i, s ->
            SettingsSheet.Row(R.drawable.ic_sync, s, selected = opts[i] == cur)
        }
        SettingsSheet.show(this, "التحديث التلقائي", "بيحدّث اللايف والأفلام والمسلسلات في الخلفية", rows) { i ->
            Store.setSyncHours(this, opts[i])
            Sync.schedule(this)
            sub.text = labels[i]
            toast(if (opts[i] == 0) "اتوقف التحديث التلقائي" else "التحديث التلقائي ${labels[i]}")
        }
    }

    private fun concurrencyDialog(sub: TextView) {
        val cur = Downloads.concurrency(this)
        val choices = Downloads.CONCURRENCY_CHOICES
        val rows = choices.map { SettingsSheet.Row(R.drawable.ic_download, Downloads.concurrencyLabel(it), selected = it == cur) }
        SettingsSheet.show(this, "التحميل في نفس الوقت", "عدد الملفات اللي بتتحمّل مع بعض", rows) { i ->
            Downloads.setConcurrency(this, choices[i])
            sub.text = Downloads.concurrencyLabel(choices[i])
        }
    }

    companion object {
        var needsRecreate = false

        fun intent(ctx: Context): Intent = Intent(ctx, SettingsActivity::class.java)
    }
}
