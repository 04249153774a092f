/*
 * Runs a three-step network speed test and shows it on a gauge and three text fields. A tap on the
 * start button calls start(), which spawns one worker thread. That thread runs pingMs,
 * downloadMbps and uploadMbps in that order, each blocking until it finishes. Every view change is
 * posted back through ui() to the main looper. The running flag is shared between the button and
 * that final update, so a new test cannot begin until the previous one has reported.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Skins
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Locale

/**
 * اختبار سرعة الإنترنت:
 *  • بنج: مسبار TCP لـ 1.1.1.1:443 (5 مرات، الوسيط).
 *  • تنزيل: يسحب بايتات من speed.cloudflare.com لمدة ~8 ثواني ويقيس الـ Mbps لحظيًا.
 *  • رفع: POST لـ speed.cloudflare.com/__up لمدة ~6 ثواني.
 */
class SpeedTestActivity : AppCompatActivity() {

    private lateinit var gauge: SpeedGauge
    private lateinit var tvPing: TextView
    private lateinit var tvDown: TextView
    private lateinit var tvUp: TextView
    private lateinit var btn: TextView
    private lateinit var hint: TextView
    /**
     * Bound to the main looper, so blocks posted from the worker thread touch views on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the main thread in start() and cleared only in the last posted update, so taps during
     * a test are ignored.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed)
        TvFocus.apply(this)
        // Any exception from applying the skin is swallowed, and the screen still opens unskinned.
        runCatching { Skins.applyActivity(this) }
        gauge = findViewById(R.id.gauge)
        tvPing = findViewById(R.id.tvPing); tvDown = findViewById(R.id.tvDown)
        tvUp = findViewById(R.id.tvUp); btn = findViewById(R.id.btnStart)
        hint = findViewById(R.id.tvHint)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btn.setOnClickListener { if (!running) start() }
    }

    /**
     * Exceptions thrown inside a posted block are swallowed, so a failing view update cannot crash
     * the main thread.
     */
    private fun ui(block: () -> Unit) { main.post { runCatching { block() } } }

    private fun start() {
        running = true
        btn.text = "بيجرّب…"; btn.alpha = 0.6f
        tvPing.text = "—"; tvDown.text = "—"; tvUp.text = "—"
        gauge.progress = 0f; gauge.value = "…"; gauge.unit = ""; gauge.caption = "بنج"

        // The worker waits for each phase before starting the next, so ping, download and upload
        // never overlap and share one gauge in turn.
        Thread {
            // 1) بنج
            val ping = pingMs()
            ui {
                tvPing.text = if (ping > 0) "$ping ms" else "فشل"
                gauge.value = if (ping > 0) "$ping" else "—"; gauge.unit = "ms"
                // A lower ping fills the gauge more: 60 ms gives 1 - 0.2 = 0.8, while 300 ms or
                // more clamps to 0.05; a failed ping gives 0.
                gauge.progress = if (ping > 0) (1f - (ping / 300f)).coerceIn(0.05f, 1f) else 0f
                gauge.caption = "تنزيل"; gauge.value = "…"; gauge.unit = ""
            }
            // 2) تنزيل
            val down = downloadMbps { mbps ->
                ui { gauge.value = fmt(mbps); gauge.unit = "Mbps"; gauge.progress = (mbps / 100f).toFloat().coerceIn(0f, 1f) }
            }
            ui {
                // The U+202A and U+202C marks wrap the value in a left-to-right embedding, so the
                // number and unit keep their order in right-to-left text.
                tvDown.text = if (down > 0) "\u202a${fmt(down)} Mbps\u202c" else "فشل"
                gauge.caption = "رفع"; gauge.value = "…"; gauge.unit = ""; gauge.progress = 0f
            }
            // 3) رفع
            val up = uploadMbps { mbps ->
                ui { gauge.value = fmt(mbps); gauge.unit = "Mbps"; gauge.progress = (mbps / 50f).toFloat().coerceIn(0f, 1f) }
            }
            ui {
                tvUp.text = if (up > 0) "\u202a${fmt(up)} Mbps\u202c" else "فشل"
                // After both phases the gauge shows the download result again, with full scale at
                // 100 Mbps; the upload figure appears only in tvUp.
                if (down > 0) {
                    gauge.value = fmt(down); gauge.unit = "Mbps"; gauge.progress = (down / 100f).toFloat().coerceIn(0f, 1f)
                } else { gauge.value = "—"; gauge.unit = "" }
                gauge.caption = "خلص"
                btn.text = "اختبار تاني"; btn.alpha = 1f
                // The hint shows only when both transfers return 0, and is cleared otherwise.
                hint.text = if (down <= 0 && up <= 0) "مفيش وصول لسيرفرات الاختبار — جرّب على نت تاني" else ""
                running = false
            }
        }.start()
    }

