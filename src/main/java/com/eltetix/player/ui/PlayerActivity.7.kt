/*
 * Drives a playback screen around one ExoPlayer: a list of candidate stream URLs and an index into
 * it feed startPlayback, and a stall watchdog on a main-thread Handler calls startPlayback again
 * if nothing is playing 18 seconds after it is armed. Dialog menus let the user switch audio or
 * subtitle tracks, set a sleep timer that pauses the player, replay ended programmes from a live
 * channel's archive, or send the current URL to a Cast session. Catch-up entries are fetched on a
 * background thread and written back through runOnUiThread. Picture-in-picture and receiver
 * styling of the seek bar are guarded by platform checks and swallow their exceptions.
 */
package com.eltetix.player.ui

import android.app.PictureInPictureParams
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.EpgItem
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.XtreamExtras
import com.eltetix.player.databinding.ActivityPlayerBinding

class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    /**
     * Nullable and reached only through safe calls or early returns, so every menu tolerates a
     * missing player.
     */
    private var player: ExoPlayer? = null
    private var media: Media? = null
    /**
     * Candidate URLs for the current item, with idx choosing one; showCatchup swaps in the archive
     * URLs and resets idx to 0.
     */
    private var urls: List<String> = emptyList()
    private var idx = 0
    /**
     * Set to true when a catch-up programme replaces the URL list.
     */
    private var resumed = false

    /**
     * Kept apart from the stall handler so that removeCallbacks(sleepStop) never cancels the stall
     * watchdog, and the reverse; both post to the main looper, so the runnables touch the player
     * on the UI thread.
     */
    private val sleepHandler = Handler(Looper.getMainLooper())

    // Fired by the sleep timer
    private val sleepStop = Runnable { player?.pause() }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds only EPG entries that had already ended when loaded; while empty, the catch-up button
     * stays hidden and showCatchup does nothing.
     */
    private var catchupItems: List<EpgItem> = emptyList()

    // Fired when playback has not started within the stall timeout
    private val stall = Runnable { if (player?.isPlaying != true) startPlayback() }

    /**
     * labels and minutes are parallel arrays, so the dialog index i picks both the text shown and
     * the delay used.
     */
    private fun pickSleep() {
        val labels = arrayOf(
            "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0645\u0624\u0642\u062a",
            "15 \u062f\u0642\u064a\u0642\u0629", "30 \u062f\u0642\u064a\u0642\u0629",
            "45 \u062f\u0642\u064a\u0642\u0629", "60 \u062f\u0642\u064a\u0642\u0629",
            "90 \u062f\u0642\u064a\u0642\u0629"
        )
        // Minutes for each entry above; 0 cancels the timer
        val minutes = intArrayOf(0, 15, 30, 45, 60, 90)
        val dialog = AlertDialog.Builder(this)
            .setTitle("\u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645")
            .setItems(labels) { _, i ->
                sleepHandler.removeCallbacks(sleepStop)
                val m = minutes[i]
                // Any pending timer was already removed above, so choosing the zero entry only
                // cancels.
                if (m == 0) {
                    toast("\u0627\u062a\u0644\u063a\u0649 \u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645")
                    return@setItems
                }
                // The Long literal makes the delay a Long as postDelayed expects; picking 45 gives
                // 45 * 60000 = 2,700,000 ms.
                sleepHandler.postDelayed(sleepStop, m * 60000L)
                toast("\u0647\u064a\u0642\u0641 \u0627\u0644\u062a\u0634\u063a\u064a\u0644 \u0628\u0639\u062f " + m + " \u062f\u0642\u064a\u0642\u0629")
            }.show()
        TvFocus.dialog(dialog)
    }

    /**
     * Builds labels and actions in lockstep so the dialog index runs the matching closure; two
     * subtitle toggles come first and speed and sleep entries come last.
     */
    private fun showTracks() {
        val p = player ?: return
        val labels = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        labels.add("\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0631\u062c\u0645\u0629")
        actions.add {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
        }
        labels.add("\u062a\u0631\u062c\u0645\u0629 \u062a\u0644\u0642\u0627\u0626\u064a\u0629 (\u0627\u0644\u0623\u0641\u0636\u0644)")
        actions.add {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build()
        }
        // Only audio and text groups add entries; video and other track types are skipped.
        for (group in p.currentTracks.groups) {
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Falls back from the format label to its language, then to a numbered text using
                // the 1-based track index, so the third track in a group gets 3.
                val label = format.label ?: format.language ?: ("\u062e\u064a\u0627\u0631 " + (i + 1))
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        labels.add("\u0635\u0648\u062a: $label")
                        actions.add {
                            // setOverrideForType replaces any earlier override for this track
                            // type; the closure captures its own group and i, so each entry
                            // selects one specific track.
                            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                        }
                    }
                    C.TRACK_TYPE_TEXT -> {
                        labels.add("\u062a\u0631\u062c\u0645\u0629: $label")
                        actions.add {
                            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                .build()
                        }
                    }
                }
            }
        }
        labels.add("\u0633\u0631\u0639\u0629 \u0627\u0644\u0639\u0631\u0636\u2026")
        actions.add { pickSpeed() }
        labels.add("\u0645\u0624\u0642\u062a \u0627\u0644\u0646\u0648\u0645\u2026")
        actions.add { pickSleep() }
        // Only the four fixed entries: the stream has no extra audio or subtitle tracks
        if (labels.size <= 4) {
            toast("\u0645\u0641\u064a\u0634 \u0645\u0633\u0627\u0631\u0627\u062a \u0635\u0648\u062a \u0623\u0648 \u062a\u0631\u062c\u0645\u0629 \u0625\u0636\u0627\u0641\u064a\u0629 \u0641\u064a \u0627\u0644\u0642\u0646\u0627\u0629 \u062f\u064a")
            return
        }
        // Indices line up with actions because both lists received exactly one element per added
        // label.
        val dialog = AlertDialog.Builder(this).setTitle(R.string.tracks)
            .setItems(labels.toTypedArray()) { _, i -> actions[i]() }
            .show()
        TvFocus.dialog(dialog)
    }

    /**
     * Runs only for live items with an API available; the EPG fetch runs on a new thread and only
     * the UI update returns to the main thread.
     */
    private fun loadCatchup() {
        val m = media ?: return
        if (m.kind != "live") return
        val api = Repo.apiOrNull() ?: return
        Thread {
            if (m.tvArchive == 1) {
                val list = XtreamExtras.fullEpg(api, m.id)
                runOnUiThread {
                    // Only programmes that have already ended can be replayed
                    catchupItems = list.filter { it.endMs < System.currentTimeMillis() }
                    // Hidden when the channel archives nothing that has finished yet.
                    b.btnCatchup.visibility = if (catchupItems.isEmpty()) View.GONE else View.VISIBLE
                }
            }
        }.start()
    }

    private fun showCatchup() {
        val m = media ?: return
        if (catchupItems.isEmpty()) return
        // Shows only the last 40 entries of the list; the click handler recomputes the same
        // takeLast(40), so index i matches as long as catchupItems has not changed meanwhile.
        val titles = catchupItems.takeLast(40)
            .map { clock(it.startMs) + " \u00b7 " + it.title }
            .toTypedArray()
        val dialog = AlertDialog.Builder(this).setTitle(R.string.catch_up)
            .setItems(titles) { _, i ->
                val item = catchupItems.takeLast(40)[i]
                // Length in whole minutes, clamped to 1..240: a 19:00–20:30 programme gives 90, a
                // sub-minute entry rounds to 0 and becomes 1, a six-hour one becomes 240.
                val minutes = ((item.endMs - item.startMs) / 60000L).toInt().coerceIn(1, 240)
                val list = Repo.timeshiftUrls(m.id, item.startMs, minutes)
                if (list.isEmpty()) {
                    toast("\u0627\u0644\u0623\u0631\u0634\u064a\u0641 \u0645\u0634 \u0645\u062a\u0627\u062d \u0644\u0644\u0642\u0646\u0627\u0629 \u062f\u064a")
                    return@setItems
                }
                // Swaps in the archive URLs, restarts at the first one and hides any error panel
                // before starting playback.
                urls = list
                idx = 0
                resumed = true
                b.llError.visibility = View.GONE
                startPlayback()
                toast("\u0628\u064a\u0634\u063a\u0651\u0644 \u0645\u0646 \u0627\u0644\u0623\u0631\u0634\u064a\u0641: " + item.title)
            }.show()
        TvFocus.dialog(dialog)
    }

    private fun castStream() {
        val url = currentUrl()
        if (url.isBlank()) {
            toast("\u0634\u063a\u0651\u0644 \u062d\u0627\u062c\u0629 \u0627\u0644\u0623\u0648\u0644")
            return
        }
        // getSharedInstance throws when the Cast framework cannot initialise on the device; that
        // case is treated as no Cast support.
        val castContext = try {
            CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            null
        }
        if (castContext == null) {
            toast("\u0627\u0644\u0628\u062b \u0644\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646 \u0645\u062d\u062a\u0627\u062c \u062c\u0648\u062c\u0644 \u0643\u0627\u0633\u062a")
            return
        }
        val session = castContext.sessionManager.currentCastSession
        if (session != null && session.isConnected) {
            // Case-insensitive match on .m3u8 sends the HLS MIME type; every other URL is
            // announced as MP4.
            val contentType = if (url.contains(".m3u8", true)) "application/x-mpegURL" else "video/mp4"
            val info = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .build()
            // Loads the stream on the receiver and pauses local playback so both do not play at
            // once.
            session.remoteMediaClient?.load(info)
            player?.pause()
            toast("\u0628\u064a\u062a\u0628\u0639\u062a \u0644\u0644\u062a\u0644\u0641\u0632\u064a\u0648\u0646")
            return
        }
        // Reached only when no connected Cast session exists.
        CastHelper.showChooser(this, false)
    }

    /**
     * Removing first keeps at most one pending stall check, so each call restarts the 18-second
     * window.
     */
    private fun startStallTimer() {
        handler.removeCallbacks(stall)
        handler.postDelayed(stall, 18000L)
    }

    private fun cancelStallTimer() {
        handler.removeCallbacks(stall)
    }

    /**
     * PictureInPictureParams needs API 26, and the feature check rejects devices without PiP
     * before the call; a 16:9 ratio is requested.
     */
    private fun enterPip() {
        if (Build.VERSION.SDK_INT < 26) {
            toast("\u0627\u0644\u0635\u0648\u0631\u0629 \u062f\u0627\u062e\u0644 \u0635\u0648\u0631\u0629 \u0645\u062d\u062a\u0627\u062c\u0629 \u0623\u0646\u062f\u0631\u0648\u064a\u062f 8 \u0623\u0648 \u0623\u062d\u062f\u062b")
            return
        }
        if (!packageManager.hasSystemFeature("android.software.picture_in_picture")) {
            toast("\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0634 \u0628\u064a\u062f\u0639\u0645 \u0627\u0644\u0635\u0648\u0631\u0629 \u062f\u0627\u062e\u0644 \u0635\u0648\u0631\u0629")
            return
        }
        try {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            )
        } catch (e: Exception) {
            toast("\u0645\u0634 \u0642\u0627\u062f\u0631 \u064a\u0634\u063a\u0644 \u0627\u0644\u0635\u0648\u0631\u0629 \u062f\u0627\u062e\u0644 \u0635\u0648\u0631\u0629")
        }
    }

    /**
     * Unlike enterPip, failures here are silent and live items never switch to picture-in-picture.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val m = media
        // Leaving the app during a non-live item switches to picture-in-picture
        if (m != null && m.kind != "live" && Build.VERSION.SDK_INT >= 26) {
            try {
                enterPictureInPictureMode(
                    PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Applied only when Display reports a receiver or a forced mode; any Throwable stops the
     * styling midway and leaves the remaining views as they were.
     */
    private fun applyReceiverPlayerTuning() {
        if (Display.isReceiver(this) || Display.isForced(this)) {
            try {
                b.seek.progressDrawable = getDrawable(R.drawable.seek_track_recv)
                b.seek.thumb = getDrawable(R.drawable.seek_thumb_recv)
                b.seek.thumbOffset = 0
                b.seek.minimumHeight = dp(16)
                // The modified params are assigned back so the 48 dp height is applied to the
                // view.
                val layoutParams = b.seek.layoutParams
                layoutParams.height = dp(48)
                b.seek.layoutParams = layoutParams
                b.bottomBar.setBackgroundResource(R.drawable.bg_player_bar_recv)
                Log.i("SE_BAR", "bg=bg_player_bar_recv mode=receiver")
                b.bottomBar.setPadding(dp(18), dp(10), dp(18), dp(14))
                b.tvPos.textSize = 22f
                b.tvDur.textSize = 22f
                b.tvPos.setTextColor(Color.WHITE)
                b.tvDur.setTextColor(Color.WHITE)
                // 0xCC000000 is ARGB black with alpha 0xCC, a mostly opaque shadow that keeps
                // white text readable over video.
                b.tvPos.setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
                b.tvDur.setShadowLayer(6f, 0f, 2f, 0xCC000000.toInt())
                b.tvBubble.textSize = 18f
                b.tvBubble.setPadding(dp(12), dp(6), dp(12), dp(6))
            } catch (e: Throwable) {
            }
        }
    }
}
