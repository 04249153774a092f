/*
 * Runs a playback screen around one ExoPlayer and the current Media item, walking a list of source
 * URLs by index and starting over from the first on retry. Seeks from buttons and the resume
 * prompt all go through safeSeek, which records a target and posts a delayed doSeek on the
 * main-thread handler; seekTarget and lastSeekAt are shared by seekBy, safeSeek, doSeek and
 * updateProgressUi. The resume prompt is guarded by a per-item flag, and progress saving, the
 * download button and favourites all key off the same Media. The aspect mode is kept in the
 * "player_prefs" preferences, and TV-style displays get different seek feedback and no download
 * button.
 */
package com.eltetix.player.ui

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivityPlayerBinding

/**
 * Player screen backed by ExoPlayer.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * View binding; updateDlPct checks that it is initialized before touching it, since it can run
     * early.
     */
    private lateinit var b: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    /**
     * Candidate source URLs; idx points at the one in use, and startDownload takes the first
     * non-blank entry.
     */
    private var urls: List<String> = emptyList()
    private var idx = 0
    private var media: Media? = null

    private val handler = Handler(Looper.getMainLooper())

    // seek coalescing
    private var seekTarget: Long = -1L
    /**
     * Uptime of the last real seekTo: safeSeek waits until 250ms after it, and updateProgressUi
     * skips refreshes for 400ms after it.
     */
    private var lastSeekAt: Long = 0L

    // retry, resume
    private var retryCount = 0
    private var firstFailAt = 0L
    /**
     * Set on the first applyResume call, so the prompt can appear at most once while it stays
     * true.
     */
    private var resumed = false

    /**
     * While true, updateProgressUi leaves the position views and seek bar alone.
     */
    private var scrubbing = false

    /**
     * Holds 0, 1 or 2; cycleAspect steps it and persists it.
     */
    private var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    /**
     * The single pending doSeek; each safeSeek cancels and replaces it, so only the newest target
     * runs.
     */
    private var seekTask: Runnable? = null

    /**
     * Posted 1500ms after each box seek; seekBy removes it first, so repeated presses keep the
     * bubble up.
     */
    private val hideBubble = Runnable { b.bubble.visibility = View.GONE }

    // إعادة كاملة من أول المصادر.
    private fun retry() {
        // Resets the source index and failure bookkeeping before restarting.
        idx = 0
        retryCount = 0
        firstFailAt = 0L
        b.llError.visibility = View.GONE
        startPlayback()
    }

    // ───── resume ─────
    // Runs once per item. If a saved position exists (more than 15s in and
    // more than 10s before the end), the player pauses and the viewer picks
    // whether to continue or start over; live never resumes.
    private fun applyResume() {
        val p = player ?: return; val m = media ?: return
        // The flag is set before the live check, so a live item also counts as handled.
        if (resumed) return; resumed = true
        if (m.kind == "live") return
        val pos = Store.progressOf(this, m)
        // Example: with a 600,000ms duration, a saved 12,000 is too early and 595,000 is within
        // 10s of the end (≥ 590,000), so neither prompts.
        if (pos <= 15_000L || pos >= p.duration - 10_000) return
        try {
            p.pause()
            // If pausing or building the dialog throws, playback jumps straight to the saved
            // position.
            showResumeDialog(p, pos)
        } catch (_: Throwable) { p.seekTo(pos) }
    }

    /**
     * The dialog is built in code and cannot be cancelled, so the viewer must pick one of the two
     * buttons; either one seeks through safeSeek and resumes play.
     */
    private fun showResumeDialog(p: ExoPlayer, pos: Long) {
        val s = Skins.current(this)
        val dlg = Dialog(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF170A45.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        root.addView(TextView(this).apply {
            text = "استكمال المشاهدة"; setTextColor(s.accent); textSize = 16f
            setTypeface(null, Typeface.BOLD)
        })
        root.addView(TextView(this).apply {
            text = "فيه مشاهدة محفوظة عند ${formatTime(pos)}."
            setTextColor(s.text); textSize = 13f
            setPadding(0, dp(8), 0, dp(14))
        })
        // The primary pill gets the selected chip background and accent text; a click dismisses
        // the dialog before running its action.
        fun pill(label: String, primary: Boolean, go: () -> Unit) {
            root.addView(TextView(this).apply {
                text = label; textSize = 14f; gravity = Gravity.CENTER
                setTextColor(if (primary) s.accentText else s.text)
                setBackgroundResource(if (primary) R.drawable.bg_chip_selected else R.drawable.bg_chip)
                setPadding(dp(16), dp(13), dp(16), dp(13))
                isClickable = true; isFocusable = true
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }
                setOnClickListener { dlg.dismiss(); go() }
            })
        }
        fun play() { try { p.play() } catch (_: Throwable) {} }
        pill("كمّل من مكان ما وقفت", true) { safeSeek(pos); play() }
        pill("ابدأ من الأول", false) { safeSeek(0L); play() }
        dlg.setContentView(root)
        dlg.setCancelable(false)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val dm = resources.displayMetrics
        // The width is 90% of the screen, e.g. 972px on a 1080px-wide display.
        dlg.window?.setLayout((dm.widthPixels * 0.90f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        dlg.show()
        com.eltetix.player.ui.TvFocus.dialog(dlg)
    }

    /**
     * Live items and a zero position are never stored; the duration is stored with the position.
     */
    private fun saveProgress() {
        val p = player ?: return; val m = media ?: return
        if (m.kind == "live") return
        val pos = p.currentPosition
        if (pos <= 0L) return
        Store.saveProgress(this, m, pos, p.duration)
    }

    private fun updateProgressUi() {
        val p = player ?: return
        if (scrubbing) return                                            // hands off while the user scrubs
        if (android.os.SystemClock.uptimeMillis() - lastSeekAt < 400L) return   // settle after a seek
        val dur = p.duration; val pos = p.currentPosition
        b.tvPos.text = formatTime(pos)
        b.tvDur.text = if (dur > 0) formatTime(dur) else "مباشر"
        // The bar uses a 0–1000 scale: 90,000ms of 600,000ms gives 150.
        if (dur > 0) b.seek.progress = ((pos * 1000L) / dur).toInt()
        val live = (media?.kind == "live")
        // Live or unknown duration disables scrubbing, and live also hides play/pause and the skip
        // buttons.
        b.seek.isEnabled = dur > 0 && !live
        b.btnPlayPause.visibility = if (live) View.GONE else View.VISIBLE
        b.btnFwd10.visibility = if (live) View.GONE else View.VISIBLE
        b.btnFwd30.visibility = if (live) View.GONE else View.VISIBLE
        b.btnBack10.visibility = if (live) View.GONE else View.VISIBLE
        b.btnBack30.visibility = if (live) View.GONE else View.VISIBLE
    }

    private fun seekBy(deltaMs: Long) {
        val p = player ?: return
        val dur = try { p.duration } catch (_: Throwable) { return }
        if (dur <= 0) return
        // While a target is recorded it is the base, so quick presses add up: two +10s presses
        // from 60,000 before the seek lands give 80,000.
        val base = if (seekTarget >= 0) seekTarget else p.currentPosition
        // Clamped to the item, so +30s at 590,000 of 600,000 lands on 600,000.
        val target = (base + deltaMs).coerceIn(0L, dur)
        safeSeek(target)
        // phones show the progress bar; boxes show the position readout and bubble
        val onBox = Display.isReceiver(this) || Display.isForced(this)
        if (!onBox) {
            b.pb.visibility = View.VISIBLE
        } else {
            b.pb.visibility = View.GONE
            b.tvPos.text = formatTime(target)
            // The bubble gets the target in per-mille of the duration, like the seek bar.
            val frac = ((target * 1000L) / dur).toInt()
            showBubble(frac, target)
            handler.removeCallbacks(hideBubble); handler.postDelayed(hideBubble, 1500)
        }
        setBarsVisible(true)
    }

    // Goes back through onBackPressed() while the activity is still alive;
    // finish() only if that throws.
    private fun exitPlayer() {
        try {
            if (!isFinishing && !isDestroyed) {
                // The back path runs only while the activity is alive; finish() is only reached if
                // it throws.
                @Suppress("DEPRECATION") onBackPressed(); return
            }
        } catch (_: Throwable) {
            try { finish() } catch (_: Throwable) {}
        }
    }

    // Coalesce rapid seeks: keep only the latest target and run it once
    // at least 250ms after the previous seek.
    private fun safeSeek(target: Long) {
        // Negative targets become 0 before being stored.
        val t = if (target < 0L) 0L else target
        try {
            seekTarget = t
            seekTask?.let { handler.removeCallbacks(it) }
            // Example: if the last seek ran 100ms ago the wait is 150ms; after 250ms or more it
            // runs at once.
            val wait = (250L - (android.os.SystemClock.uptimeMillis() - lastSeekAt))
                .coerceAtLeast(0L)
            val task = Runnable { doSeek() }
            seekTask = task
            handler.postDelayed(task, wait)
        } catch (_: Throwable) {}
    }

    private fun doSeek() {
        try {
            val p = player ?: return
            // Seeks are dropped with no item, an idle player or a non-positive duration; the
            // stored target is clamped again because the duration may have changed.
            if (p.currentMediaItem == null) return
            if (p.playbackState == androidx.media3.common.Player.STATE_IDLE) return
            val dur = p.duration
            if (dur <= 0) return
            val target = seekTarget.coerceIn(0L, dur)
            // Stamped before seekTo so the 250ms and 400ms windows count from this seek.
            lastSeekAt = android.os.SystemClock.uptimeMillis()
            p.seekTo(target)
        } catch (_: Throwable) {}
    }

    private fun togglePlay() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
        setBarsVisible(true)
    }

    /**
     * Defaults to 2 when unset, clamps stored values to 0–2, and falls back to 0 if reading fails.
     */
    private fun aspectPref(): Int = try {
        getSharedPreferences("player_prefs", MODE_PRIVATE)
            .getInt("aspect", 2).coerceIn(0, 2)
    } catch (_: Throwable) { 0 }

    private fun saveAspect(v: Int) {
        try {
            getSharedPreferences("player_prefs", MODE_PRIVATE)
                .edit().putInt("aspect", v).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Any value other than 1 or 2 gets the label for 0.
     */
    private fun aspectName(v: Int): String = when (v) {
        1 -> "ملء (زووم)"
        2 -> "تمدد"
        else -> "أصلي"
    }

    private fun cycleAspect() {
        // Steps 0 → 1 → 2 → 0 and saves the new mode.
        setResizeMode((resizeMode + 1) % 3)
        saveAspect(resizeMode)
        toast("نسبة الصورة: ${aspectName(resizeMode)}")
        setBarsVisible(true)
    }

    private fun toggleOrientation() {
        val isLand = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Uses the sensor variants, so the device can still flip within the chosen orientation.
        requestedOrientation = if (isLand)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    // ───── download ─────
    private fun setupDownloadButton() {
        // Receiver or forced-box displays never show the download button.
        if (Display.isReceiver(this) || Display.isForced(this)) { b.btnDl.visibility = View.GONE; return }
        val m = media
        // Live items and items that are already downloads cannot be downloaded.
        val eligible = (m != null && m.kind != "live" && m.kind != "download")
        b.btnDl.visibility = if (eligible) View.VISIBLE else View.GONE
        if (!eligible) return
        val dm = downloadMedia()
        val t = Downloads.forMedia(this, dm.id, dm.kind)
        val done = t?.state == "done"
        updateDlPct()
        // A finished download shows a check icon at 55% opacity; otherwise the plain download
        // icon.
        if (done) { b.btnDl.setImageResource(R.drawable.ic_check); b.btnDl.alpha = 0.55f }
        else { b.btnDl.setImageResource(R.drawable.ic_download); b.btnDl.alpha = 1f }
    }
    // When the visible title carries a variant ("·"), download it as its own
    // item named after that title.
    private fun downloadMedia(): Media {
        // Without media a placeholder with id "none" is returned.
        val m = media ?: return Media(id = "none", name = "محتوى")
        val liveTitle = b.tvTitle.text.toString()
        return if (liveTitle.contains("·"))
            // The id adds the absolute hash of the shown title, so each variant title gets its own
            // download record.
            m.copy(id = "${m.id}-${kotlin.math.abs(liveTitle.hashCode())}", name = liveTitle)
        else m
    }
    private fun updateDlPct() {
        if (!this::b.isInitialized) return
        val m = media
        val eligible = (m != null && m.kind != "live" && m.kind != "download")
        if (!eligible) return
        val dm = downloadMedia()
        val t = Downloads.forMedia(this, dm.id, dm.kind)
        // The percentage is shown only while a matching download exists and is not yet done.
        if (t != null && t.state != "done") {
            b.tvDlPct.visibility = View.VISIBLE
            b.tvDlPct.text = "${t.progressPct()}%"
        } else b.tvDlPct.visibility = View.GONE
    }
    private fun startDownload() {
        val m = downloadMedia()
        // Uses the first non-blank source; with none, a toast is shown and nothing is queued.
        val url = urls.firstOrNull { it.isNotBlank() } ?: run { toast("مفيش لينك للتحميل"); return }
        val t = Downloads.forMedia(this, m.id, m.kind)
        // A finished download is not queued again.
        if (t?.state == "done") { toast("محمّل خلاص — هتلاقيه في التحميلات"); return }
        Downloads.enqueue(this, m, url, m.name)
        toast("بدأ التحميل — تابع النسبة في تابة التحميلات")
        // Refreshes the icon and percentage for the new queue state.
        setupDownloadButton()
    }

    // ───── favorite ─────
    private fun toggleFav() {
        val m = media ?: return
        // toggleFavourite returns the new state, which picks the toast text.
        val now = Store.toggleFavourite(this, m)
        updateFavIcon()
        toast(if (now) "اتضاف للمفضلة" else "اتشال من المفضلة")
        setBarsVisible(true)
    }

}
