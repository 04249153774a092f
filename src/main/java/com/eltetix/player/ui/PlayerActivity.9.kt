/*
 * Plays one or more stream URLs full screen in an ExoPlayer, driven by a TV remote. Callers launch
 * it through the companion's start(), which packs the URLs, the title, the media as JSON, the
 * subtitle and the episode label into intent extras. startWith() also parks an already-playing
 * player in the companion before launching. While the activity is resumed, saveTick saves progress
 * every 10 s. onPause, onStop and onDestroy save and release, unless hand-back has already moved
 * the player to SectionActivity. onKeyDown sends keys to the channel panel while it is open, and
 * otherwise to seeking, play toggling and opening the panel.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import com.eltetix.player.data.Display
import com.eltetix.player.data.Media
import com.eltetix.player.databinding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerActivity : AppCompatActivity() {

    /**
     * lateinit, so it must be assigned before any method that touches views runs, or they throw.
     */
    private lateinit var b: ActivityPlayerBinding
    /**
     * Set to null once the player is released or handed back, so every later ?. call on it does
     * nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Runs every posted runnable on the UI thread; onDestroy clears all of its pending callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so removeCallbacks(hideBar) can cancel a pending auto-hide.
     */
    private val hideBar = Runnable { setBarsVisible(false) }

    // Periodically persists the playback position while the activity is resumed.
    private val saveTick = object : Runnable {
        override fun run() {
            saveProgress()
            // Reposts itself, so it keeps running until onPause or onDestroy removes it.
            handler.postDelayed(this, 10_000)
        }
    }
    /**
     * A null media is treated as live when handling keys and BACK.
     */
    private var media: Media? = null
    /**
     * handBack passes only the part before " · ", so "News · Ep 3" is handed back as "News".
     */
    private var titleText = ""

    companion object {
        // Thumbnail shown over the player until the first frame arrives; consumed by showPoster().
        @Volatile var poster: Bitmap? = null

        // The running PlayerActivity, so stopAll() can tear it down.
        private var live: PlayerActivity? = null

        // Player handed over by startWith(), to be adopted instead of building a new one.
        private var adopt: ExoPlayer? = null
        /**
         * Set to true by startWith().
         */
        private var pendingFromPreview: Boolean = false

        /** Tear down whatever stream is running, if any. */
        fun stopAll() {
            // live is cleared before teardown, so a second call returns here and does nothing.
            val a = live ?: return
            live = null
            // finish() has its own try, so the activity still closes if saving or releasing
            // throws.
            try {
                // Persist position for resume-on-demand movies.
                a.saveProgress()
                a.player?.stop()
                a.player?.release()
                a.player = null
            } catch (_: Exception) {}
            try { a.finish() } catch (_: Exception) {}
        }

        /**
         * Extras whose value is null are left out of the intent entirely, and media travels as a
         * JSON string.
         */
        fun start(
            ctx: Context, urls: List<String>, title: String,
            media: Media?, subtitle: String?, epLabel: String? = null,
        ) {
            val i = Intent(ctx, PlayerActivity::class.java).apply {
                putStringArrayListExtra("urls", ArrayList(urls))
                putExtra("title", title)
                media?.let { putExtra("media", it.toJson().toString()) }
                subtitle?.let { putExtra("sub", it) }
                epLabel?.let { putExtra("ep", it) }
            }
            ctx.startActivity(i)
            // Disable the activity transition animation.
            try { (ctx as? Activity)?.overridePendingTransition(0, 0) } catch (_: Throwable) {}
        }

        /** Adopt an already-playing ExoPlayer into PlayerActivity instead of starting a new one,
         *  so playback continues without a re-buffer. */
        fun startWith(
            ctx: Context, player: ExoPlayer,
            urls: List<String>, title: String,
            media: Media?, subtitle: String?, epLabel: String? = null,
        ) {
            // Both fields are set before start() launches the intent.
            adopt = player
            pendingFromPreview = true
            start(ctx, urls, title, media, subtitle, epLabel)
        }
    }

    // Episode label from the launching intent's "ep" extra.
    private var epLabel: String? = null

    // Set once the first video frame has rendered.
    private var firstFrameSeen = false
    // Poster overlay added by showPoster().
    private var posterView: ImageView? = null

    /** Places the pending poster bitmap over the player until the first frame arrives. */
    private fun showPoster() {
        // The bitmap is taken and the field cleared, so a second call cannot add a second overlay.
        val bmp = poster ?: return
        poster = null
        try {
            // The overlay is added full size to the player view's parent after the player view, so
            // in a stacking parent it covers the player; if that parent is not a ViewGroup, no
            // overlay is added.
            val parent = b.playerView.parent as? ViewGroup
            if (parent != null) {
                val iv = ImageView(this)
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                iv.setBackgroundColor(Color.BLACK)
                iv.setImageBitmap(bmp)
                parent.addView(iv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                posterView = iv
                // No frame yet: re-prepare the current item once.
                b.playerView.postDelayed({
                    // 1500 ms after the poster appears, if no frame has rendered, the current item
                    // is set again and prepared once.
                    if (!firstFrameSeen) {
                        try {
                            val p = player
                            val item = p?.currentMediaItem
                            if (p != null && item != null) {
                                p.setMediaItem(item)
                                p.prepare()
                                p.playWhenReady = true
                            }
                        } catch (_: Throwable) {}
                    }
                }, 1500)
                // Fallback: never keep the poster up indefinitely.
                b.playerView.postDelayed({
                    // 8000 ms after the poster appears, the overlay is removed whether or not a
                    // frame has rendered.
                    if (!firstFrameSeen) hidePoster()
                }, 8000)
            }
        } catch (_: Throwable) {}
    }

    /** Removes the poster overlay, if any. */
    private fun hidePoster() {
        // posterView is cleared even if removal throws, so calling hidePoster twice is harmless.
        try {
            val v = posterView
            if (v != null) {
                val parent = v.parent as? ViewGroup
                parent?.removeView(v)
            }
        } catch (_: Throwable) { /* non-fatal */ }
        posterView = null
    }

    // ── Hand-back on exit ──────────────────────────────────────
    private var fromPreview = false
    /**
     * Once true, onPause skips saving and pausing and onDestroy skips release, because the player
     * now belongs to SectionActivity.
     */
    private var handingBack = false
    private var urls: List<String> = emptyList()

    /**
     * True only for a preview hand-off that is not already underway, on a receiver or forced
     * display, with media kind null or "live"; for kind "movie" the player is released as usual.
     */
    private fun canHandBack(): Boolean {
        if (fromPreview && !handingBack && player != null) {
            if (!Display.isReceiver(this) && !Display.isForced(this)) return false
            val kind = media?.kind
            return kind == null || kind == "live"
        }
        return false
    }

    /** Detaches the player from this activity and passes it back to SectionActivity, still playing. */
    private fun handBack() {
        // The view is detached first so this activity no longer renders the player. The media id
        // defaults to an empty string, and player is nulled even if storing the hand-back fails.
        val p = player ?: return
        handingBack = true
        try { b.playerView.player = null } catch (_: Throwable) {}
        try {
            p.playWhenReady = true
            SectionActivity.pendingBack = PlayerHandBack(p, media?.id ?: "", titleText.substringBefore(" \u00b7 "))
        } catch (_: Throwable) {}
        player = null
    }

    /**
     * Hides the progress bar and shows the error panel with msg.
     */
    private fun showError(msg: String) {
        b.pb.visibility = View.GONE
        b.llError.visibility = View.VISIBLE
        b.tvError.text = msg
    }

    private fun immersive(on: Boolean) {
        // Hides the system bars; a swipe shows them only briefly.
        val c = WindowInsetsControllerCompat(window, window.decorView)
        if (on) {
            c.hide(WindowInsetsCompat.Type.systemBars())
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            c.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Formats epoch milliseconds as 24-hour HH:mm with Locale.US, building a new formatter on each
     * call.
     */
    private fun clock(ms: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

    /**
     * 3,725,000 ms gives 3725 s, which is h=1, m=2, s=5, so the result is "1:02:05"; 65,000 ms has
     * no hours and gives "1:05".
     */
    private fun formatTime(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // TV / remote keys while a stream is playing.
        val panelOpen = panelOpen()

        // While the panel is open, its key handling takes priority and transport keys are ignored.
        if (panelOpen) {
            // Panel-open priority:
            //   · BACK closes panel
            //   · OK on a focused channel tile switches + closes
            //   · LEFT / RIGHT toggle panel column focus
            //   · everything else falls through to focus navigation
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> { toggleChannelPanel(false); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // Only switch when a CHANNEL is focused. If focus is on a category,
                    // let it pass through so the click listener selects the category.
                    if ((event?.repeatCount ?: 0) == 0) {
                        val f = currentFocus
                        if (f != null && isInsideView(f, b.rvOverChannels)) {
                            f.performClick()
                            toggleChannelPanel(false)
                        } else if (f != null && isInsideView(f, b.rvOverCats)) {
                            f.performClick()
                        }
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // LEFT moves focus from the category list to the channel list; RIGHT moves it
                    // back.
                    if (inCats()) { b.rvOverChannels.requestFocus(); return true }
                    return super.onKeyDown(keyCode, event)
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!inCats()) { b.rvOverCats.requestFocus(); return true }
                    return super.onKeyDown(keyCode, event)
                }
            }
            return super.onKeyDown(keyCode, event)
        }

        // Background: transport keys.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Seeks back or forward 10,000 ms only while the seek bar is enabled; otherwise
                // the default handling runs.
                if (b.seek.isEnabled) { seekBy(-10_000); return true }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (b.seek.isEnabled) { seekBy(10_000); return true }
                return super.onKeyDown(keyCode, event)
            }
            KeyEvent.KEYCODE_MENU -> { toggleChannelPanel(true); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // On live (or without media) OK opens the channel panel. On movies / series
                // OK first shows the bars if they are hidden, otherwise toggles play.
                val m = media
                if (m == null || m.kind == "live") { toggleChannelPanel(true); return true }
                if (b.bottomBar.visibility != View.VISIBLE) { setBarsVisible(true); return true }
                togglePlay(); return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { togglePlay(); return true }
            KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_GUIDE -> {
                // Info / guide keys open the channel panel.
                toggleChannelPanel(true); return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // On a maximized receiver, BACK on a movie / series with visible controls just
        // drops the controls and stays on the video.
        val isFullscreen = Display.isReceiver(this) || Display.isForced(this)
        // A null kind, including a null media, counts as live.
        val isLive = media?.kind == "live" || (media?.kind == null)
        // The pending hideBar is cancelled so it cannot fire after the bars are already hidden;
        // the key is consumed and the activity stays open.
        if (isFullscreen && !isLive && b.bottomBar.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideBar)
            setBarsVisible(false)
            return
        }
        // If this playback was handed off from a preview, pass the player back
        // instead of releasing it. Otherwise just finish.
        if (canHandBack()) handBack()
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume(); immersive(true)
        // Removing first means repeated resumes never stack two ticks; the first save comes 10 s
        // after resume.
        handler.removeCallbacks(saveTick)
        handler.postDelayed(saveTick, 10_000)
    }
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(saveTick)
        // In picture-in-picture mode playback continues, so neither save nor pause.
        if (handingBack) return
        // isInPictureInPictureMode is checked only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        saveProgress()
        player?.pause()
    }
    /**
     * Saves again, because the activity may be destroyed without another onPause.
     */
    override fun onStop() { super.onStop(); saveProgress() }
    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if live still points to this instance, so a newer activity's reference is
        // kept.
        if (live === this) live = null
        stopNetworkWatch()
        // Drops saveTick, hideBar and every other callback posted to this handler.
        handler.removeCallbacksAndMessages(null)
        // If hand-back already transferred ownership of `player`, the field is
        // already null and we mustn't touch it again. Otherwise release.
        if (!handingBack) {
            player?.release()
            player = null
        }
        // Unbinds the view after release, including when hand-back has already nulled the player.
        b.playerView.player = null
        hidePoster()
    }
}
