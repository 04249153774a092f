/*
 * Keeps a single plain-text diagnostics file in the app's private files directory and builds an
 * on-demand screen report. save and saveText write a time and location header plus a stack trace
 * or free text, replacing the previous report, and mirror it to the app-scoped external directory
 * when that exists. last reads back only the internal copy, and report appends that text after its
 * window, display and grid snapshot. Each entry point catches its own failures instead of throwing
 * to the caller.
 */
package com.eltetix.player.data

import android.content.Context
import android.provider.Settings
import android.view.Surface
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Crash/diagnostics report: save a clear, copy-pasteable
 *  report so we can see exactly what failed without guessing. */
object Diag {
    /**
     * A fixed US locale keeps the digits and pattern stable whatever the device language.
     */
    private fun ts(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /**
     * Builds "name (code)", using "?" for a null name, and returns just "?" if the package lookup
     * throws.
     */
    private fun version(ctx: Context): String = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${p.versionName ?: "?"} (${p.versionCode})"
    } catch (_: Throwable) { "?" }

    /** Persist a full stack-trace report so it still exists after the app dies. */
    fun save(ctx: Context, t: Throwable, where: String = "") {
        // Failures such as an unwritable file are dropped, so the caller's own error handling
        // still continues.
        runCatching {
            val sw = StringWriter()
            t.printStackTrace(PrintWriter(sw))
            val rep = buildString {
                append("time: ").append(ts()).append('\n')
                append("where: ").append(where).append('\n')
                append(sw)
            }
            // Overwrites rather than appends, so only the latest report survives, capped at 8000
            // characters.
            File(ctx.filesDir, "last-error.txt").writeText(rep.take(8000))
            // Also mirror to the app-scoped external dir when it is available.
            ctx.getExternalFilesDir(null)?.let {
                // Only the internal file is read by last or deleted by clear; this copy is left
                // alone.
                File(it, "server-eagle-crash.txt").writeText(rep.take(8000))
            }
        }
    }

    /** Save body-only diagnostics without needing a Throwable. */
    fun saveText(ctx: Context, where: String, body: String) {
        runCatching {
            val rep = buildString {
                append("time: ").append(ts()).append('\n')
                append("where: ").append(where).append('\n')
                // Unlike save, this adds the app version and keeps up to 12,000 characters.
                append("version: ").append(version(ctx)).append('\n')
                append(body)
            }
            File(ctx.filesDir, "last-error.txt").writeText(rep.take(12_000))
            ctx.getExternalFilesDir(null)?.let {
                File(it, "server-eagle-crash.txt").writeText(rep.take(12_000))
            }
        }
    }

    fun last(ctx: Context): String = runCatching {
        val f = File(ctx.filesDir, "last-error.txt")
        // Returns at most 4000 characters, so a longer report loses its tail; a missing or
        // unreadable file gives an empty string.
        if (f.exists()) f.readText().take(4000) else ""
    }.getOrDefault("")

    fun clear(ctx: Context) { runCatching { File(ctx.filesDir, "last-error.txt").delete() } }

