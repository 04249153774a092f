/*
 * Runs the full-screen ExoPlayer screen. It reads the stream URLs, title, subtitle, episode label
 * and a JSON-encoded Media from the launching intent, wires every control button, then either
 * starts playback or shows an error when no URL arrived. Periodic work runs as self-reposting
 * Runnables on one main-looper Handler: progress saving every 10 seconds, UI refresh every half
 * second and the download percentage every second. One-shot Runnables hide the bars and the bubble
 * and raise the stall error. Static state in the companion object, such as the running instance
 * and a cached poster, is shared between launches.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.util.Log
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.eltetix.player.R
import com.eltetix.player.data.Category
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.EpgItem
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Net
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.data.Translate
import com.eltetix.player.data.XtreamExtras
import com.eltetix.player.databinding.ActivityPlayerBinding
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class PlayerActivity : AppCompatActivity() {
    /**
     * Assigned only inside start(), so any Runnable or listener that touches it before start()
     * runs would throw.
     */
    private lateinit var b: ActivityPlayerBinding
    private var player: ExoPlayer? = null


    /**
     * Filled from the intent; when it stays empty, start() shows an error instead of starting
     * playback.
     */
    private var urls: List<String> = emptyList()
    private var idx = 0
    private var titleText = ""
    private var epLabel: String? = null
    private var media: Media? = null
    private var resizeMode = 0
    /**
     * Maps 1 to zoom (crops to fill the screen), 2 to fill (stretches and loses the ratio), and
     * anything else, including 0, to fit. The field is stored even if applying the mode throws, so
     * resizeMode can differ from what the view shows.
     */
    private fun setResizeMode(mode: Int) {
        resizeMode = mode
        try { b.playerView.resizeMode = when (mode) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM   // قص — يملا الشاشة كاملة
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL   // تمديد — يملا الشاشة وبيفقد النسبة
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT // الأصل — كل الفيديو من غير قص
        } } catch (_: Throwable) {}
    }

    /**
     * The base context is wrapped by Display.wrap before the superclass sees it, so everything the
     * activity later resolves goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase))
    }

    private var trackSelector: DefaultTrackSelector? = null

    private var fromPreview = false
    private var handingBack = false
    private var panelFixed = false
    private var adopting = false
    private var resumed = false

    /**
     * All the ticks share this handler, so removing their callbacks here stops them together.
     */
    private val handler = Handler(Looper.getMainLooper())
    // حفظ موضع التشغيل كل 10 ثواني
    private val saveTick = object : Runnable {
        // Saves first, then reposts itself, so it keeps running every 10,000 ms until it is
        // removed from the handler.
        override fun run() { saveProgress(); handler.postDelayed(this, 10_000) }
    }
    // تحديث واجهة التقدّم كل نص ثانية
    private val uiTick = object : Runnable {
        // Runs enforceLiveClean before the progress refresh. The info-card progress is only
        // updated while the card is visible. The first run is posted at the end of start().
        override fun run() {
            enforceLiveClean()
            updateProgressUi()
            if (b.cardInfo.visibility == View.VISIBLE) updateInfoProgress()
            handler.postDelayed(this, 500)
        }
    }
    private val hideBar = Runnable { setBarsVisible(false) }

    private var infoBadgesFor = ""
    private var catchupItems: List<EpgItem> = emptyList()

    private var overCats: RailAdapter? = null
    private var overChannels: ChannelAdapter? = null
    private var overCatId = ""
    private var overQuery = ""

    private val lastByCat = HashMap<String, String>()
    private val OVER_FAV = "__fav__"
    private var overSearchAll = false
    private val nameWidth = HashMap<String, Float>()

    private var firstFrameSeen = false
    private var droppedFrames = 0L
    private var lastPosBeforeDrop = 0L


    private var seekTask: Runnable? = null
    private var seekTarget = -1L
    private var lastSeekAt = 0L
    private var scrubbing = false
    private var autoRetried = false
    private var retryCount = 0
    private var firstFailAt = 0L
    private var smartCap = 0

    private var posterView: ImageView? = null

    // مؤقّت النوم: يوقف التشغيل

    private val sleepHandler = Handler(Looper.getMainLooper())
    /**
     * Sits on its own handler, so the sleep timer can be cancelled without touching the other
     * ticks. Pause or toast failures are swallowed.
     */
    private val sleepStop = Runnable { try { player?.pause() ; toast("مؤقت النوم: وقف التشغيل") } catch (_: Throwable) {} }

    // مراقبة الشبكة

    private var netWatcher: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts as a no-op, so posting or removing it is harmless before a real poll is assigned.
     */
    private var networkPoll: Runnable = Runnable {}
    private var reconnecting = false
    private var reconnectTries = 0

    /**
     * Zapping and hiding the zap bar use separate handlers, so cancelling one never removes the
     * other's tasks.
     */
    private val zapHandler = Handler(Looper.getMainLooper())
    private val zapBarHandler = Handler(Looper.getMainLooper())
    private var zapTask: Runnable? = null
    private var zapBarHide: Runnable? = null
    private var zapPending: Media? = null

    // تحديث نسبة التحميل كل ثانية
    private val dlTick = object : Runnable {
        // start() calls updateDlPct once directly, then posts this after 1 second, so the first
        // refresh never waits two seconds.
        override fun run() { updateDlPct(); handler.postDelayed(this, 1000) }
    }

    // لو البث ما اشتغلش: نوقف المشغّل ونعرض رسالة الخطأ
    private val stall = Runnable {
        // Can fire after the activity is closing, so nothing is touched unless it is still alive.
        // It hides the spinner, shows the error with the bars, and stops the player.
        if (!isFinishing && !isDestroyed) {
            b.pb.visibility = View.GONE
            b.llError.visibility = View.VISIBLE
            b.btnRetry.visibility = View.VISIBLE
            b.tvError.text = "القناة مش شغالة أو النت بطيء. جرّب تاني أو اختار قناة تانية."
            setBarsVisible(true)
            try { player?.stop() } catch (_: Exception) {}
        }
    }

    private val hideBubble = Runnable { try { b.tvBubble.visibility = View.GONE } catch (_: Throwable) {} }


    /**
     * The transition override and setTheme must run before super.onCreate for the theme to apply.
     * Any throw from start() is shown through SafeStart instead of crashing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // لا حركة فتح/إغلاق للمشغّل — يظهر فورًا بدون انيميشن
        try { @Suppress("DEPRECATION") overridePendingTransition(0, 0) } catch (_: Throwable) {}
        // ثيم خاص بشاشة التشغيل
        setTheme(Skins.playerThemeRes(this))
        super.onCreate(savedInstanceState)
        // لو فشل بدء المشغّل نعرض الخطأ بدل ما يقفل صامتًا.
        try { start() } catch (t: Throwable) { SafeStart.show(this, t) }
    }

    private fun start() {
        b = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        // إبعاد شريط التنقّل عن الحواف بمسافة الأمان
        try {
            // The safe padding is added on top of the 8 dp margins. For example, at density 2,
            // dp(8) is 16 px, so a pad of 10 gives marginStart 26 and bottomMargin 26.
            val pad = Display.safePad(this)
            (b.zapBar.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.marginStart = dp(8) + pad
                it.bottomMargin = pad + dp(8)
                b.zapBar.layoutParams = it
            }
        } catch (_: Throwable) {}

        // إظهار صورة الغلاف مبكرًا
        showPoster()
        // وضع الملء المحفوظ
        try { setResizeMode(aspectPref()) } catch (_: Throwable) {}

        // The player view is skipped for focus only on receivers or in forced mode, while
        // TvFocus.apply runs on every device.
        if (Display.isReceiver(this) || Display.isForced(this)) {
            TvFocus.skip(b.playerView)
        }
        TvFocus.apply(this)


        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // تشغيل: عرضي دايمًا — لفّة الجهاز لا تدير الشاشة لوضع طولي.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Registers this instance statically and copies the pending preview flag set before
        // launch.
        running = this
        fromPreview = pendingFromPreview
        pendingFromPreview = false
        urls = intent.getStringArrayListExtra(EXTRA_URLS) ?: emptyList()
        titleText = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val sub = intent.getStringExtra(EXTRA_SUB)
        // The subtitle is joined with " · " only when it is non-blank. "News" with "HD" becomes
        // "News · HD", and a blank subtitle leaves just "News".
        b.tvTitle.text = if (!sub.isNullOrBlank()) "$titleText · $sub" else titleText
        epLabel = intent.getStringExtra(EXTRA_EP)
        // A parse failure leaves media null, so every later media?. use, such as the catchup load,
        // is skipped.
        media = intent.getStringExtra(EXTRA_MEDIA)?.let { try { Media.fromJson(JSONObject(it)) } catch (_: Exception) { null } }
        // الفقاعة بألوان الثيم الحالي
        Skins.current(this).let { s -> b.tvBubble.setBackgroundColor(s.accent); b.tvBubble.setTextColor(s.accentText) }
        applyReceiverPlayerTuning()
        setupChannelPanel()
        // غير البث والتحميلات: اتجاه عرضي
        media?.let { if (it.kind != "live" && it.kind != "download") requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }

        b.btnBack.setOnClickListener { finish() }
        setBarsVisible(true)
        // Hidden and made unfocusable, so D-pad navigation never lands on the aspect button.
        b.btnAspect.visibility = View.GONE
        b.btnAspect.isFocusable = false
        b.btnTracks.setOnClickListener { showTracks() }
        b.btnQuality.setOnClickListener { showQualities() }
        b.btnRotate.setOnClickListener { toggleOrientation() }
        b.btnFav.setOnClickListener { toggleFav() }
        b.btnDl.setOnClickListener { startDownload() }
        setupDownloadButton()
        updateDlPct()
        handler.postDelayed(dlTick, 1000)
        b.btnRetry.setOnClickListener { retry() }
        // Hands the current URL, name and live flag to the share sheet. The callback pauses
        // playback.
        b.btnCast.setOnClickListener {
            ShareSheet.show(this, currentUrl(), media?.name ?: "", media?.kind == "live") { player?.pause() }
        }
        b.btnMirror.setOnClickListener {
            if (!Mirror.launch(this)) toast(getString(R.string.mirror_unavailable))
        }
        // زر الصورة داخل الصورة يظهر بس لو الجهاز يدعمه
        val pip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)
        b.btnPip.visibility = if (pip) View.VISIBLE else View.GONE
        b.btnPip.setOnClickListener { enterPip() }
        b.btnPlayPause.setOnClickListener { togglePlay() }
        b.btnBack10.setOnClickListener { seekBy(-10_000) }
        b.btnBack30.setOnClickListener { seekBy(-30_000) }
        b.btnFwd10.setOnClickListener { seekBy(10_000) }
        b.btnFwd30.setOnClickListener { seekBy(30_000) }
        b.btnCatchup.setOnClickListener { showCatchup() }
        b.root.setOnClickListener { toggleBars() }
        setupSeek()
        updateFavIcon()
        immersive(true)
        // With no URLs, the error path runs and no playback is attempted.
        if (urls.isEmpty()) showError("مفيش لينك للتشغيل") else startPlayback()
        // البث المباشر: تحميل البرامج السابقة
        if (media?.kind == "live") loadCatchup()

        setBarsVisible(true)
        // Starts the half-second UI loop, which then reposts itself.
        handler.postDelayed(uiTick, 500)

    }


    /** Checks if the activity runs on a TV receiver device or receiver mode is forced */
    private fun overReceiver(): Boolean = try { Display.isReceiver(this) || Display.isForced(this) } catch (_: Throwable) { false }

    /**
     * Merges favourite live items with every item of favourited live categories, keyed by id so
     * each channel appears once at its first position. For example, favourites [A,B] plus a
     * category holding [B,C] give [A,B,C]. Any exception returns whatever was collected so far.
     */
    private fun overFavItems(): List<Media> {
        val byId = LinkedHashMap<String, Media>()
        try {
            val direct = Store.favourites(this).filter { it.kind == "live" }
            direct.forEach { byId[it.id] = it }
            Store.favCategories(this, "live").forEach { cat ->
                if (cat.isNotBlank()) {
                    // Ids already present are skipped, so a direct favourite is not replaced by
                    // the category's copy.
                    Repo.items("live", cat).forEach { if (!byId.containsKey(it.id)) byId[it.id] = it }
                }
            }
        } catch (_: Throwable) {
        }
        return byId.values.toList()
    }

    private fun setupChannelPanel() {
        // Picking a category re-renders the channel column for it and then moves focus into that
        // column.
        overCats = RailAdapter { cat ->
            overCatId = cat.id
            renderOverChannels()
            // Focus the first channel of the chosen category.
            focusFirstOverChannel()
        }
        b.rvOverCats.layoutManager = LinearLayoutManager(this)
        b.rvOverCats.adapter = overCats
        overChannels = ChannelAdapter(onClick = { switchChannel(it) }, onFocus = { zapTo(it) }, big = overReceiver())
        b.rvOverChannels.layoutManager = LinearLayoutManager(this)
        b.rvOverChannels.adapter = overChannels

        // Channels button toggles the panel; the close button hides it.
        b.btnChannels.setOnClickListener { toggleChannelPanel() }
        b.btnClosePanel.setOnClickListener { toggleChannelPanel(false) }
        // The button's foreground is shown only while it has focus, which makes it act as a focus
        // highlight.
        b.btnChannels.setOnFocusChangeListener { v, f -> v.foreground?.alpha = if (f) 255 else 0 }
    }

    private fun panelOpen() = b.panelChannels.visibility == View.VISIBLE

    // Whether focus is inside the categories column.
    private fun inCats(): Boolean {
        var v: View? = currentFocus
        // Walks up the parent chain from the focused view, and whichever list it reaches first
        // decides the result; focus outside both lists, or no focus at all, gives false.
        while (v != null) { if (v == b.rvOverCats) return true; if (v == b.rvOverChannels) return false; v = v.parent as? View }
        return false
    }

    /**
     * The default argument flips the current state, so a call with no argument toggles. Non-live
     * media blocks opening and shows a hint, while null media is let through.
     */
    private fun toggleChannelPanel(open: Boolean = !panelOpen()) {
        // Channel list is for live channels only.
        if (open && media != null && media?.kind != "live") { toast(getString(R.string.channel_list_hint)); return }
        if (open) {
            // The bars stay visible while the panel is open, with any pending auto-hide cancelled;
            // closing schedules the hide again.
            setBarsVisible(true); handler.removeCallbacks(hideBar)
            // Each opening starts on the playing item's category, so a rail choice from an earlier
            // opening is not kept.
            overCatId = media?.catId ?: ""
            if (Repo.hasKind("live")) {
                renderOverCats(); renderOverChannels()
                b.panelChannels.visibility = View.VISIBLE
                // Put the current playing channel in view (selected + focused).
                focusCurrentChannel()
            } else {
                // When live items are not loaded yet, the panel appears only from the callback
                // after a successful load; on an error it stays hidden and a readable message is
                // shown.
                Repo.loadKind("live", false) { err ->
                    if (err == null) { renderOverCats(); renderOverChannels(); b.panelChannels.visibility = View.VISIBLE; focusCurrentChannel() }
                    else toast(Net.readableError(err))
                }
            }
        } else {
            b.panelChannels.visibility = View.GONE
            scheduleHide()
        }
    }

    // Scroll to the first channel, then focus it once it is laid out.
    private fun focusFirstOverChannel() {
        // The first post runs after the new items are bound, and the scroll then needs another
        // layout pass before child 0 exists to take focus.
        b.rvOverChannels.post {
            try {
                (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                b.rvOverChannels.post { try { b.rvOverChannels.getChildAt(0)?.requestFocus() } catch (_: Throwable) {} }
            } catch (_: Throwable) {}
        }
    }

    // When opening the panel: scroll the channel column to the current channel and focus it.
    private fun focusCurrentChannel() {
        b.rvOverChannels.post {
            val list = overChannels?.items ?: emptyList()
            // Last one browsed in this category, otherwise the current channel.
            val target = lastByCat[overCatId] ?: media?.id
            val pos = list.indexOfFirst { it.id == target }
            if (pos >= 0) (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, 0)
            b.rvOverChannels.post {
                // If the target is not in the list or its row is not laid out, the RecyclerView
                // itself takes focus.
                val holder = if (pos >= 0) b.rvOverChannels.findViewHolderForAdapterPosition(pos) else null
                (holder?.itemView ?: b.rvOverChannels).requestFocus()
            }
        }
    }

    private fun renderOverCats() {
        val cats = overCats ?: return
        val cnt = Repo.counts("live")
        val list = mutableListOf<Pair<Category, Int>>()
        var total = 0
        for (c in Repo.categories("live")) {
            // Categories missing from counts score 0, and the all-channels row carries the sum;
            // for example, counts of 10 and 5 give 15.
            val n = cnt[c.id] ?: 0
            total += n
            list.add(c to n)
        }
        // Rows are inserted at index 0, so the final order is favourites (when overReceiver()),
        // then all channels, then the Repo categories.
        list.add(0, Category("", getString(R.string.all_channels)) to total)
        if (overReceiver()) { list.add(0, Category(OVER_FAV, "المفضلة ★") to overFavItems().size)
            try { cats.showFav = true; cats.favCats = Store.favCategories(this, "live") } catch (_: Throwable) {} }
        cats.items = list
        // If overCatId matches no row, the first row is selected.
        cats.selected = list.indexOfFirst { it.first.id == overCatId }.let { if (it < 0) 0 else it }
    }

    private fun renderOverChannels() {
        val chans = overChannels ?: return
        // Receiver mode: size the panel once from all live channels.
        if (!panelFixed && overReceiver()) {
            // In receiver mode the first sizing measures every live channel, so the width covers
            // all names; panelFixed then turns the later per-list fit into a no-op.
            try { val all = Repo.items("live", ""); if (all.isNotEmpty()) fitChannelPanel(all) } catch (_: Throwable) {}
        }
        // Takes all live channels for a search across everything, otherwise the favourites or the
        // selected category, and then filters by name ignoring case, so "news" matches "World
        // NEWS".
        var list = when {
            overSearchAll && overQuery.isNotBlank() -> Repo.items("live", "")
            overCatId == OVER_FAV -> overFavItems()
            else -> Repo.items("live", overCatId)
        }
        if (overQuery.isNotBlank()) list = list.filter { it.name.contains(overQuery, true) }
        chans.items = list
        // Fit the channel column width and the panel total width to the longest name.
        fitChannelPanel(list)
        // Scroll to the last channel browsed in this category, otherwise the current one.
        val target = lastByCat[overCatId] ?: media?.id
        val sel = list.indexOfFirst { it.id == target }
        // This only scrolls; focusing a row is left to focusCurrentChannel.
        if (sel >= 0) (b.rvOverChannels.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(sel, 0)
    }

    // Measure the widest channel name and set the panel width so it fits the list
    // (minimum default width; grows for long names). The list column matches it exactly.
    /**
     * Set after the first successful fit; every later call returns at once, so the panel keeps its
     * first computed width.
     */
    private fun fitChannelPanel(list: List<Media>) {
        try {
            if (list.isEmpty() || panelFixed) return
            // The text is measured at 15 scaled pixels, so the user's font scale changes the
            // result.
            val tp = TextPaint().apply { textSize = resources.displayMetrics.scaledDensity * 15f }
            var widest = 0f
            // Cache measured widths per name (at most 8000 entries).
            for (item in list) {
                val w = nameWidth[item.name] ?: tp.measureText(item.name).also { if (nameWidth.size < 8000) nameWidth[item.name] = it }
                if (w > widest) widest = w
            }
            val density = resources.displayMetrics.density
            // Text column: fit widest name, clamped so it isn't huge or unreadably tiny.
            val textPx = (widest + 96 * density).toInt().coerceIn((190 * density).toInt(), (420 * density).toInt())
            // Categories column: wider in receiver mode.
            val catW = ((if (overReceiver()) 215 else 150) * density).toInt()
            // At density 2 in receiver mode, the total is 492+430+40=962.
            val total = textPx + catW + (20 * density).toInt()
            b.panelChannels.layoutParams.let {
                // Layout params are reassigned only when the width changes, which avoids needless
                // relayout requests.
                if (it.width != total) { it.width = total; b.panelChannels.layoutParams = it }
            }
            b.rvOverChannels.layoutParams.let {
                if (it.width != textPx) { it.width = textPx; b.rvOverChannels.layoutParams = it }
            }
            // The category rail width is set only in receiver mode; otherwise its layout width
            // stays as it is.
            if (overReceiver()) {
                b.rvOverCats.layoutParams.let {
                    if (it.width != catW) { it.width = catW; b.rvOverCats.layoutParams = it }
                }
            }
            panelFixed = true
        } catch (_: Throwable) {}
    }

    // تبديل القناة أثناء فتح اللوحة (على الريسيفر فقط)، مع تأجيل بسيط لتفادي
    // إعادة ضبط المشغّل مع كل خطوة أثناء التصفح السريع.
    // حالة النشاط تُفحص عند التنفيذ الفعلي لا عند الجدولة.
    private fun zapTo(m: Media) {
        try {
            // Runs only on a receiver or forced display, and not when overReceiver() is true.
            if ((!Display.isReceiver(this) && !Display.isForced(this)) || overReceiver()) return
            if (!panelOpen()) return
            // Skips non-live content and reselecting the channel already playing.
            if (this.media?.kind != "live" || m.id == this.media?.id) return

            zapPending = m
            zapTask?.let { zapHandler.removeCallbacks(it) }
            // For example, three zapTo calls 100 ms apart leave only the third runnable, which
            // fires 180 ms after it with that channel.
            val r = Runnable { doZap(zapPending) }
            zapTask = r
            // مهلة قصيرة: مع التصفح السريع لا نُنفّذ إلا عند السكون التقريبي
            zapHandler.postDelayed(r, 180)
        } catch (e: Throwable) {
            // لا نُسقط التطبيق أبداً عند التبديل — أيّ خطأ يُتجاهل بصمت
        }
    }

    // يُنفَّذ بعد انقضاء مهلة الاستقرار — يحمّل القناة المختارة فعلياً
    private fun doZap(m: Media?) {
        try {
            if (m == null) return
            // Checked when the delayed runnable fires, because the activity may have finished
            // during the delay.
            if (isFinishing || isDestroyed) return
            if (this.media?.kind != "live" || m.id == this.media?.id) return
            val newUrls = Repo.urlsFor(m)
            if (newUrls.isEmpty()) return
            // Records the channel under both the browsed list and the channel's own category, so
            // either list can return to it.
            lastByCat[overCatId] = m.id
            lastByCat[m.catId] = m.id
            urls = newUrls; idx = 0
            media = m
            // Unlike switchChannel, this path clears catchup without reloading it and does not
            // save progress, stop the player or reset resumed.
            catchupItems = emptyList(); b.btnCatchup.visibility = View.GONE
            b.tvTitle.text = m.name
            updateFavIcon()
            // إظهار شريط معلومات القناة (بالمهلة + التأثير) — لا لوحة كاملة
            showZapBar(m)
            // إعادة ضبط المشغّل مرة واحدة فقط للقناة المُختارة
            val p = ensurePlayer()
            b.llError.visibility = View.GONE; b.pb.visibility = View.VISIBLE
            // Always starts from the first URL, since idx was just reset.
            p.setMediaItem(mediaItemFor(urls[0])); p.prepare(); p.playWhenReady = true
        } catch (e: Throwable) {
            // لا نُسقط التطبيق أبداً عند التبديل — أيّ خطأ يُتجاهل بصمت
        }
    }

    // إظهار "شريط تعريف القناة" عند التبديل — يختفي وحده بعد لحظات.
    private fun showZapBar(m: Media) {
        try {
            if ((!Display.isReceiver(this) && !Display.isForced(this)) || m.kind != "live") return
            b.tvZapName.text = m.name
            // رقم القناة = ترتيب القناة في قائمتها الفعلية
            val chs = overChannels?.items ?: emptyList()
            // The number comes from the panel's list if it holds the channel, else from the
            // category list, else from the unified list (category "").
            val listed = if (chs.any { it.id == m.id }) chs
                else {
                    val cat = if (overCatId.isBlank()) m.catId else overCatId
                    Repo.items("live", cat).let { l -> if (l.any { it.id == m.id }) l else Repo.items("live", "") }
                }
            // indexOfFirst returns -1 when the channel is absent, so pos is 0 there; the third
            // entry gives 3.
            val pos = listed.indexOfFirst { it.id == m.id } + 1
            val catName = overCats?.items?.firstOrNull { it.first.id == m.catId }?.first?.name
            // Shows number and category joined by a dot, either one alone, or an empty text.
            b.tvZapSub.text = when {
                pos > 0 && !catName.isNullOrBlank() -> "قناة $pos · $catName"
                pos > 0 -> "قناة $pos"
                !catName.isNullOrBlank() -> catName
                else -> ""
            }
            // Hides the subtitle line when no text was built.
            b.tvZapSub.visibility = if (b.tvZapSub.text.isNullOrBlank().not()) View.VISIBLE else View.GONE
            try {
                if (!m.logo.isNullOrBlank())
                    Glide.with(this)
                        .load(Img.normalize(m.logo, 240, 240))
                        .apply(RequestOptions().fitCenter())
                        .into(b.ivZapLogo)
                else Glide.with(this).clear(b.ivZapLogo)
            } catch (_: Throwable) {}

            // Cancels the pending hide and any running animation first, so rapid zaps restart the
            // fade-in from alpha 0 and reset the timer.
            zapBarHide?.let { zapBarHandler.removeCallbacks(it) }
            b.zapBar.animate().cancel()
            b.zapBar.visibility = View.VISIBLE
            b.zapBar.alpha = 0f
            b.zapBar.animate().alpha(1f).setDuration(160).start()
            val r = Runnable {
                try {
                    b.zapBar.animate().alpha(0f).setDuration(240).withEndAction {
                        try { b.zapBar.visibility = View.GONE } catch (_: Throwable) {}
                    }.start()
                } catch (_: Throwable) {}
            }
            zapBarHide = r
            // The bar stays 2800 ms, then fades for 240 ms and is set to GONE.
            zapBarHandler.postDelayed(r, 2800)
        } catch (e: Throwable) {
            // شريط تعريف القناة تجميلي فقط — لا يُسقط التطبيق إن فشل
        }
    }

    private fun zapStep(delta: Int) {
        try {
            val m = media ?: return
            if (m.kind != "live") return
            val cat = if (overCatId.isBlank()) m.catId else overCatId
            var list = Repo.items("live", cat)
            if (list.isEmpty()) list = Repo.items("live", "")  // القائمة الموحّدة
            if (list.isEmpty()) return
            // If the current channel is not in the list, stepping starts from index 0.
            val i = list.indexOfFirst { it.id == m.id }.let { if (it < 0) 0 else it }
            val n = list.size
            // Wraps in both directions; with n=5, i=0 and delta=-1 this gives ((-1)%5+5)%5 = 4,
            // and i=4 with delta=+1 gives 0.
            val next = list[((i + delta) % n + n) % n]
            // A one-channel list maps back to itself, so nothing happens.
            if (next.id == m.id) return
            overCatId = cat   // نحفظ القائمة التي جرى التنقل فيها
            // Calls doZap directly, bypassing the delay and the panel check; doZap's own live and
            // same-channel checks still apply.
            doZap(next)
        } catch (e: Throwable) {
            // لا نُسقط التطبيق أبداً عند التبديل — أيّ خطأ يُتجاهل بصمت
        }
    }

    private fun switchChannel(m: Media) {
        val newUrls = Repo.urlsFor(m)
        // Fails with a toast, before any state changes, when the channel has no URLs.
        if (newUrls.isEmpty()) { toast(getString(R.string.channel_open_failed)); return }
        saveProgress()
        // Errors from stopping the old stream are ignored so the switch still goes on.
        try { player?.stop() } catch (_: Exception) {}
        lastByCat[overCatId] = m.id
        lastByCat[m.catId] = m.id
        urls = newUrls; idx = 0
        media = m; resumed = false
        catchupItems = emptyList(); b.btnCatchup.visibility = View.GONE
        b.tvTitle.text = m.name
        updateFavIcon()
        startPlayback()
        loadCatchup()
        toggleChannelPanel(false)
        // إظهار "شريط معلومات القناة" (على الريسيفر للقنوات المباشرة)
        showZapBar(m)
    }

    // ---------- Seek ----------
    private fun setupSeek() {
        // Treats progress as thousandths of the duration; for example, a 600000 ms stream at
        // progress 250 targets 150000 ms.
        b.seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val p = player ?: return
                val dur = p.duration
                // A duration that is not positive gives no preview, since it cannot be scaled.
                if (dur <= 0) return
                val target = dur * progress / 1000
                b.tvPos.text = formatTime(target)
                showBubble(progress, target)
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {
                scrubbing = true
                // Stops the auto-hide so the controls stay while dragging.
                handler.removeCallbacks(hideBar)
                b.tvBubble.visibility = View.VISIBLE
            }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                scrubbing = false
                b.tvBubble.visibility = View.GONE
                val p = player ?: return
                val dur = p.duration
                // Seeks once on release, not on every progress change during the drag.
                if (dur > 0) safeSeek(dur * (sb?.progress ?: 0) / 1000)
                // Restarts the hide timer that was cancelled when the drag began.
                scheduleHide()
            }
        })
    }

    private fun showBubble(progress: Int, targetMs: Long) {
        b.tvBubble.text = formatTime(targetMs)
        b.tvBubble.visibility = View.VISIBLE
        val w = b.seek.width
        // Centers the bubble over the thumb, using 40 dp as its width before it is measured; with
        // w=1000, progress 500 and an 80 px bubble, x=460.
        val x = (w * progress / 1000f) - (b.tvBubble.width.takeIf { it > 0 } ?: (40 * resources.displayMetrics.density).toInt()) / 2f
        val bubbleW = b.tvBubble.width.takeIf { it > 0 } ?: (40 * resources.displayMetrics.density).toInt()
        // Keeps the bubble within the seek bar's width.
        b.tvBubble.x = x.coerceIn(0f, (w - bubbleW).toFloat())
        // Places the bubble above the bar, by its own height plus 4 px.
        b.tvBubble.y = -b.tvBubble.height.toFloat() - 4
    }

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
            try { b.playerView.setShutterBackgroundColor(Color.TRANSPARENT) } catch (_: Throwable) {}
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
                        // Reaching READY counts as recovered, so the reconnect counters and the
                        // retry pacing start from zero again.
                        reconnectTries = 0; retryCount = 0; firstFailAt = 0L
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
        // own item and state, and one whose url already failed goes on to the next url.
        if (adopting) { adopting = false; b.pb.visibility = View.GONE; pl.playerError?.let { onError(it) }; return }  // adopted player: already playing or failed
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
        scheduleRetry()
    }

    private fun scheduleRetry() {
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
        // Network down on the device → wait for it to return instead of probing. A refused or
        // timed-out connection while the device has a network (a dead host) takes the paced
        // retry, since the network callback would fire at once and retry with no delay.
        if (!networkUp()) {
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
            seekBackAfterDrop()
        } catch (_: Throwable) { scheduleRetry() }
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

    // إعادة كاملة من أول المصادر.
    private fun retry() {
        // Resets the source index and failure bookkeeping before restarting.
        idx = 0
        retryCount = 0
        firstFailAt = 0L
        b.llError.visibility = View.GONE
        // A movie that stalled mid-way goes on from where it stopped, as attemptAgain does.
        lastPosBeforeDrop = player?.currentPosition ?: lastPosBeforeDrop
        startPlayback()
        seekBackAfterDrop()
    }

    // VOD died mid-way? seek to where we were (live has no seek).
    private fun seekBackAfterDrop() {
        if (media?.kind != "live" && lastPosBeforeDrop > 5_000L) player?.seekTo(lastPosBeforeDrop)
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
        TvFocus.dialog(dlg)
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
            if (p.playbackState == Player.STATE_IDLE) return
            val dur = p.duration
            if (dur <= 0) return
            val target = seekTarget.coerceIn(0L, dur)
            // Stamped before seekTo so the 250ms and 400ms windows count from this seek.
            lastSeekAt = android.os.SystemClock.uptimeMillis()
            p.seekTo(target)
            // The seek has landed, so the next press counts from the playing position again.
            seekTarget = -1L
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

    private fun updateFavIcon() {
        val m = media
        // A null `media` counts as not a favourite, so the button is dimmed to 0.45 alpha rather
        // than hidden.
        val isFav = m != null && Store.isFavourite(this, m)
        b.btnFav.alpha = if (isFav) 1f else 0.45f
    }

    /** يبني MediaItem مع MIME type صريح.
     *  لو الرابط واضح الامتداد نحط صيغته يدوياً. */
    private fun mediaItemFor(url: String): MediaItem {
        val builder = MediaItem.Builder().setUri(url)
        val path = url.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        val mime = when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            path.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".mov") -> MimeTypes.VIDEO_MP4
            path.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            path.endsWith(".webm") -> MimeTypes.VIDEO_WEBM
            path.endsWith(".flv") -> MimeTypes.VIDEO_FLV
            path.endsWith(".avi") -> "video/x-msvideo"
            path.endsWith(".mp3") -> MimeTypes.AUDIO_MPEG
            path.endsWith(".aac") || path.endsWith(".m4a") -> MimeTypes.AUDIO_AAC
            path.endsWith(".flac") -> MimeTypes.AUDIO_FLAC
            else -> null
        }
        // An unrecognised extension leaves the MIME type unset, so the player must infer the
        // format from the stream itself.
        if (mime != null) builder.setMimeType(mime)
        return builder.build()
    }

    // ---- كارت المعلومات (movie/series/download): البوستر + الخطة + بادجات الجودة + تقدّم الوقت ----

    private fun showInfoCard(): Boolean {
        val m = media ?: return false
        // Any other kind, such as a live channel, or a null `media` means no info card, and
        // `renderInfoCard` and `updateInfoProgress` both stop here.
        return m.kind == "movie" || m.kind == "series" || m.kind == "download"
    }

    private fun renderInfoCard() {
        if (!showInfoCard()) return
        val m = media ?: return
        // البوستر
        if (!m.logo.isNullOrBlank()) {
            Glide.with(this)
                .load(Img.normalize(m.logo, 720, 405))
                .apply(RequestOptions().centerCrop())
                .into(b.imgInfoPoster)
        }
        b.tvInfoTitle.text = m.name
        val ep = epLabel
        if (ep.isNullOrBlank()) {
            b.tvInfoSub.visibility = View.GONE
        } else {
            b.tvInfoSub.visibility = View.VISIBLE
            b.tvInfoSub.text = ep
        }
        buildBadges()
        updateInfoProgress()
        // الخطة بتتعرض الأول وبعدين بتتبدّل بالترجمة لما توصل
        val plot = m.plot
        if (plot.isNullOrBlank()) {
            b.tvInfoPlot.text = ""
        } else {
            b.tvInfoPlot.text = plot
            // The original plot stays visible until the callback delivers the translation; the
            // `isFinishing` check skips the update if the activity is already closing.
            Translate.auto(this, plot) { tr -> if (!isFinishing) b.tvInfoPlot.text = tr }
        }
    }

    /** 4K/FHD/HD/SD، أبعاد الفيديو، كودك الفيديو/الصوت، عدد القنوات، معدّل الإطارات، الـbitrate —
     *  من الـformats الحالية في الـplayer. */
    private fun buildBadges() {
        val p = player ?: return
        val video = p.videoFormat
        val audio = p.audioFormat
        // بنبني signature من shape الـformats، بنعيد بناء الـviews بس لو اتغيّر (أول مرة / تغيير جودة وقت التشغيل)
        val sig = "${video?.id ?: ""}|${audio?.id ?: ""}"
        // Rebuilding is keyed on format ids only. The first call always passes because
        // `infoBadgesFor` starts empty. Later calls with unchanged ids, including both-null ("|"),
        // leave the existing badges untouched.
        if (sig == infoBadgesFor) return
        infoBadgesFor = sig
        b.llBadges.removeAllViews()
        // With no formats at all, the row is left empty after clearing.
        if (video == null && audio == null) return

        if (video != null) {
            if (video.height > 0) {
                val badge = when {
                    // Buckets by height alone: 1080 gives "FHD", 1000 gives "HD", 480 gives "SD".
                    // Width is only shown in the dimension badge.
                    video.height >= 2160 -> "4K"
                    video.height >= 1440 -> "2K"
                    video.height >= 1080 -> "FHD"
                    video.height >= 720 -> "HD"
                    else -> "SD"
                }
                badge(badge)
                badge("${video.width}x${video.height}")
            }
            codecName(video.sampleMimeType)?.let { badge(it) }
            if (video.frameRate > 0f) badge(String.format(Locale.US, "%.0f fps", video.frameRate))
            // Bitrate is in bits per second, so 4_500_000 renders as "4.5 Mbit/s". Unknown values
            // are skipped because they are not positive.
            if (video.bitrate > 0) badge(String.format(Locale.US, "%.1f Mbit/s", video.bitrate / 1_000_000f))
        }
        if (audio != null) {
            codecName(audio.sampleMimeType)?.let { badge(it) }
            if (audio.channelCount > 0) badge("${audio.channelCount}ch")
        }
    }

    private fun badge(text: String) {
        val tv = TextView(this)
        tv.text = text
        tv.textSize = 10f
        tv.setTextColor(getColor(R.color.cyan))
        tv.setBackgroundResource(R.drawable.bg_chip)
        val p = dp(6)
        tv.setPadding(p, dp(2), p, dp(2))
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.marginEnd = dp(4)
        tv.layoutParams = lp
        b.llBadges.addView(tv)
    }

    /** ترجمة كودك الـMIME (video/avc, video/hevc, audio/mp4a-latm إلخ) لاسم مختصر للبادج. */
    private fun codecName(mime: String?): String? = when (mime) {
        "video/avc" -> "H.264"
        "video/hevc" -> "H.265"
        "video/av01" -> "AV1"
        "video/x-vnd.on2.vp9" -> "VP9"
        "video/mpeg2" -> "MPEG-2"
        "audio/mp4a-latm" -> "AAC"
        "audio/ac3" -> "AC3"
        "audio/eac3" -> "E-AC3"
        "audio/eac3-joc" -> "E-AC3"
        "audio/vnd.dts" -> "DTS"
        "audio/vnd.dts.hd" -> "DTS"
        "audio/opus" -> "Opus"
        "audio/flac" -> "FLAC"
        "audio/mpeg" -> "MP3"
        else -> null
    }

    /** الوقت المنقضي + المتبقّي + وقت النهاية المتوقع (الساعة دلوقتي + المتبقّي). */
    private fun updateInfoProgress() {
        if (!showInfoCard()) return
        val p = player ?: return
        // A negative position is clamped to zero. A non-positive duration, such as an unknown live
        // length, shows elapsed time only.
        val pos = p.currentPosition.coerceAtLeast(0)
        val dur = p.duration
        if (dur <= 0) {
            b.tvInfoProgress.text = formatTime(pos)
            return
        }
        val remaining = (dur - pos).coerceAtLeast(0)
        // The end time is wall clock plus remaining time. For example, 1_800_000 ms left at 9:00
        // PM displays "09:30 PM".
        val endAt = System.currentTimeMillis() + remaining
        val endTime = SimpleDateFormat("hh:mm a", Locale.US).format(Date(endAt))
        b.tvInfoProgress.text = "${formatTime(pos)} · متبقي ${formatTime(remaining)} · يخلص $endTime"
    }

    private fun showQualities() {
        val p = player ?: return
        // لستة بكل الجودات المتاحة في البث الحالي — ديناميكي بالكامل حسب الـtracks اللي في الستريم نفسه
        val videoGroups = p.currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
        // Counts tracks across every video group. Zero or one track means there is nothing to
        // switch to, so a toast is shown and no dialog opens.
        val totalQualities = videoGroups.sumOf { it.length }
        if (totalQualities <= 1) {
            toast("القناة دي بجودة واحدة — مفيش جودات تتبدل")
            return
        }
        val options = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        // تلقائي: يمسح أي override على الفيديو ويرجع لأعلى جودة مدعومة
        options.add("تلقائي — أعلى جودة يدعمها الجهاز")
        // "Auto" drops any pinned video track and forces the highest supported bitrate, undoing a
        // previous manual choice.
        actions.add {
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setForceHighestSupportedBitrate(true)
                .build()
            toast("الجودة: تلقائي")
        }

        videoGroups.forEach { group ->
            for (i in 0 until group.length) {
                val fmt = group.getTrackFormat(i)
                val supported = group.isTrackSupported(i)
                var label = qualityLabel(fmt)
                // Tracks the device cannot play are still listed and selectable, only marked in
                // their label.
                if (!supported) label += " — مش مدعومة على الجهاز"
                options.add(label)
                // `options` and `actions` are appended in lockstep, so the dialog's `which` index
                // runs the action for the same entry. Each lambda captures its own `group` and
                // `i`.
                actions.add {
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                        .build()
                    toast("الجودة: ${qualityLabel(fmt)}")
                }
            }
        }
        val picker = AlertDialog.Builder(this)
            .setTitle(R.string.quality)
            .setItems(options.toTypedArray()) { _, which -> actions[which]() }
            .show()
        TvFocus.dialog(picker)
    }

    private fun qualityLabel(f: androidx.media3.common.Format): String {
        val h = f.height
        val res = when {
            h >= 2160 -> "4K"
            h >= 1440 -> "2K"
            h >= 1080 -> "FHD 1080p"
            h >= 720 -> "HD 720p"
            h >= 576 -> "SD 576p"
            h >= 480 -> "SD 480p"
            // Heights below 480 show as their raw value, for example 360 gives "360p". A zero
            // height falls back to the format's label or a generic word.
            h > 0 -> "${h}p"
            else -> f.label ?: "جودة"
        }
        // Example: 2_500_000 bps appends " · 2.5" followed by the unit text. An unknown bitrate
        // appends nothing.
        val bitrate = if (f.bitrate > 0) " · %.1f ميجا/ث".format(Locale.US, f.bitrate / 1_000_000f) else ""
        return "$res$bitrate"
    }

    /** سرعات تشغيل جاهزة في ExoPlayer (PlaybackParameters) — من 0.5x لغاية 2x. */
    private fun pickSpeed() {
        val p = player ?: return
        val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        val labels = arrayOf("0.5×", "0.75×", "عادي 1×", "1.25×", "1.5×", "2×")
        val current = p.playbackParameters.speed
        // A tolerance of 0.01 absorbs float error. A current speed not in the list yields -1, so
        // no item is pre-checked.
        val checked = speeds.indexOfFirst { kotlin.math.abs(it - current) < 0.01f }
        val dlg = AlertDialog.Builder(this)
            .setTitle("سرعة العرض")
            .setSingleChoiceItems(labels, checked) { d, which ->
                try {
                    p.setPlaybackSpeed(speeds[which])
                    toast("السرعة: ${labels[which]}")
                } catch (_: Throwable) {}
                d.dismiss()
            }
            .show()
        TvFocus.dialog(dlg)
    }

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
                    // A list that arrives after the channel was changed belongs to the old one.
                    if (isDestroyed || media?.id != m.id) return@runOnUiThread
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

    private fun setBarsVisible(visible: Boolean) {
        // Cancelling first means at most one hide is ever pending, so each show restarts the
        // 3-second countdown from zero.
        handler.removeCallbacks(hideBar)
        // ★ Receiver/forcé en live : barres et carte d'info toujours masquées.
        if ((Display.isReceiver(this) || Display.isForced(this)) && media?.kind == "live") {
            try {
                b.topBar.visibility = View.GONE
                b.bottomBar.visibility = View.GONE
                b.cardInfo.visibility = View.GONE
                // ★ Le focus ne doit pas rester sur une vue masquée.
                currentFocus?.clearFocus()
            } catch (_: Throwable) {}
            return
        }
        if (visible && (Display.isReceiver(this) || Display.isForced(this))) {
            // ★ Au réveil de la barre en mode recepteur, donner le FOCUS au
            // bouton PLAY.
            try { b.btnPlayPause.requestFocus() } catch (_: Throwable) {}
        }
        // In receiver or forced mode, the top bar ignores this value and always stays GONE.
        val v = if (visible) View.VISIBLE else View.GONE
        if (!visible && (Display.isReceiver(this) || Display.isForced(this))) {
            // ★ Quand on CACHE les barres, on retire le focus.
            try { currentFocus?.clearFocus() } catch (_: Throwable) {}
        }
        // ★ Receiver/forcé : la top bar reste masquée.
        val receiverSkin = Display.isReceiver(this) || Display.isForced(this)
        val isLive = media?.kind == "live"
        b.topBar.visibility = if (receiverSkin) View.GONE else v
        b.bottomBar.visibility = v
        // Titre (+ épisode) dans la barre en receiver/forcé, hors live et téléchargements.
        try {
            val kind = media?.kind
            // The title appears only for a known kind other than live or download. For example,
            // titleText "X" with epLabel "E2" shows "X · E2", and a blank epLabel shows just "X".
            val showTitle = kind != null && kind != "live" && kind != "download"
            if (receiverSkin && showTitle) {
                b.tvBarTitle.text = if (!epLabel.isNullOrBlank()) "$titleText · $epLabel" else titleText
                b.tvBarTitle.visibility = v
            } else b.tvBarTitle.visibility = View.GONE
        } catch (_: Throwable) {}
        // ★ Receiver/forcé : pas de carte d'info.
        val infoHere = showInfoCard() && !receiverSkin
        b.cardInfo.visibility = if (visible && infoHere) View.VISIBLE else View.GONE
        if (visible && infoHere) {
            renderInfoCard()
            // position juste au-dessus de la barre basse (sans recouvrir les contrôles)
            b.bottomBar.post {
                val lp = b.cardInfo.layoutParams as FrameLayout.LayoutParams
                val bottomGap = b.bottomBar.height + dp(4)
                if (lp.bottomMargin != bottomGap) { lp.bottomMargin = bottomGap; b.cardInfo.layoutParams = lp }
            }
        }
        // Only the show path starts the auto-hide timer; hiding leaves no callback pending.
        if (visible) scheduleHide()
    }
    private fun toggleBars() {
        // ★ LIVE clean : on force tout à disparaître.
        if (liveClean()) { enforceLiveClean(); return }
        // bottomBar visibility is the toggle state because the top bar can stay GONE permanently
        // in receiver mode.
        if (b.bottomBar.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideBar)
            setBarsVisible(false)
        } else setBarsVisible(true)
    }

    /** Vrai en live receiver/forced (tout doit être masqué) + sûr (jamais de throw). */
    private fun liveClean(): Boolean = try {
        (Display.isReceiver(this) || Display.isForced(this)) &&
            media?.kind == "live"
    } catch (_: Throwable) { false }

    /** Cache topBar/bottomBar/cardInfo en live recepteur/force. */
    private fun enforceLiveClean() {
        // The live receiver condition is checked again here, so calling this from anywhere is a
        // no-op outside that mode.
        if (!liveClean()) return
        try {
            var changed = false
            if (b.topBar.visibility != View.GONE) { b.topBar.visibility = View.GONE; changed = true }
            if (b.bottomBar.visibility != View.GONE) { b.bottomBar.visibility = View.GONE; changed = true }
            if (b.cardInfo.visibility != View.GONE) { b.cardInfo.visibility = View.GONE; changed = true }
            // Handler and focus work happens only when a view actually changed from visible to
            // GONE, so repeated calls stay cheap.
            if (changed) {
                handler.removeCallbacks(hideBar)
                // Focus is cleared only when the panel is closed, so a focused item inside an open
                // panel keeps its focus.
                currentFocus?.let { if (!panelOpen()) it.clearFocus() } // n'arrache le focus QUE hors panneau
            }
        } catch (_: Throwable) {}
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideBar)
        // ★ Receiver/forcé en live : pas d'auto-masquage.
        if ((Display.isReceiver(this) || Display.isForced(this)) &&
            media?.kind == "live") return
        // Auto-hide delay is 3000 ms after the last show.
        handler.postDelayed(hideBar, 3000)
    }

    /** True si [v] est un descendant de [container] (ou container lui-même). */
    private fun isInsideView(v: View, container: View): Boolean {
        // The variable is typed Any? because parent returns a ViewParent, and the root's parent is
        // not a View; the walk stops at the first non-View ancestor.
        var cur: Any? = v
        while (cur is View) {
            if (cur === container) return true
            cur = cur.parent
        }
        return false
    }

    /**
     * Gestion UP/DOWN pour le panneau live.
     * - Focus hors panneau → focus sur le premier item
     * - UP/DOWN déplace le focus d'item avec scroll automatique
     * - Les répétitions sont consommées sans action
     * Retourne false si pas de LinearLayoutManager ou d'item focalisé.
     */
    private fun panelKey(event: KeyEvent): Boolean {
        if (!panelOpen()) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_UP &&
            event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN
        ) return false

        // The arrow keys act on whichever list is active: the categories when inCats() is true,
        // otherwise the channels.
        val rv = if (inCats()) b.rvOverCats else b.rvOverChannels
        val cur = currentFocus
        // Si focus hors panneau → force focus dans panneau
        if (cur == null || !isInsideView(cur, rv)) {
            // This focuses the first attached child, which is not necessarily adapter item 0. With
            // no children nothing gets focus, but the key is still consumed.
            rv.getChildAt(0)?.requestFocus()
            return true
        }
        // Anti-rebond : on consomme les repeats sans faire d'action
        if (event.repeatCount > 0) return true

        // Without a LinearLayoutManager, returning false lets the key continue through
        // dispatchKeyEvent.
        val lm = rv.layoutManager as? LinearLayoutManager
            ?: return false
        val focusedView = rv.findContainingItemView(cur) ?: return false
        val pos = rv.getChildAdapterPosition(focusedView)
        val total = rv.adapter?.itemCount ?: 0
        val delta = if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
        val target = pos + delta
        // pos is -1 when the view has no adapter position. At the edges the key is swallowed
        // without moving; for example, with total 5 and pos 4, DOWN gives target 5, which is
        // rejected.
        if (pos < 0 || target < 0 || target >= total) {
            // Edge : ne bouge plus mais consomme l'event
            return true
        }
        // Scroll : aligne le target à 0 offset
        lm.scrollToPositionWithOffset(target, 0)
        // Focus la prochaine vue après le scroll layout
        rv.post {
            try {
                // The view for target exists only after the scroll's layout pass, which is why
                // this lookup runs in a post. Focus prefers the item's btnPlayEp button and falls
                // back to the item view itself.
                val nextHolder = lm.findViewByPosition(target)
                if (nextHolder != null) {
                    val btn = nextHolder.findViewById<View>(R.id.btnPlayEp)
                    (btn ?: nextHolder).requestFocus()
                }
            } catch (_: Throwable) {}
        }
        return true
    }

    /**
     * The stages run in a fixed order and the first stage to return true ends dispatch. Each stage
     * has its own try/catch, so an error in one stage falls through to the next.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ★ PRIORITE ABSOLUE : touche ESCAPE (111) = SORTIE LECTEUR.
        try {
            if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // Both the down and up events of ESCAPE are consumed, but exitPlayer runs only on
                // the first down, not on repeats.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) exitPlayer()
                return true  // ESCAPE consommé QUOI QU'IL ARRIVE
            }
        } catch (_: Throwable) {}

        // ★ Navigation HAUT/BAS dans le panneau.
        try {
            if (panelKey(event)) return true
        } catch (_: Throwable) {}

        // Au moindre appui (LIVE receiver/force exclu).
        try {
            // Outside receiver live mode, any key-down except BACK shows hidden bars when no panel
            // is open. This stage never consumes the key, so the later stages still see it.
            if (!((Display.isReceiver(this) || Display.isForced(this)) && media?.kind == "live")) {
                if (event.action == KeyEvent.ACTION_DOWN &&
                    b.bottomBar.visibility != View.VISIBLE &&
                    event.keyCode != KeyEvent.KEYCODE_BACK &&
                    !panelOpen()  // ★ PAS de barres si panneau live ouvert
                ) setBarsVisible(true)
            }
        } catch (_: Throwable) {}

        // ★ LIVE + panneau FERMÉ : OK (23 DPAD_CENTER / 66 ENTER) OUVRE la liste des chaînes.
        try {
            // In receiver live mode with the panel closed, OK opens the channel panel instead of
            // reaching the focused view.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live" && !panelOpen()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                               event.keyCode == KeyEvent.KEYCODE_ENTER
                    if (isOk) {
                        toggleChannelPanel(true)
                        return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ LIVE receiver/forcé : touches PAGE/CH (92/93/166/167) = sauts de 10 chaînes
        //   (panneau fermé) ou pagination de la liste avec rebouclage (panneau ouvert).
        try {
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live") {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val isPageUp   = event.keyCode == KeyEvent.KEYCODE_PAGE_UP ||
                                     event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                    val isPageDown = event.keyCode == KeyEvent.KEYCODE_PAGE_DOWN ||
                                     event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    // Up maps to -1 and down to +1. With the panel closed this moves 10 channels,
                    // so CHANNEL_DOWN calls zapStep(10). Held-key repeats are consumed without
                    // zapping.
                    val pageStep = when { isPageUp -> -1; isPageDown -> 1; else -> 0 }
                    if (pageStep != 0) {
                        if (!panelOpen()) {
                          if (event.repeatCount == 0) zapStep(pageStep * 10)
                          return true
                        }
                        // With the panel open, the key is consumed only when TvFocus.page reports
                        // success; otherwise it falls through to the later stages.
                        if (TvFocus.page(b.rvOverChannels, pageStep, true)) return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ LIVE receiver/forcé, panneau FERMÉ : HAUT/BAS = chaîne précédente/suivante.
        try {
            // Up and down change the channel by one only while the panel is closed; with the panel
            // open, panelKey has already handled them.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live" && !panelOpen()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.repeatCount == 0) zapStep(-1)
                        return true
                    }
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.repeatCount == 0) zapStep(1)
                        return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ Receiver/forcé : OK (DPAD_CENTER ou ENTER) sur le BOUTON BACK = sortie du lecteur.
        try {
            // OK on btnBack exits only on the first key-down, but its key-up is swallowed as well,
            // so the button's own click handling never runs.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val focused = currentFocus
                if (focused != null && focused.id == R.id.btnBack) {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) exitPlayer()
                    return true   // ★ consomme quoi qu'il arrive
                }
            }
        } catch (_: Throwable) {}

        // ★ Panneau OUVERT en receiver/forcé : touches PAGE/CH = pagination de la liste
        //   des chaînes avec rebouclage, si le focus est dans la liste.
        try {
            // This stage is reached only when no earlier stage consumed the key, for example
            // outside live mode. It pages only if the channel list holds focus.
            if (panelOpen() && event.action == KeyEvent.ACTION_DOWN &&
                (Display.isReceiver(this) || Display.isForced(this))) {
                val pg = when (event.keyCode) {
                    KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
                    else -> 0
                }
                if (pg != 0) {
                    if (TvFocus.focused(b.rvOverChannels) &&
                        TvFocus.page(b.rvOverChannels, pg, true)) return true
                }
            }
        } catch (_: Throwable) {}

        // Every key not consumed above gets normal Android dispatch, including focus movement and
        // BACK.
        return super.dispatchKeyEvent(event)
    }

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

    /**
     * True only for a preview hand-off that is not already underway, on a display that has the
     * inline preview (not a receiver or forced one), with media kind null or "live"; for kind
     * "movie" the player is released as usual.
     */
    private fun canHandBack(): Boolean {
        if (fromPreview && !handingBack && player != null) {
            if (Display.isReceiver(this) || Display.isForced(this)) return false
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
        val isReceiverMode = Display.isReceiver(this) || Display.isForced(this)
        // A null kind, including a null media, counts as live.
        val isLive = media?.kind == "live" || (media?.kind == null)
        // The pending hideBar is cancelled so it cannot fire after the bars are already hidden;
        // the key is consumed and the activity stays open.
        if (isReceiverMode && !isLive && b.bottomBar.visibility == View.VISIBLE) {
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
        // onPause paused the player; a live channel has no play button, so it plays on here.
        if (media?.kind == "live" && !handingBack) player?.play()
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
        // Cleared only if running still points to this instance, so a newer activity's reference is
        // kept.
        if (running === this) running = null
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

    /**
     * These fields outlive any one activity. poster is volatile, so a bitmap written on another
     * thread is seen by the main thread.
     */
    companion object {
        private const val EXTRA_EP = "ep"
        private const val EXTRA_MEDIA = "media"
        private const val EXTRA_SUB = "sub"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URLS = "urls"
        private var adopt: ExoPlayer? = null
        private var running: PlayerActivity? = null
        private var pendingFromPreview = false
        // Thumbnail shown over the player until the first frame arrives; consumed by showPoster().
        @Volatile var poster: Bitmap? = null

        /** Tear down whatever stream is running, if any. */
        fun stopAll() {
            // running is cleared before teardown, so a second call returns here and does nothing.
            val a = running ?: return
            running = null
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
                putStringArrayListExtra(EXTRA_URLS, ArrayList(urls))
                putExtra(EXTRA_TITLE, title)
                media?.let { putExtra(EXTRA_MEDIA, it.toJson().toString()) }
                subtitle?.let { putExtra(EXTRA_SUB, it) }
                epLabel?.let { putExtra(EXTRA_EP, it) }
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
}
