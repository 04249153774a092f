/*
 * Drives a media playback screen around a single ExoPlayer and the current `media` entry. Stream
 * URLs are turned into media items with an explicit MIME type. Movie, series and download entries
 * get an info card with a poster, an episode subtitle, format badges, timing and a plot that is
 * replaced by its translation when it arrives. Dialogs let the user pin a video track or change
 * playback speed. The info card, badge and picker methods read the shared `player` and `media`
 * fields and return early while either is null.
 */
package com.eltetix.player.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.eltetix.player.R
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Store
import com.eltetix.player.data.Translate
import com.eltetix.player.databinding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding
    /**
     * Every method that needs the player returns early while this is null, so each one is a no-op
     * before the player exists.
     */
    private var player: ExoPlayer? = null
    /**
     * Episode subtitle for the info card; null or blank hides the subtitle view instead of showing
     * empty text.
     */
    private var epLabel: String? = null
    private var media: Media? = null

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
        // `infoBadgesFor` starts null. Later calls with unchanged ids, including both-null ("|"),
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

    /**
     * Last format signature rendered by `buildBadges`. It is null until the first call, which
     * forces an initial build.
     */
    private var infoBadgesFor: String? = null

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

}
