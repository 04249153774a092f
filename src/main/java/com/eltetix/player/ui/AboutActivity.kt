/*
 * Builds the About screen: onCreate applies theme, orientation and skin, loads the logo, sizes it
 * after layout and wires the back and contact buttons. Any failure during that setup goes to
 * SafeStart.show, so the window is never left blank. onResume re-applies orientation and skin. The
 * contact card tries an app deep link first, then a web link, then a toast.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.R
import com.eltetix.player.data.BuildInfo
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ActivityAboutBinding

/**
 * About screen: scaled logo, version line and WhatsApp contact.
 * A load failure shows the error instead of an empty screen.
 */
class AboutActivity : AppCompatActivity() {

    /**
     * Assigned only inside onCreate's try block, so code that runs after a failed inflate must not
     * touch it.
     */
    private lateinit var b: ActivityAboutBinding
    /**
     * Used to build both contact links, while shownNumber is only the label text.
     */
    private val waNumber = "201000000000"
    private val shownNumber = "01000000000"

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context becomes the activity's base, so later resource and configuration
        // lookups go through it.
        super.attachBaseContext(Display.wrap(newBase))
        Display.applyOrientation(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set the theme BEFORE super.onCreate inflates the window decorations.
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        try {
            b = ActivityAboutBinding.inflate(layoutInflater)
            setContentView(b.root)
            TvFocus.apply(this)
            Skins.applyActivity(this)

            try {
                b.ivLogo.setImageResource(R.drawable.logo_full)
            } catch (_: Throwable) {
            }
            // Size the logo as a square fitted to the screen, capped at 1254px.
            b.ivLogo.post {
                try {
                    val dm = resources.displayMetrics
                    val w = (dm.widthPixels * 0.36f).toInt()
                    val h = (dm.heightPixels * 0.52f).toInt()
                    val sz = h.coerceAtMost(w.coerceAtMost(1254))
                    val lp = b.ivLogo.layoutParams
                    lp.width = sz
                    lp.height = sz
                    b.ivLogo.layoutParams = lp
                } catch (_: Throwable) {
                }
            }

            b.tvVersion.text = versionLine()
            b.tvPhone.text = shownNumber
            b.btnBack.setOnClickListener { finish() }
            b.cardWhats.setOnClickListener { openWhatsApp() }
        } catch (e: Throwable) {
            SafeStart.show(this, e)
        }
    }

    /**
     * Falls back to "1.0" if looking up the package info throws.
     */
    private fun versionLine(): String {
        return try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            BuildInfo.full(pi.versionName, pi.versionCode.toLong())
        } catch (e: Throwable) { "1.0" }
    }

    override fun onResume() {
        super.onResume()
        // Re-apply orientation and skin on return.
        Display.applyOrientation(this)
        Skins.applyActivity(this)
    }

    private fun openWhatsApp() {
        // Prefer the WhatsApp deep link; fall back to the https wa.me link.
        var wa: Intent? = null
        try {
            wa = Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=$waNumber"))
        } catch (e: Exception) { wa = null }
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$waNumber"))
        try {
            // startActivity throws when no app handles the link. A deep-link failure falls through
            // to the web link, and if that also fails a short toast is shown.
            if (wa != null) startActivity(wa) else startActivity(web)
        } catch (e: Exception) {
            try { startActivity(web) }
            catch (e2: Exception) {
                Toast.makeText(this, "مفيش واتساب على الجهاز", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
