/*
 * Plays a channel or video through a Media3 ExoPlayer. The player is either adopted from the
 * companion hand-off or built with NextRenderersFactory, a display-capped track selector and an
 * HTTP data source. startPlayback gets the player from ensurePlayer and loads the current URL.
 * Player errors reach onError, which rotates to the next source and calls scheduleRetry; that
 * releases the player and waits on a backoff timer or, when offline, on a network callback plus a
 * 10 s poll, both ending in attemptAgain. On smart devices a 60 s heartbeat moves a height cap
 * according to counted dropped frames, and everything runs on the main-looper handler.
 */
package com.eltetix.player.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.databinding.ActivityPlayerBinding
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    private var media: Media? = null
    private var urls: List<String> = emptyList()
    private var idx = 0
    /**
     * releasePlayer nulls this, so every retry goes through ensurePlayer and gets a newly built
     * player.
     */
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var networkPoll: Runnable? = null
    private var firstFrameSeen = false
    private var infoBadgesFor: String? = null   // stream the codec badges were taken for
    /**
     * retryCount and firstFailAt feed retryDelayMs; firstFailAt is written only while it is still
     * 0, marking the start of the retry window.
     */
    private var retryCount = 0
    private var firstFailAt = 0L
    private var reconnectTries = 0              // consecutive self-heal reconnect attempts
    /**
     * Updated only when onError receives a real PlaybackException, taking the player's position at
     * that moment.
     */
    private var lastPosBeforeDrop = 0L          // resume VOD here if playback dies mid-way
    private var netWatcher: ConnectivityManager.NetworkCallback? = null
    companion object {
        /** An already-decoded player handed over for this activity to adopt. Consumed once. */
        var adopt: ExoPlayer? = null
    }
    /**
     * ensurePlayer sets this when it adopts, and startPlayback reads and clears it to skip loading
     * a media item.
     */
    private var adopting = false

    private fun ensurePlayer(): ExoPlayer {
        // An existing player is returned unchanged; a build or adoption happens only after the
        // field has been cleared.
        player?.let { return it }
        // Adopt the handed-over ExoPlayer instead of building a fresh one
        // (which would re-open + re-buffer the stream).
        adopt?.let { pl ->
            adopt = null
            adopting = true
            player = pl
            try { pl.setHandleAudioBecomingNoisy(true) } catch (_: Exception) {}
            attachUi(pl)
            try { b.playerView.setShutterBackgroundColor(android.graphics.Color.TRANSPARENT) } catch (_: Throwable) {}
            b.playerView.player = pl
            watchSmart(pl)
            return pl
        }
        val renderersFactory = NextRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(20_000, 60_000, 1_000, 2_500)   // generous buffer
            .setBackBuffer(15_000, true)
            .build()

        // Honor the device's actual display — cap adaptive streams to it so we
        // don't decode 4K on a 1080p/720p screen.
        val profile = Display.profile(this)
        val trackSelector = DefaultTrackSelector(this).apply {
            try {
                // Caps apply only for heights 1 through 2159; a profile height of 2160, or of 0,
                // leaves the selector uncapped.
                if (profile.maxHeight in 1..2159) {
                    setParameters(buildUponParameters()
                        .setMaxVideoSize(3840, profile.maxHeight)
                        .setMaxVideoBitrate(profile.maxBitrate))
                }
            } catch (_: Exception) {}
        }
        // Kept in the field so applyCap later changes the limits of this same selector.
        this.trackSelector = trackSelector
        // Seeds the heartbeat's starting height only while it is still 0; e.g. a 480 profile
        // starts at 720 and a 1080 profile at 1080.
        if (Display.isSmart(this) && smartCap == 0) smartCap = profile.maxHeight.coerceAtLeast(720)

        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000).setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true).setUserAgent(Img.userAgent())
        // The HTTP factory serves network URLs, with its 8 s connect and 20 s read timeouts and
        // its user agent.
        val dataSource = DefaultDataSource.Factory(this, httpFactory)

        val pl = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
            .build().apply {
                setHandleAudioBecomingNoisy(true)
                // Stay quality-aware even if a bitrate cap is between tiers;
                // snap to the highest supported track rather than a safe low one.
                trackSelectionParameters =
                    trackSelectionParameters.buildUpon().setForceHighestSupportedBitrate(true).build()
            }

        attachUi(pl)
        b.playerView.player = pl
        this.player = pl
        watchSmart(pl)
        return pl
    }

    /** Shared UI listeners — used by a fresh player AND an adopted one. */
    private fun attachUi(pl: ExoPlayer) {
        pl.addListener(object : Player.Listener {
            // onRenderedFirstFrame and STATE_READY both hide the poster, so whichever comes first
            // does it.
            override fun onRenderedFirstFrame() { firstFrameSeen = true; hidePoster() }
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // Every entry into buffering arms the stall timer; READY or the start of
                    // playback cancels it.
                    Player.STATE_BUFFERING -> { b.pb.visibility = View.VISIBLE; startStallTimer() }
                    Player.STATE_READY -> {
                        firstFrameSeen = true; hidePoster()
                        cancelStallTimer()                     // recovered — stand the shield down
                        // Reaching READY counts as recovered, so the reconnect counter starts from
                        // zero again.
                        reconnectTries = 0
                        b.tvReconnect.visibility = View.GONE
                        infoBadgesFor = ""                     // re-capture the codec badges
                        if (b.cardInfo.isVisible) renderInfoCard()
                        b.pb.visibility = View.GONE; b.llError.visibility = View.GONE
                        applyResume(); updateProgressUi()
                    }
                    Player.STATE_ENDED -> saveProgress()
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                b.btnPlayPause.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
                if (isPlaying) { cancelStallTimer(); b.pb.visibility = View.GONE; scheduleHide() }
            }
            // Every error code takes the same rotate-and-retry path.
            override fun onPlayerError(error: PlaybackException) { onError(error) }
        })
    }

    // ── Smart quality: stepwise target height 480→1080 ──
    // driven by SUSTAINED decoder drops. No busy-loops — one ~60 s heartbeat.
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Once seeded, the heartbeat keeps this between 480 and 1080, except that a seed above 1080
     * drops to 1080 on the first clean window.
     */
    private var smartCap = 0                 // 0 = smart path inactive
    /**
     * Summed from onDroppedVideoFrames and zeroed after each decision, so it covers about one 60 s
     * window.
     */
    private var droppedFrames = 0L           // drops since the last heartbeat
    private fun watchSmart(pl: ExoPlayer) {
        // Non-smart devices get no drop listener and no heartbeat, and smartCap stays 0.
        if (!Display.isSmart(this)) return   // other devices stick to the true display profile
        try {
            pl.addAnalyticsListener(object : AnalyticsListener {
                override fun onDroppedVideoFrames(
                    eventTime: AnalyticsListener.EventTime, droppedFramesCount: Int, elapsedMs: Long
                ) { droppedFrames += droppedFramesCount }
            })
        } catch (_: Exception) {}
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Once the activity is finishing or destroyed, the runnable returns without
                // reposting, which ends the heartbeat.
                if (isFinishing || isDestroyed) return
                try {
                    val p = player
                    // Without a player or a seeded cap, the drop count is left as is and the next
                    // beat checks again.
                    if (p != null && smartCap > 0) {
                        val want = when {
                            // E.g. cap 1080 with 50 drops steps to 840; cap 840 with no drops
                            // steps to 1080; 1 to 40 drops keep it.
                            droppedFrames > 40 -> (smartCap - 240).coerceAtLeast(480)   // struggling → step down
                            droppedFrames == 0L -> (smartCap + 240).coerceAtMost(1080)  // clean → step up
                            else -> smartCap
                        }
                        // applyCap runs only on a change, so steady windows leave the selector
                        // alone.
                        if (want != smartCap) { smartCap = want; applyCap(want) }
                        droppedFrames = 0L
                    }
                } catch (_: Exception) {}
                handler.postDelayed(this, 60_000)    // single low-frequency timer
            }
        }, 60_000)
    }
    private fun applyCap(height: Int) {
        try { trackSelector?.let { it.setParameters(it.buildUponParameters()
            .setMaxVideoSize(3840, height).setMaxVideoBitrate(if (height >= 1080) 10_000_000 else 4_000_000)) }
        } catch (_: Exception) {}
    }

    private fun startPlayback() {
        val pl = ensurePlayer()
        b.llError.visibility = View.GONE
        b.pb.visibility = View.VISIBLE
        // This check must follow ensurePlayer, which sets the flag; an adopted player keeps its
        // own item and state.
        if (adopting) { adopting = false; b.pb.visibility = View.GONE; return }  // adopted player: already playing
        try {
            // With an empty list this indexing throws, and onError(null) then shows the no-link
            // message.
            pl.setMediaItem(mediaItemFor(urls[idx]))
            pl.prepare()
            pl.playWhenReady = true
        } catch (_: Exception) { onError(null) }
    }

    /**
     * Returns an empty string when idx is outside the list.
     */
    private fun currentUrl(): String = urls.getOrNull(idx).orEmpty()

    /**
     * A channel can have several sources (primary + backups). Never give up
     * after one miss: rotate through the sources and keep retrying.
     */
    private fun onError(error: PlaybackException?) {
        val code = error?.errorCode
        // Connection failures and timeouts mean the network itself is down.
        val networkDown = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        // With no sources at all, the error is shown with the retry button hidden and nothing is
        // scheduled.
        if (urls.isEmpty()) {
            b.pb.visibility = View.GONE; b.llError.visibility = View.VISIBLE
            b.btnRetry.visibility = View.GONE
            b.tvError.text = "مفيش لينك للقناة"
            return
        }
        // Remember where we were so we can resume if the stream dies mid-way.
        if (error != null) lastPosBeforeDrop = player?.currentPosition ?: lastPosBeforeDrop

        // Rotate to the next source, wrapping back to the primary.
        if (idx + 1 < urls.size) idx++ else idx = 0
        scheduleRetry(networkDown = networkDown)
    }

    private fun scheduleRetry(networkDown: Boolean) {
        if (isFinishing || isDestroyed) return
        retryCount++
        if (firstFailAt == 0L) firstFailAt = System.currentTimeMillis()
        b.llError.visibility = View.GONE
        b.btnRetry.visibility = View.GONE
        b.pb.visibility = View.VISIBLE
        b.tvReconnect.visibility = View.GONE
        // The player is released before waiting so nothing keeps loading; the next attempt builds
        // a new one.
        releasePlayer()
        // Network known to be down → wait for it to return instead of probing.
        if (networkDown || !networkUp()) {
            waitForNetwork()                                   // dead net → react the instant it's back
        } else {
            // The delayed retry checks the activity again because it may end during the delay.
            handler.postDelayed({ if (!isFinishing && !isDestroyed) attemptAgain() }, retryDelayMs())
        }
    }

    /** Reconnect pacing: quick at first, settling to a 1-min cadence. */
    private fun retryDelayMs(): Long {
        // Past ~15 min of trying → a longer 3-min cadence.
        if (System.currentTimeMillis() - firstFailAt > 15 * 60 * 1000L) return 180_000L
        // retryCount already includes the current failure: the 1st gives 2 s, the 5th 15 s, the
        // 11th onward 60 s, and anything over 15 min after firstFailAt gives 180 s.
        return when {
            retryCount <= 1 -> 2_000L
            retryCount == 2 -> 4_000L
            retryCount == 3 -> 8_000L
            retryCount <= 6 -> 15_000L
            retryCount <= 10 -> 30_000L
            else -> 60_000L
        }
    }

    /** Retry only when a live network exists; otherwise arm the net callback. */
    private fun attemptAgain() {
        if (isFinishing || isDestroyed) return
        // Timer paths can reach here offline, so this check falls back to waiting instead of
        // starting.
        if (!networkUp()) { waitForNetwork(); return }
        try {
            startPlayback()
            // VOD died mid-way? seek to where we were (live has no seek).
            if (media?.kind != "live" && lastPosBeforeDrop > 5_000L) player?.seekTo(lastPosBeforeDrop)
        } catch (_: Throwable) { scheduleRetry(false) }
    }

    private fun networkUp(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        // Only the INTERNET capability is checked, not whether the network is validated.
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Throwable) { true }

    /** One-shot callback: retry the moment the network comes back, or every 10s. */
    private fun waitForNetwork() {
        // Only one watch runs at a time; while a callback is registered, further calls return at
        // once.
        if (netWatcher != null) return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback is posted to the main handler so it runs on the same thread as
                    // everything else; whichever of callback or poll fires first cancels the other
                    // through stopNetworkWatch.
                    handler.post { if (!isFinishing && !isDestroyed) { stopNetworkWatch(); attemptAgain() } }
                }
            }
            netWatcher = cb
            cm.registerDefaultNetworkCallback(cb)
        } catch (_: Throwable) { netWatcher = null }
        val poll = Runnable {
            if (!isFinishing && !isDestroyed) {
                // The poll reposts itself through networkPoll every 10 s until the network is up
                // or the activity ends.
                if (networkUp()) { stopNetworkWatch(); attemptAgain() }
                else handler.postDelayed(networkPoll, 10_000)
            }
        }
        networkPoll = poll
        handler.postDelayed(poll, 10_000)
    }

    private fun stopNetworkWatch() {
        handler.removeCallbacks(networkPoll)
        netWatcher?.let {
            // The field is cleared before unregistering so that waitForNetwork can register again.
            netWatcher = null
            try { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .unregisterNetworkCallback(it) } catch (_: Throwable) {}
        }
    }

    private fun releasePlayer() {
        // Errors from stop or release are ignored, and the field is nulled either way.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
    }

}
