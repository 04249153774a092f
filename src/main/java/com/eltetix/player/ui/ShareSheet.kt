/*
 * Builds a dialog that offers several ways to send a stream URL to a TV: Google Cast, a DLNA
 * device list, screen mirroring, copying the link, and the system share chooser. `show` builds the
 * dialog shell first. It then fills a swappable `body` container through `fill()`. `showDevices`
 * replaces that content with a DLNA discovery list, and its back link calls `fill()` again to
 * restore the first step. All entries are made by `row`, whose click handler runs the action only
 * when the row is enabled. Any work off the main thread posts its results back through
 * `runOnUiThread`.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.eltetix.player.R
import com.eltetix.player.data.Dlna
import com.eltetix.player.data.Glass
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Skins

/**
 * Sheet for sending the current stream to a TV: Google Cast, DLNA / UPnP,
 * screen mirroring, copying the link or the system share sheet.
 *
 * `onSent` fires when a hand-off to Cast or a DLNA device starts, so the
 * caller can stop local playback.
 */
object ShareSheet {

    fun show(
        a: Activity,
        url: String?,
        title: String,
        live: Boolean,
        onSent: (() -> Unit)? = null
    ) {
        // Converts dp to pixels, truncating toward zero; at density 2.75, dp(3) = 8.25 → 8 px.
        fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()

        // The row click lambdas capture this variable, and it is assigned before any row is built
        // or clicked.
        var dialog: Dialog
        // This is the only region that `fill` and `showDevices` clear and rebuild; the header
        // above it and the close link below it stay put.
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_sheet)
            setPadding(dp(16), dp(16), dp(16), dp(12))
            addView(TextView(a).apply {
                text = "المشاركة على التلفزيون"
                setTextColor(a.getColor(R.color.cyan))
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
            })
            addView(TextView(a).apply {
                // A null or blank URL shows a prompt in place of the title line; a blank title
                // falls back to a fixed phrase.
                text = if (url.isNullOrBlank()) "اختار قناة أو فيلم وشغّله الأول، وبعدها شارك من هنا"
                else "اللي هيتشارك: ${title.ifBlank { "اللي شغال دلوقتي" }}"
                setTextColor(a.getColor(R.color.b_dim))
                textSize = 11.5f
                setPadding(0, dp(6), 0, dp(10))
            })
            addView(body)
        }

        dialog = Dialog(a, Skins.dialogThemeRes(a))
        val scroll = ScrollView(a).apply {
            setBackgroundColor(Color.TRANSPARENT)
            addView(root)
        }
        dialog.setContentView(scroll)

        // Rebuilds the first step. It is called once at startup and again as the back action from
        // the DLNA device list.
        fun fill() {
            body.removeAllViews()
            val haveUrl = !url.isNullOrBlank()

            // ----- Google Cast -----
            val castOk = CastHelper.available(a)
            // The Cast row is enabled by Cast availability alone, not by `haveUrl`, so its action
            // checks the URL itself after dismissing.
            body.addView(row(
                a,
                "Google Cast",
                if (castOk) "متاح" else "غير متاح",
                castOk,
                "كروم كاست أو أندرويد TV على نفس الشبكة",
                castOk
            ) {
                try {
                    dialog.dismiss()
                    if (url.isNullOrBlank()) return@row
                    // `onSent` fires before the cast attempt, so the caller stops local playback
                    // even if the direct cast falls back to the chooser.
                    onSent?.invoke()
                    if (CastHelper.castUrl(a, url, title)) {
                        toast(a, "بيتبعت للتلفزيون")
                    } else {
                        // Direct cast failed; let the user pick a device.
                        CastHelper.showChooser(a, true)
                    }
                } catch (_: Throwable) {
                    toast(a, "مش قادر أبعت للتلفزيون")
                }
            })

            // ----- DLNA / UPnP -----
            val wifi = onWifi(a)
            // `dlnaOk` only colours the state pill; the row's enabled flag is `haveUrl`, so DLNA
            // can still be opened without Wi-Fi or for live streams.
            val dlnaOk = wifi && !live
            val dlnaState = when {
                !wifi -> "محتاج واي فاي"
                live -> "اللايف مش مضمون"
                else -> "متاح"
            }
            val dlnaNote = if (live)
                "شاشات LG وسامسونج — للأفلام والمسلسلات، واللايف مضمون مع عرض الشاشة"
            else
                "شاشات LG وسامسونج والشاشات اللي بتدعمه — للأفلام والمسلسلات"
            // This row does not dismiss the dialog; it swaps `body` to the device list, with
            // `::fill` as the way back.
            body.addView(row(a, "DLNA / UPnP", dlnaState, dlnaOk, dlnaNote, haveUrl) {
                try {
                    if (url.isNullOrBlank()) return@row
                    showDevices(a, dialog, body, ::dp, url, title, live, onSent, ::fill)
                } catch (_: Throwable) {
                    toast(a, "مش قادر أدور على الشاشات")
                }
            })

            // ----- Mirror -----
            body.addView(row(a, "عرض الشاشة (Miracast)", "متاح", true,
                "أي شاشة وأي نوع — بيفتح إعدادات العرض اللاسلكي، وهو المضمون مع اللايف",
                true) {
                // Mirroring needs no URL, so this row is always enabled and dismisses before
                // launching.
                try {
                    dialog.dismiss()
                    if (!Mirror.launch(a)) {
                        toast(a, a.getString(R.string.mirror_unavailable))
                    }
                } catch (_: Throwable) {
                    toast(a, a.getString(R.string.mirror_unavailable))
                }
            })

            // ----- Plain links -----
            body.addView(row(a, "نسخ لينك القناة", "بيشتغل دايمًا", true,
                "تنسخ اللينك وتحطه في أي مشغل على التلفزيون", haveUrl) {
                // Blank URLs never reach here, because the row is disabled when `haveUrl` is
                // false; this check also smart-casts `url` to non-null.
                if (url == null) return@row
                try {
                    val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("stream", url))
                    toast(a, "اتنسخ")
                } catch (_: Exception) { toast(a, "مش قادر أنسخ") }
            })
            body.addView(row(a, "مشاركة عبر تطبيق تاني", "متاح", true,
                "شيت المشاركة بتاع النظام — أي تطبيق على الموبايل أو التلفزيون يستقبل اللينك",
                haveUrl) {
                if (url == null) return@row
                try {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, url)
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                    a.startActivity(Intent.createChooser(send, "مشاركة اللينك"))
                } catch (_: Exception) { toast(a, "مفيش تطبيق بيستقبل اللينك") }
            })
        }

        // Appended to `root` after `body`, so the close link stays at the bottom whichever step
        // `body` shows; it must be called only once.
        fun close() {
            root.addView(TextView(a).apply {
                text = "قفل"
                setTextColor(a.getColor(R.color.cyan))
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding(0, dp(14), 0, dp(6))
                setOnClickListener { dialog.dismiss() }
            })
        }

        fill()
        close()
        try {
            // The dialog is shown first, and the TV focus and glass styling are applied
            // afterwards; a throw from any of the three becomes a toast.
            dialog.show()
            TvFocus.dialog(dialog)
            Glass.style(dialog)
        } catch (_: Throwable) {
            // Report instead of crashing.
            toast(a, "مش قادر أفتح نافذة المشاركة")
        }
    }

    // ----- DLNA device list (second step) ---------------------------------

    private fun showDevices(
        activity: Activity,
        dialog: Dialog,
        body: LinearLayout,
        dp: (Int) -> Int,
        url: String,
        title: String,
        live: Boolean,
        onSent: (() -> Unit)?,
        back: () -> Unit
    ) {
        // Clears the first step's rows so the back link, status text, progress bar and device list
        // replace them inside the same dialog.
        body.removeAllViews()

        body.addView(TextView(activity).apply {
            text = "‹ رجوع"
            setTextColor(activity.getColor(R.color.cyan))
            textSize = 13f
            setPadding(0, 0, 0, dp(8))
            setOnClickListener { back() }
        })
        body.addView(TextView(activity).apply {
            text = "بيدور على شاشات على نفس الشبكة…"
            setTextColor(activity.getColor(R.color.b_dim))
            textSize = 12f
            setPadding(0, dp(4), 0, dp(6))
        })

        // Spinner-ish placeholder so the wait is visible.
        val bar = ProgressBar(activity, null,
            android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }
        body.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)))

        val list = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, 0)
        }
        body.addView(list)

        // Discovery runs on a plain background thread so the UI thread is not blocked; the result
        // is handed back through `runOnUiThread`.
        Thread {
            val found = Dlna.discover()
            activity.runOnUiThread {
                // The activity may have gone away while we searched.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // The bar and any earlier list content are removed before the result is shown, so
                // exactly one outcome appears.
                body.removeView(bar)
                list.removeAllViews()

                if (found.isEmpty()) {
                    list.addView(TextView(activity).apply {
                        text = "مفيش شاشة DLNA ردّت. اتأكد إن الموبايل والتلفزيون على " +
                            "نفس الواي فاي، وإن الشاشة بتدعم DLNA. لو مش بتدعمه، " +
                            "استخدم «عرض الشاشة»."
                        setTextColor(activity.getColor(R.color.b_dim))
                        textSize = 12.5f
                        setPadding(0, dp(8), 0, dp(4))
                    })
                    // With no devices found, only the help text is shown and the live-stream
                    // warning is skipped.
                    return@runOnUiThread
                }

                if (live) {
                    list.addView(TextView(activity).apply {
                        text = "تنبيه: القنوات اللايف مش مضمونة على DLNA — الأفلام " +
                            "والمسلسلات هي اللي بتشتغل."
                        setTextColor(activity.getColor(R.color.red))
                        textSize = 11.5f
                        setPadding(0, dp(4), 0, dp(6))
                    })
                }
                for (d in found) {
                    // Device rows pass an empty state, so no pill is drawn, and the device's
                    // `control` value is shown as the note line.
                    list.addView(row(activity, d.name, "", true, d.control, true) {
                        // As with Cast, `onSent` fires and the dialog closes before playback is
                        // attempted, so a failure is reported only by toast.
                        onSent?.invoke()
                        dialog.dismiss()
                        toast(activity, "بيتبعت لـ ${d.name}…")
                        Thread {
                            // `Dlna.play` runs on its own thread; a null result is treated as
                            // success and anything else as failure.
                            val err = Dlna.play(d, url, title)
                            activity.runOnUiThread {
                                if (err == null)
                                    toast(activity, "بيتشغل على ${d.name}")
                                else
                                    toast(activity, "الشاشة مش عارفة تشغله " +
                                        "— جرّب «عرض الشاشة»")
                            }
                        }.start()
                    })
                }
            }
        }.start()
    }

    // ----- One row ----------------------------------------------------------

    private fun row(
        activity: Activity,
        label: String,
        state: String,
        stateOk: Boolean,
        note: String,
        enabled: Boolean,
        onSelect: () -> Unit
    ): View {
        // Uses the same dp-to-pixel truncation as in `show`, repeated here because `row` is also
        // called from `showDevices`.
        fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(2), dp(10), dp(2), dp(10))
            // Disabled rows stay clickable and focusable, so a tap or TV remote press gives the
            // "start playback first" toast instead of doing nothing.
            isClickable = true
            isFocusable = true
            setBackgroundResource(R.drawable.bg_row_press)
            // Disabled rows are drawn at 45% opacity as the only visual cue that they are
            // disabled.
            alpha = if (enabled) 1f else 0.45f
            setOnClickListener {
                if (enabled) onSelect()
                else toast(activity, "شغّل القناة أو الفيلم الأول")
            }
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply {
                    text = label
                    setTextColor(Color.WHITE)
                    textSize = 14.5f
                    setTypeface(null, Typeface.BOLD)
                    // Zero width with weight 1 makes the label take the remaining width, which
                    // pushes the state pill to the end of the line.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                // A blank state string skips the pill entirely.
                if (state.isNotBlank()) {
                    addView(TextView(activity).apply {
                        text = state
                        textSize = 10.5f
                        setTextColor(activity.getColor(
                            if (stateOk) R.color.cyan else R.color.b_dim))
                        setPadding(dp(8), dp(3), dp(8), dp(3))
                        // The pill's fill and stroke switch together with the text colour on
                        // `stateOk`.
                        background = GradientDrawable().apply {
                            cornerRadius = dp(9).toFloat()
                            setColor(if (stateOk) 0x2229D3F5.toInt() else 0x22FFFFFF.toInt())
                            setStroke(dp(1),
                                if (stateOk) 0x6629D3F5.toInt() else 0x33FFFFFF.toInt())
                        }
                    })
                }
            })
            // A blank note adds no second line, so the row collapses to just the header.
            if (note.isNotBlank()) {
                addView(TextView(activity).apply {
                    text = note
                    setTextColor(activity.getColor(R.color.b_dim))
                    textSize = 11.5f
                    setPadding(0, dp(4), 0, 0)
                })
            }
        }
    }

    /**
     * Reports true only when the active network carries Wi-Fi transport; no active network gives
     * null capabilities and so false, as does any exception.
     */
    private fun onWifi(activity: Activity): Boolean = try {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (_: Exception) { false }

    private fun toast(activity: Activity, m: String) {
        // Exceptions from showing a toast are swallowed, so this helper never throws back into the
        // click handlers that use it as their error path.
        try { Toast.makeText(activity, m, Toast.LENGTH_SHORT).show() }
        catch (_: Exception) { }
    }
}
