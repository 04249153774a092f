/*
 * Keeps the display mode (phone or smart screen) in private preferences and derives layout and
 * device parameters from it. profileId is the single reader: it resolves the stored value, maps
 * old or "auto" values to "phone" or "smart", and writes the result back, so most other methods go
 * through it. setProfile and set are the writers; a force_tv resource flag overrides both.
 * detected measures the hardware separately, and wrap, gridCols, orientationFor and
 * applyOrientation turn the active profile into UI settings.
 */
package com.eltetix.player.data

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import com.eltetix.player.R
import com.eltetix.player.ui.SettingsSheet

/** تكيُّف العرض: وضع العرض (phone/smart) المختار وبروفايلات الأجهزة المقيسة. */
object Display {
    private const val PREFS = "eltetix_display"
    /** ملفّ العرض الفعّال */
    private const val PKEY = "profile"
    /**
     * Older key that holds the mode ("tv" or "phone"); it is still read as a fallback and kept in
     * step with PKEY on every write.
     */
    private const val KEY = "mode"
    /**
     * Set to true only by setProfile, so hasChosen can tell whether a profile was ever saved
     * through the setter.
     */
    private const val CHOSEN = "mode_chosen"

    // مفاتيح نمط العرض
    const val TV = "tv"
    const val PHONE = "phone"
    /** قيمة محفوظة قديمة في PKEY تُعامَل كشاشة سمارت */
    private const val RECEIVER = "receiver"

    /**
     * A display profile: cols is the default grid column count, sitting between minCols and
     * maxCols in every listed profile.
     */
    data class Profile(
        val id: String,
        val label: String,
        val cols: Int,
        val minCols: Int,
        val maxCols: Int,
        val fontScale: Float,
        val maxHeight: Int,   // أقصى ارتفاع تحليلٍ طلبي
        val maxBitrate: Int,  // حدّ النطاق
    )

    /** نمطا العرض المتاحان للاختيار */
    val PROFILES = listOf(
        Profile("phone", "وضع الهاتف", 2, 2, 4, 1.00f, 1080, 8_000_000),
        Profile("smart", "وضع شاشة سمارت", 6, 2, 8, 1.00f, 1080, 10_000_000),
    )

