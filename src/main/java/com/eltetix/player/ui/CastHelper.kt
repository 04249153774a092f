/*
 * Wraps Google Cast for the player. available probes whether the shared CastContext can be
 * obtained, showChooser presents a dialog holding a MediaRouteButton filtered by selector, and
 * castUrl loads a URL into an already-connected session. A device is picked in the chooser;
 * castUrl only sends once a session is connected and otherwise returns false.
 */
package com.eltetix.player.ui

import android.app.Activity

import androidx.appcompat.app.AlertDialog
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.framework.CastContext

/**
 * بث للتلفزيون عن طريق Google Cast: حوار فيه MediaRouteButton لاختيار الجهاز،
 * وإرسال رابط التشغيل للجلسة المتصلة.
 */
object CastHelper {

    /** فلتر أجهزة الكاست اللي بيدوّر عليها زر اختيار الجهاز. */
    fun selector(): MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        ).build()

    /**
     * Any exception while obtaining the shared CastContext is treated as Cast being unavailable.
     */
    fun available(activity: Activity): Boolean =
        try { CastContext.getSharedInstance(activity); true } catch (_: Exception) { false }

    /**
     * يبعت الرابط للتلفزيون لو في جلسة كاست متصلة.
     * يرجع true لو اتبعت، false لو مفيش جلسة متصلة أو حصل خطأ.
     */
    fun castUrl(activity: Activity, url: String, title: String): Boolean {
        // A blank URL, a missing or unconnected session, or any thrown exception all make this
        // return false.
        if (url.isBlank()) return false
        return try {
            val castContext = CastContext.getSharedInstance(activity)
            val session = castContext.sessionManager.currentCastSession ?: return false
            if (!session.isConnected) return false

            // The type is chosen by substring. Any URL containing .m3u8, in any letter case, is
            // sent as HLS, and everything else as MP4.
            val contentType =
                if (url.contains(".m3u8", ignoreCase = true)) "application/vnd.apple.mpegurl"
                else "video/mp4"

            val mediaInfo = MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(contentType)
                .build()

            session.remoteMediaClient?.load(mediaInfo)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun showChooser(activity: Activity, hint: Boolean) {
        // Without Cast, a plain message dialog is shown instead and focus is set up on it for
        // remote navigation.
        if (!available(activity)) {
            val fb = AlertDialog.Builder(activity)
                .setMessage("البث للتلفزيون محتاج جوجل كاست متاح على الجهاز")
                .setPositiveButton("تمام", null).show()
            TvFocus.dialog(fb); return
        }
        val router = MediaRouteButton(activity).apply {
            setRouteSelector(selector())
            val pad = (16 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        // hint selects the longer message explaining that casting starts from inside the player.
        val dlg = AlertDialog.Builder(activity)
            .setTitle("بث للتلفزيون")
            .setMessage(
                if (hint)
                    "اختار التلفزيون. البث بيشتغل من جوة المشغل — افتح القناة أو الفيلم وبعدها اضغط أيقونة البث."
                else
                    "اختار التلفزيون من القائمة"
            )
            .setView(router)
            .setNegativeButton("قفل", null)
            .create()
        dlg.show()
        TvFocus.dialog(dlg)
    }
}
