/*
 * Handles channel changes and seeking for the player screen. On a receiver or forced display with
 * the panel open, zapTo delays each live channel change by 180 ms, so only the last choice during
 * fast browsing reaches doZap. doZap and zapStep change channel without closing anything, while
 * switchChannel saves progress, stops the player, restarts playback, reloads catchup and closes
 * the panel. Both paths share media, urls, idx, overCatId and lastByCat, and both show the channel
 * info bar. The seek bar maps its progress to the player's duration in thousandths, shows a time
 * bubble while dragging and seeks only on release.
 */
package com.eltetix.player.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.databinding.ActivityPlayerBinding

class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    private var player: ExoPlayer? = null
    private var media: Media? = null
    /**
     * The stream URLs for the current media, with idx as the position in them; both switch paths
     * reset idx to 0.
     */
    private var urls = listOf<String>()
    private var idx = 0
    private var resumed = false
    private var catchupItems = listOf<com.eltetix.player.data.EpgItem>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only between the start and stop of a seek-bar drag, so hideBar leaves the controls
     * visible while the user scrubs.
     */
    private var scrubbing = false
    // يُخفي شريط التحكم بعد انتهاء المهلة
    private val hideBar = Runnable { if (!scrubbing) b.controls.visibility = View.GONE }
    // ===== ريموت تلفزيون: تبديل القناة أثناء المشاهدة =====
    private var overCatId: String = ""
    /**
     * The adapters' items are read by showZapBar for the channel number and category name, and may
     * be null.
     */
    private var overCats: com.eltetix.player.ui.RailAdapter? = null
    private var overChannels: com.eltetix.player.ui.ChannelAdapter? = null
    // نحفظ آخر قناة في كل قائمة لإعادتك لها
    private val lastByCat = HashMap<String, String>()
    // ===== تأجيل تبديل الريسيفر: لا نُعيد ضبط المشغّل إلا بعد الاستقرار =====
    private var zapPending: com.eltetix.player.data.Media? = null
    /**
     * Keeps the last scheduled runnable so each new zapTo can cancel it before scheduling another.
     */
    private var zapTask: Runnable? = null
    private val zapHandler = Handler(Looper.getMainLooper())
    private val zapBarHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending fade-out so a new zap bar cancels the previous hide instead of stacking
     * timers.
     */
    private var zapBarHide: Runnable? = null

    // تبديل القناة أثناء فتح اللوحة (على الريسيفر فقط)، مع تأجيل بسيط لتفادي
    // إعادة ضبط المشغّل مع كل خطوة أثناء التصفح السريع.
    // حالة النشاط تُفحص عند التنفيذ الفعلي لا عند الجدولة.
    private fun zapTo(m: com.eltetix.player.data.Media) {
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
    private fun doZap(m: com.eltetix.player.data.Media?) {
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
            val item = mediaItemFor(urls[0])
            p.setMediaItem(item); p.prepare(); p.playWhenReady = true
        } catch (e: Throwable) {
            // لا نُسقط التطبيق أبداً عند التبديل — أيّ خطأ يُتجاهل بصمت
        }
    }

    // إظهار "شريط تعريف القناة" عند التبديل — يختفي وحده بعد لحظات.
    private fun showZapBar(m: com.eltetix.player.data.Media) {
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
                    com.bumptech.glide.Glide.with(this)
                        .load(com.eltetix.player.data.Img.normalize(m.logo, 240, 240))
                        .apply(com.bumptech.glide.request.RequestOptions().fitCenter())
                        .into(b.ivZapLogo)
                else b.ivZapLogo.setImageDrawable(null)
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

}
