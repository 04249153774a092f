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

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.EpgItem
import com.eltetix.player.data.Media
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ActivityPlayerBinding
import org.json.JSONObject
import java.util.HashMap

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
    override fun attachBaseContext(newBase: android.content.Context) {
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
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Registers this instance statically and copies the pending preview flag set before
        // launch.
        live = this
        fromPreview = pendingFromPreview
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
        media?.let { if (it.kind != "live" && it.kind != "download") requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }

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
        private var live: PlayerActivity? = null
        private var pendingFromPreview = false
        @Volatile private var poster: Bitmap? = null
    }
}