    /**
     * Returns [width, height] in pixels from the first source whose two values are both positive,
     * or null if none qualifies.
     */
    private fun windowSizePx(a: android.app.Activity): IntArray? {
        // Measure the Activity window, not the panel: window metrics first,
        // then the decor view, then the display metrics.
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                val b = a.windowManager.currentWindowMetrics.bounds
                if (b.width() > 0 && b.height() > 0) return intArrayOf(b.width(), b.height())
            }
        } catch (_: Throwable) {}
        try {
            val v = a.window?.decorView
            if (v != null && v.width > 0 && v.height > 0) return intArrayOf(v.width, v.height)
        } catch (_: Throwable) {}
        try {
            val d = a.resources.displayMetrics
            if (d.widthPixels > 0 && d.heightPixels > 0) return intArrayOf(d.widthPixels, d.heightPixels)
        } catch (_: Throwable) {}
        return null
    }

    /** Physical display rotation in degrees, or -1 when unknown. */
    @Suppress("DEPRECATION")
    private fun rotationDegrees(a: android.app.Activity): Int = try {
        // From API 30 the rotation comes from the Activity's display, which may be null and then
        // maps to -1 through else.
        when (if (android.os.Build.VERSION.SDK_INT >= 30) a.display?.rotation else a.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> -1
        }
    } catch (_: Throwable) { -1 }

    /**
     * Reports the accelerometer-rotation setting, normally 1 or 0, and -1 when it is unset or
     * unreadable.
     */
    private fun autoRotate(a: android.app.Activity): Int = runCatching {
        Settings.System.getInt(a.contentResolver, Settings.System.ACCELEROMETER_ROTATION, -1)
    }.getOrDefault(-1)

    /** Live screen/layout snapshot — everything needed to tune the arrangement. */
    fun report(a: android.app.Activity): String = buildString {
        // If any step throws, the lines already appended stay and the error text is added after
        // them.
        runCatching {
            val cfg = a.resources.configuration
            val dm = a.resources.displayMetrics
            // Guards the dp division against a zero density.
            val density = if (dm.density > 0f) dm.density else 1f
            append("SERVER EAGLE PLAYER — تقرير المشكلة\n")
            append("version: ").append(version(a)).append('\n')
            append("mode: ").append(Display.profileId(a)).append(" · ").append(Display.profileLabel(a)).append('\n')
            append("style_tv: ").append(Display.isTv(a)).append('\n')
            val win = windowSizePx(a)
            val ww = win?.get(0) ?: 0
            val wh = win?.get(1) ?: 0
            if (win != null) append("window_px: ").append(ww).append('x').append(wh).append('\n')
            else append("window_px: غير متاح\n")
            // A square window counts as wide and an unknown size as not wide, so 1920x1080 gives
            // true and a missing size gives false.
            val actualWide = ww > 0 && wh > 0 && ww >= wh
            append("window_wide: ").append(actualWide).append('\n')
            // True when the measured shape agrees with Display.isTv, so a missing window size
            // matches only when isTv is false.
            append("window_matches_mode: ").append(actualWide == Display.isTv(a)).append('\n')
            val phys = Display.displaySize(a)
            if (phys != null) {
                append("display_px: ").append(phys[0]).append('x').append(phys[1]).append('\n')
                append("display_wide: ").append(phys[0] >= phys[1]).append('\n')
            } else append("display_px: غير متاح\n")
            append("display_rotation: ").append(rotationDegrees(a)).append('\n')
            append("auto_rotate: ").append(autoRotate(a)).append('\n')
            append("screen: ").append(a.javaClass.name).append('\n')
            append("screen_px: ").append(dm.widthPixels).append('x').append(dm.heightPixels).append('\n')
            // For example, 1920 px at density 2.0 reports 960 dp.
            append("screen_dp: ").append(Math.round(dm.widthPixels / density)).append('x')
                .append(Math.round(dm.heightPixels / density)).append('\n')
            append("smallest_width_dp: ").append(Display.smallestWidthDp(a)).append('\n')
            append("orientation: ")
                .append(if (cfg.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                    "landscape" else "portrait").append('\n')
            append("requested: ").append(a.requestedOrientation)
                .append('\n')
            append("cols: ").append(Display.safeCols(Display.gridCols(a))).append('\n')
            append("density: ").append(dm.density).append('\n')
            append("device: ").append(android.os.Build.MANUFACTURER).append(' ')
                .append(android.os.Build.MODEL).append(" · android ")
                .append(android.os.Build.VERSION.SDK_INT).append('\n')
            append("time: ").append(ts()).append("\n\n")
            // The saved error comes last, after a blank line, so the screen snapshot stays at the
            // top.
            val err = last(a)
            if (err.isBlank()) append("last_error: مفيش أخطاء مسجلة\n")
            else append("last_error:\n").append(err)
        }.onFailure { append("\n(report failed: ").append(it).append(")\n") }
    }
}