    /** بروفايلات الأجهزة حسب القياس */
    private val DEVICES = listOf(
        Profile("dev-4k", "شاشة 4K", 6, 5, 8, 1.12f, 2160, 25_000_000),
        Profile("dev-1080", "شاشة 1080p", 6, 4, 7, 1.06f, 1080, 12_000_000),
        Profile("dev-720", "شاشة 720p", 4, 3, 5, 1.00f, 720, 6_000_000),
        Profile("dev-phone", "هاتف", 2, 2, 4, 1.00f, 1080, 8_000_000),
        Profile("dev-low", "جهاز ضعيف", 2, 2, 3, 0.95f, 720, 3_000_000),
    )
    /**
     * Unknown ids fall back to DEVICES[3], the "dev-phone" profile.
     */
    private fun dev(id: String) = DEVICES.firstOrNull { it.id == id } ?: DEVICES[3]
    private fun sp(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = modeFor(profileId(ctx))

    /**
     * Any value other than PHONE, including "tv" or an unknown string, is stored as SMART.
     */
    fun set(ctx: Context, m: String) {
        setProfile(ctx, if (m != PHONE) SMART else PHONE)
    }

    // علم مورد يفرض وضع الشاشة؛ false عند التعذّر
    private fun forcedTv(ctx: Context) = runCatching { ctx.resources.getBoolean(R.bool.force_tv) }.getOrDefault(false)

    /** ملفّ العرض الفعّال: يُقرأ PKEY ثم KEY القديم، ويُحوَّل «auto» إلى نمط فعلي ويُحفظ الناتج */
    fun profileId(ctx: Context): String {
        if (forcedTv(ctx)) return SMART // الفرض = شاشة سمارت
        val p = sp(ctx)
        // PKEY wins over the older KEY, and a store with neither key reads as PHONE.
        val raw = Prefs.str(p, PKEY, null) ?: Prefs.str(p, KEY, null) ?: PHONE
        val id = when (raw) {
            RECEIVER, TV, SMART -> SMART
            "auto" -> if (wideEnough(ctx)) SMART else PHONE
            else -> PHONE
        }
        val mode = modeFor(id)
        // Rewrites both keys when either differs from the resolved pair, so "auto", "receiver" or
        // a lone legacy KEY get replaced by a concrete id on first read.
        if (Prefs.str(p, PKEY, null) != id || Prefs.str(p, KEY, null) != mode) {
            runCatching { p.edit().putString(PKEY, id).putString(KEY, mode).apply() }
        }
        return id
    }

    /**
     * Only "phone" maps to PHONE; every other id, e.g. "smart", maps to TV.
     */
    private fun modeFor(id: String): String = if (id == PHONE) PHONE else TV

    /** هل هذا الجهاز «استقبال» — فرض المورد أو ملفّ RECEIVER */
    fun isReceiver(ctx: Context): Boolean = profileId(ctx) == RECEIVER || forcedTv(ctx)

    fun setProfile(ctx: Context, id: String) {
        if (forcedTv(ctx)) return // مفروض: لا تغيير
        // Ids not in PROFILES are saved as PHONE.
        val pid = if (PROFILES.any { it.id == id }) id else PHONE
        runCatching {
            sp(ctx).edit()
                .putString(PKEY, pid)
                .putString(KEY, modeFor(pid)).putBoolean(CHOSEN, true).apply()
        }
    }

    /**
     * A failed preferences read counts as chosen, and a forced screen always counts as chosen.
     */
    fun hasChosen(ctx: Context): Boolean = if (forcedTv(ctx)) true
        else runCatching { sp(ctx).getBoolean(CHOSEN, false) }.getOrDefault(true)

    private fun wideEnough(ctx: Context): Boolean = runCatching {
        val cfg = ctx.resources.configuration
        val dm = ctx.resources.displayMetrics
        // Example: 1920 px at density 2.0 is 960 dp, which passes the 700 dp test.
        val dp = if (dm.density > 0f) dm.widthPixels / dm.density else 0f
        // وضع TV أو عرض واسع
        (cfg.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || dp >= 700f
    }.getOrDefault(false)

    private fun lowRam(ctx: Context): Boolean = runCatching {
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
    }.getOrDefault(false)

    /**
     * Falls back to 4, which counts as a weak device in detected.
     */
    private fun cores(): Int = runCatching { Runtime.getRuntime().availableProcessors() }.getOrDefault(4)

    /** بروفايل الجهاز حسب القياس الفعلي للشاشة والعتاد */
    fun detected(ctx: Context): Profile {
        val cfg = ctx.resources.configuration
        val dm = ctx.resources.displayMetrics
        val density = if (dm.density > 0f) dm.density else 1f
        val wdp = if (cfg.screenWidthDp > 0) cfg.screenWidthDp.toFloat() else dm.widthPixels / density
        val maxDim = if (cfg.screenWidthDp > 0 && cfg.screenHeightDp > 0)
            maxOf(cfg.screenWidthDp, cfg.screenHeightDp)
        else Math.round(maxOf(dm.widthPixels, dm.heightPixels) / density)
        val tv = isTv(ctx)
        return when {
            (lowRam(ctx) || cores() <= 4) && !tv && wdp < 600 -> dev("dev-low")
            // maxDim is in dp; e.g. 1920x1080 px at density 1.5 gives 1280 dp and picks dev-4k,
            // while 1280 px at density 1.0 picks it too.
            tv && maxDim >= 1280 -> dev("dev-4k")
            tv && maxDim >= 960 -> dev("dev-1080")
            tv -> dev("dev-720")
            else -> dev("dev-phone")
        }
    }

    /** البروفايل الفعّال — لا يُسقط الواجهة؛ يُعاد البروفايل الأول عند أي خطأ */
    fun profile(ctx: Context): Profile = try {
        // A stored id missing from PROFILES, or any exception from the lookup, yields PROFILES[0],
        // the phone profile.
        PROFILES.firstOrNull { it.id == profileId(ctx) } ?: PROFILES[0]
    } catch (_: Exception) { PROFILES[0] }

    /**
     * safeCols guards the value, so the result is always 1..8.
     */
    fun gridCols(ctx: Context): Int = safeCols(try { profile(ctx).cols } catch (_: Exception) { 2 })
    fun isSmart(ctx: Context): Boolean = profileId(ctx) == SMART
    fun profileLabel(ctx: Context): String = profile(ctx).label

    /**
     * طبّق fontScale البروفايل على السياق كي تتناسب الأحجام مع وضع العرض المختار
     * (مضروباً في إعداد حجم خط النظام). آمن: عند أي خطأ يُعاد السياق كما هو.
     */
    fun wrap(base: Context): Context = runCatching {
        val p = profile(base)
        // Both PROFILES entries have fontScale 1.0, so this returns base unchanged for them.
        if (p.fontScale == 1.0f) return@runCatching base
        val cfg = Configuration(base.resources.configuration)
        // Multiplies rather than replaces, keeping the user's system font size.
        cfg.fontScale *= p.fontScale
        base.createConfigurationContext(cfg)
    }.getOrDefault(base)

    fun isTv(ctx: Context): Boolean = mode(ctx) == TV

    /** هامش آمن حول الحواف بالبكسل؛ 32 عند التعذّر */
    fun safePad(ctx: Context): Int = runCatching {
        val dm = ctx.resources.displayMetrics
        // Takes the larger of 3.5% of the short side and 24 dp, then adds 8 dp; e.g. 1080x1920 at
        // density 3 gives max(37, 72) + 24 = 96 px.
        maxOf((minOf(dm.widthPixels, dm.heightPixels) * 0.035f).toInt(), (24 * dm.density).toInt()) +
            (8 * dm.density).toInt()
    }.getOrDefault(32)

    fun isForced(ctx: Context): Boolean = forcedTv(ctx)

    /** الاتجاه المطلوب للنشاط (شاشة عريضة → أفقي، هاتف → عمودي) */
    fun orientationFor(ctx: Context): Int = if (mode(ctx) == TV)
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

    /** أصغر عرض بالـdp للواجهة؛ 360 عند التعذّر */
    fun smallestWidthDp(ctx: Context): Int = runCatching {
        val cfg = ctx.resources.configuration
        if (cfg.smallestScreenWidthDp > 0) cfg.smallestScreenWidthDp
        else {
            val dm = ctx.resources.displayMetrics
            val density = if (dm.density > 0f) dm.density else 1f
            Math.round(minOf(dm.widthPixels, dm.heightPixels) / density)
        }
    }.getOrDefault(360)

    /** طبّق اتجاه العرض على النشاط إن اختلف عن الحالي */
    fun applyOrientation(a: android.app.Activity) {
        runCatching {
            val o = if (mode(a) == TV) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Writes only on a change, so calling this repeatedly does not issue a new orientation
            // request each time.
            if (a.requestedOrientation != o) a.requestedOrientation = o
        }
    }

    /**
     * حجم الشاشة الحقيقي [عرض, ارتفاع] بالبكسل:
     * API 30+ ⇒ maximumWindowMetrics، وإلا ⇒ Display.getRealSize(Point).
     * null عند التعذّر.
     */
    @Suppress("DEPRECATION")
    fun displaySize(a: android.app.Activity): IntArray? {
        runCatching {
            // return inside runCatching leaves displaySize directly, because runCatching is
            // inline; an exception or zero-sized bounds falls through to the older path.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                val dm = a.display
                if (dm != null) {
                    val b = a.createDisplayContext(dm).getSystemService(android.view.WindowManager::class.java)
                        ?.maximumWindowMetrics?.bounds
                    if (b != null && b.width() > 0 && b.height() > 0) return intArrayOf(b.width(), b.height())
                }
            }
        }
        runCatching {
            val p = android.graphics.Point()
            // Uses the deprecated defaultDisplay API, covered by the Suppress annotation; zero
            // dimensions are rejected and the method returns null.
            a.windowManager.defaultDisplay.getRealSize(p)
            if (p.x > 0 && p.y > 0) return intArrayOf(p.x, p.y)
        }
        return null
    }

    fun label(ctx: Context): String = profileLabel(ctx)

    /** نافذة اختيار نمط العرض؛ يُحفظ الاختيار ثم يُستدعى onDone */
    fun picker(activity: android.app.Activity, onDone: () -> Unit) {
        // Marks the current profile; coerceAtLeast(0) checks the first row when the id is not
        // found.
        val cur = PROFILES.indexOfFirst { it.id == profileId(activity) }.coerceAtLeast(0)
        val rows = PROFILES.mapIndexed { i, p ->
            SettingsSheet.Row(R.drawable.ic_fullscreen, p.label, false, i == cur)
        }
        // The callback index matches PROFILES order because rows were built from the same list.
        SettingsSheet.show(activity, "وضع العرض", "الحالي: ${profileLabel(activity)}", rows) { i ->
            setProfile(activity, PROFILES[i].id)
            onDone()
        }
    }

    /**
     * Values outside 1..8, including 0 and negatives, become 2.
     */
    fun safeCols(n: Int): Int = if (n in 1..8) n else 2

    /** معرّف بروفايل شاشة سمارت */
    private const val SMART = "smart"
}
