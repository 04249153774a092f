/*
 * Gives any activity a last-resort error screen when its own setup throws. The crash is recorded
 * twice: through Diag.save and as a plain text file holding the time, the version, the grid
 * columns and the stack trace. The screen is built in code, with no layout resources, so it avoids
 * depending on the inflation that may have failed. show tries that full screen first. If the full
 * screen fails, it falls back to a single TextView, and after that it gives up silently.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.method.ScrollingMovementMethod
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.eltetix.player.data.Diag
import com.eltetix.player.data.Display
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * شاشة بديلة لما شاشة تكراش وهي بتفتح — بتكتب الخطأ + رقم الإصدار في ملف
 * وبتعرضه للمستخدم بدل ما التطبيق يقفل.
 */
object SafeStart {

    /**
     * Returns the version name and code, for example "1.2 (12)". A null name becomes "?", and any
     * lookup failure gives just "?".
     */
    fun version(a: Activity): String = try {
        val pi = a.packageManager.getPackageInfo(a.packageName, 0)
        "${pi.versionName ?: "?"} (${pi.versionCode})"
    } catch (_: Throwable) { "?" }

    /** يكتب تفاصيل الكراش في ملف داخل التطبيق — يرجع الملف لو نجح، و null لو ماقدرش. */
    fun log(a: Activity, t: Throwable): File? {
        // Diag is attempted first and its failure is ignored, so the file below is still written.
        try { Diag.save(a, t, "safe-start") } catch (_: Throwable) {}
        return try {
            // External app storage is preferred. When it is unavailable, getExternalFilesDir
            // returns null and internal storage is used instead.
            val dir = a.getExternalFilesDir(null) ?: a.filesDir
            val f = File(dir, "server-eagle-crash.txt")
            // writeText replaces the file, so it only ever holds the latest crash.
            f.writeText(buildString {
                appendLine("time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                appendLine("version: ${version(a)}")
                // Reading the column count can itself throw, so it falls back to "?" rather than
                // aborting the whole log.
                appendLine("cols: ${try { Display.gridCols(a) } catch (_: Throwable) { "?" }}")
                appendLine("where: startup")
                appendLine("error: $t")
                appendLine()
                append(t.stackTraceToString())
            })
            f
        } catch (_: Throwable) { null }
    }

    /** يعرض شاشة الخطأ جوا نفس الـ Activity. */
    fun show(a: Activity, t: Throwable) {
        try {
            screen(a, t)
        } catch (_: Throwable) {
            // لو الشاشة نفسها فشلت نعرض رسالة نصية بسيطة
            try {
                a.setContentView(TextView(a).apply {
                    text = "حصل خطأ والتطبيق مش قادر يفتح الشاشة دي\n${version(a)}\n$t"
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.parseColor("#0A0B1C"))
                })
            } catch (_: Throwable) {}
        }
    }

    private fun screen(a: Activity, t: Throwable) {
        // Logging happens before any view is built, so the crash is recorded even if building this
        // screen fails and show falls back to plain text. log catches its own errors, so it cannot
        // stop the screen.
        log(a, t)
        // 18dp is converted to pixels. At density 2.0 this gives 36px, and the subtitle below uses
        // half of that, 18px, above and below.
        val pad = (18 * a.resources.displayMetrics.density).toInt()
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0A0B1C"))
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(a).apply {
            text = "حصل خطأ والتطبيق مش قادر يفتح الشاشة دي"
            setTextColor(Color.parseColor("#29D3F5")); textSize = 18f
        })
        root.addView(TextView(a).apply {
            text = "الإصدار ${version(a)} · ابعت النص اللي تحت. الملف محفوظ باسم " +
                    "server-eagle-crash.txt في مجلد التطبيق."
            setTextColor(Color.parseColor("#C6B8F2")); textSize = 12f
            val vp = pad / 2
            setPadding(0, vp, 0, vp)
        })
        root.addView(TextView(a).apply {
            text = "$t\n\n${t.stackTraceToString()}"
            setTextColor(Color.WHITE); textSize = 10f
            movementMethod = ScrollingMovementMethod()
            // Selectable text lets the user copy the stack trace straight from the screen.
            setTextIsSelectable(true)
        })
        root.addView(button(a, "إعادة المحاولة") { try { a.recreate() } catch (_: Throwable) {} })
        // The display profile is set to "phone" before recreating. Each step is wrapped on its
        // own, so a failed reset still retries.
        root.addView(button(a, "إعادة ضبط الإعدادات") {
            try { Display.setProfile(a, "phone") } catch (_: Throwable) {}
            try { a.recreate() } catch (_: Throwable) {}
        })
        // The ScrollView lets long stack traces and the buttons stay reachable on small screens.
        a.setContentView(ScrollView(a).apply { addView(root) })
    }

    private fun button(a: Activity, label: String, onClick: () -> Unit): TextView {
        // 12dp in pixels is used as the corner radius, the side padding and the top margin, and
        // half of it as the vertical padding.
        val padV = (12 * a.resources.displayMetrics.density).toInt()
        return TextView(a).apply {
            text = label
            setTextColor(Color.parseColor("#06232A")); textSize = 14f
            gravity = android.view.Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = padV.toFloat()
                setColor(Color.parseColor("#29D3F5"))
            }
            setPadding(padV, padV / 2, padV, padV / 2)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = padV }
            // Making the view focusable lets it be reached and pressed without touch, for example
            // with a remote or keyboard.
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
        }
    }
}