    /**
     * Locale.US always uses a dot as the decimal mark, so 12.345 becomes "12.3".
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)

    /** بنج TCP لـ 1.1.1.1:443 — بترجع الوسيط بالـ ms (0 لو فشل الكل). */
    private fun pingMs(): Long {
        val samples = mutableListOf<Long>()
        // Each of the five tries may wait up to 2 s, and a failed try adds no sample.
        repeat(5) {
            try {
                Socket().use { s ->
                    val t0 = System.nanoTime()
                    s.connect(InetSocketAddress(PING_HOST, PING_PORT), 2000)
                    // Only connect() is timed, and the result is truncated to whole milliseconds, at
                    // least 1: 0 means failure, so a sub-millisecond connect counts as 1 ms.
                    samples.add(((System.nanoTime() - t0) / 1_000_000).coerceAtLeast(1))
                }
            } catch (_: Throwable) {}
        }
        if (samples.isEmpty()) return 0
        // With an even count this takes the upper middle value: for [20, 30, 40, 50], size/2 = 2
        // gives 40.
        samples.sort(); return samples[samples.size / 2]
    }

    /** بيسحب بايتات من Cloudflare ~8ث ويرجّع الـ Mbps المتوسط. */
    private fun downloadMbps(onProgress: (Double) -> Unit): Double {
        val conn = try { URL("$SPEED/__down?bytes=50000000").openConnection() as HttpURLConnection }
                   catch (_: Throwable) { return 0.0 }
        return try {
            conn.connectTimeout = 8000; conn.readTimeout = 8000; conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "ServerEagle/1.33")
            val start = System.nanoTime()
            conn.connect()
            val ins = conn.inputStream
            val buf = ByteArray(64 * 1024)
            // Because lastTick starts at 0, the first loop passes the tick check at once, but sec
            // > 0.25 still holds back that early report.
            var total = 0L; var lastTick = 0L
            while (true) {
                val n = ins.read(buf); if (n <= 0) break
                total += n
                val sec = (System.nanoTime() - start) / 1e9
                // The loop ends after 8 s even when the requested 50,000,000 bytes have not all
                // arrived.
                if (sec > 8.0) break
                val now = System.nanoTime()
                if (now - lastTick > 250_000_000) {                  // ~4 تحديثات/ث
                    // Bits are divided by 1e6 and then by seconds: 25,000,000 bytes in 4 s gives
                    // 200,000,000 / 1e6 / 4 = 50 Mbps.
                    if (sec > 0.25) onProgress(total * 8.0 / 1e6 / sec)
                    lastTick = now
                }
            }
            try { ins.close() } catch (_: Throwable) {}
            val sec = (System.nanoTime() - start) / 1e9
            // The start time is taken before connect(), so setup time lowers the rate; runs of 0.2
            // s or less count as failure.
            if (sec <= 0.2 || total <= 0) 0.0 else (total * 8.0 / 1e6 / sec)
        } catch (_: Throwable) { 0.0 } finally { try { conn.disconnect() } catch (_: Throwable) {} }
    }

    /** بيرفع لـ Cloudflare لحد ~6ث أو 12 ميجا ويرجّع الـ Mbps. */
    private fun uploadMbps(onProgress: (Double) -> Unit): Double {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL("$SPEED/__up").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("User-Agent", "ServerEagle/1.33")
            // Chunked streaming sends each write as it goes instead of buffering the whole body
            // first.
            conn.setChunkedStreamingMode(64 * 1024)
            val chunk = ByteArray(64 * 1024)
            val start = System.nanoTime()
            val out = conn.outputStream
            var total = 0L; var lastTick = 0L
            while (true) {
                // total counts bytes handed to the stream, not bytes the server acknowledged.
                out.write(chunk); total += chunk.size
                val sec = (System.nanoTime() - start) / 1e9
                // 12 MiB is 12,582,912 bytes, exactly 192 chunks of 64 KiB, so the strict > stops
                // after the 193rd chunk unless 6 s pass first.
                if (sec > 6.0 || total > 12L * 1024 * 1024) break
                val now = System.nanoTime()
                if (now - lastTick > 250_000_000) {
                    if (sec > 0.25) onProgress(total * 8.0 / 1e6 / sec)
                    lastTick = now
                }
            }
            out.flush()
            val sec = (System.nanoTime() - start) / 1e9
            // Reading the response code finishes the request; its value and any error are ignored.
            try { conn.responseCode } catch (_: Throwable) {}
            try { out.close() } catch (_: Throwable) {}
            // Elapsed time is measured after flush, so the last buffered bytes count toward the
            // duration.
            if (sec <= 0.2 || total <= 0) 0.0 else (total * 8.0 / 1e6 / sec)
        } catch (_: Throwable) { 0.0 } finally { try { conn?.disconnect() } catch (_: Throwable) {} }
    }

    /**
     * Orientation is applied again on each resume, not only in onCreate.
     */
    override fun onResume() { super.onResume(); Display.applyOrientation(this) }

    companion object {
        var PING_HOST = "1.1.1.1"
        var PING_PORT = 443
        var SPEED = "https://speed.cloudflare.com"
        fun intent(ctx: Context): Intent = Intent(ctx, SpeedTestActivity::class.java)
    }
}
