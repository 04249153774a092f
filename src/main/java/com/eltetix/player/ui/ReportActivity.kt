/*
 * Shows the diagnostic report from Diag as one block of text, with buttons to copy it, share it or
 * clear it. The copy and share actions read the text currently on screen, so they always send
 * exactly what the user sees, including the emptied report after a clear. Any failure while
 * building the screen is recorded through Diag and handed to SafeStart. SafeStart then replaces
 * the content with an error screen, so the activity stays open instead of crashing.
 */
package com.eltetix.player.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.data.Diag
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ActivityReportBinding

/**
 * شاشة تقرير المشاكل — بتعرض تقرير Diag كنص واحد مع زرار نسخ ومشاركة ومسح.
 */
class ReportActivity : AppCompatActivity() {
    private lateinit var b: ActivityReportBinding

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase))
        Display.applyOrientation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate, because that is when the activity's views
        // start to be created. A later call would not style the inflated layout.
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        try {
            b = ActivityReportBinding.inflate(layoutInflater)
            setContentView(b.root)
            TvFocus.apply(this); Skins.applyActivity(this)

            b.btnBack.setOnClickListener { finish() }
            // The report is built right away, so the screen is never blank while the deferred
            // refresh below waits to run.
            b.tvBody.text = Diag.report(this)
            // حدّث النص تاني بعد أول رسم للشاشة
            b.tvBody.post { b.tvBody.text = Diag.report(this) }

            b.btnCopy.setOnClickListener { copy() }
            b.btnShare.setOnClickListener { share() }
            // After clearing, the report is rebuilt rather than blanked, so the screen shows
            // whatever Diag now produces for an empty record.
            b.btnClear.setOnClickListener {
                Diag.clear(this)
                b.tvBody.text = Diag.report(this)
                Toast.makeText(this, "اتمسح", Toast.LENGTH_SHORT).show()
            }
        } catch (t: Throwable) {
            // Setup failures are tagged "report" so they can be told apart in the diagnostics.
            // SafeStart.show then takes over the activity's content.
            Diag.save(this, t, "report")
            SafeStart.show(this, t)
        }
    }

    private fun copy() {
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip holds a plain-text copy of the displayed body under a fixed label. Any
            // exception drops into the catch, which asks the user to select the text by hand
            // instead.
            cm.setPrimaryClip(ClipData.newPlainText(
                "server-eagle-report", b.tvBody.text))
            Toast.makeText(this, "اتنسخ — ابعته لسامي", Toast.LENGTH_SHORT).show()
        } catch (e: Throwable) {
            // النسخ فشل — نطلب من المستخدم يحدد النص بإيده
            Toast.makeText(this, "مش قادر أنسخ، حدد النص بإيدك", Toast.LENGTH_LONG).show()
        }
    }

    private fun share() {
        try {
            // A text/plain ACTION_SEND wrapped in a chooser lets the user choose the receiving
            // app. If no chooser can be started, the catch falls back to a toast.
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Eagle Player — تقرير المشكلة")
                putExtra(Intent.EXTRA_TEXT, b.tvBody.text)
            }
            startActivity(Intent.createChooser(i, "مشاركة التقرير"))
        } catch (e: Throwable) {
            Toast.makeText(this, "المشاركة مش متاحة — استخدم كوبي", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        Display.applyOrientation(this)
    }
}
