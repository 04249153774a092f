/*
 * Builds the policy screen in code: a header row with a back label, a centred title and a spacer,
 * above a WebView that fills the remaining height and loads URL. Display wraps the base context
 * before creation. The Skins theme is applied before super.onCreate, and the views take their
 * colours from the current skin. The WebView reference is kept so that back navigation can walk
 * its history, and it is stopped, destroyed and cleared when the activity is destroyed.
 */
package com.eltetix.player.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins

/**
 * Privacy Policy screen: a header with a back button over a WebView showing
 * the hosted policy at [URL].
 */
class PrivacyActivity : AppCompatActivity() {

    companion object {
        const val URL = "https://app-policy.example/privacy"
    }

    /**
     * Assigned once in onCreate and nulled in onDestroy; while null, back simply finishes.
     */
    private var web: WebView? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate().
        setTheme(Skins.themeRes(this)); Display.applyOrientation(this)
        super.onCreate(savedInstanceState); val skin = Skins.current(this)
        val density = resources.displayMetrics.density
        // Local helper that truncates dp to pixels, e.g. 12dp at density 2.0 gives 24px.
        fun dp(v: Int) = (v * density).toInt()

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(skin.bg) }

        // Header: back + centered title
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(skin.bg2); setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        val back = TextView(this).apply {
            text = "رجوع"
            setTextColor(skin.accent); textSize = 14f; setPadding(dp(10), dp(6), dp(10), dp(6))
            // This label always closes the screen directly, unlike system Back, which first steps
            // through page history.
            setOnClickListener { finish() }
        }
        val title = TextView(this).apply {
            text = "سياسة الخصوصية"
            setTextColor(skin.text); textSize = 16f; gravity = Gravity.CENTER
            // Zero width with weight 1 lets the title take all the space left after the back label
            // and the spacer.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        // Spacer mirroring the back button so the title stays truly centered.
        val spacer = View(this).apply { layoutParams = LinearLayout.LayoutParams(dp(56), 1) }
        header.addView(back); header.addView(title); header.addView(spacer)

        // Body: the hosted policy page.
        val webView = WebView(this).apply {
            setBackgroundColor(skin.bg)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps followed links inside this WebView instead of handing
            // them to another app.
            webViewClient = WebViewClient()
            loadUrl(URL)
            // Zero height with weight 1 makes the WebView fill everything below the header.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }

        root.addView(header)
        root.addView(webView)
        web = webView
        // TvFocus and Skins are called after setContentView, so the view tree already exists when
        // they run.
        setContentView(root); TvFocus.apply(this); Skins.applyActivity(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val w = web
        if (w != null && w.canGoBack()) {
            w.goBack()
            return
        }
        finish()
    }

    override fun onDestroy() {
        // Any error during teardown is swallowed, so the reference is still cleared and
        // super.onDestroy still runs.
        try {
            web?.stopLoading()
            web?.destroy()
        } catch (_: Throwable) {}
        web = null
        super.onDestroy()
    }
}
