/*
 * Draws a 240-degree arc gauge: a faint background track, a gradient portion proportional to
 * progress, and three centered text lines. Each property setter stores its value and calls
 * invalidate(), so the next onDraw reflects the latest values. The Paint objects and the RectF are
 * created once and reused on every draw.
 */
package com.eltetix.player.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

/**
 * مقياس سرعة دائريّ (قوس). يرسم قوساً خلفيّاً ثم يملؤه بتدرّج حسب نسبة السرعة، وفي الوسط
 * الرقم والوحدة ونصّ تعريفيّ قصير.
 *
 * @property progress نسبة الامتلاء 0..1.
 */
class SpeedGauge(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    /**
     * Values outside 0..1 are clamped, so 1.4 becomes 1 and -0.2 becomes 0, and the fill never
     * passes the end of the track.
     */
    var progress: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var value: String = "—"
        set(v) { field = v; invalidate() }
    var unit: String = "Mbps"
        set(v) { field = v; invalidate() }
    var caption: String = "جاهز"
        set(v) { field = v; invalidate() }

    private val d = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        strokeWidth = 13f * d; color = 0x33FFFFFF.toInt()
    }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        strokeWidth = 13f * d
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC6B8F2.toInt(); textAlign = Paint.Align.CENTER
    }
    private val box = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val stroke = 13f * d
        val w = width.toFloat(); val h = height.toFloat()
        // The arc box is the largest centered square inset by one stroke width on each side, so
        // the thick rounded ends stay inside the view. For example, a 300x200px view at density 2
        // gives size 200 - 52 = 148px.
        val size = minOf(w, h) - stroke * 2
        val left = (w - size) / 2f; val top = (h - size) / 2f
        box.set(left, top, left + size, top + size)

        // Canvas angles run clockwise from three o'clock, so the arc starts at 150°, ends at 390°
        // (30°), and leaves a 120° gap at the bottom. Progress 0.5 sweeps 120° and stops straight
        // up at 270°.
        val startAngle = 150f
        val sweep = 240f
        // المضمار الخلفيّ
        canvas.drawArc(box, startAngle, sweep, false, track)
        // قسم الامتلاء بتدرّج لونيّ
        if (progress > 0f) {
            // The gradient runs diagonally from the box's bottom-left to its top-right and is
            // rebuilt on each draw, so it follows the current box size.
            bar.shader = LinearGradient(
                box.left, box.bottom, box.right, box.top,
                0xFF29D3F5.toInt(), 0xFFA24BFF.toInt(), Shader.TileMode.CLAMP
            )
            canvas.drawArc(box, startAngle, sweep * progress, false, bar)
        }

        val cx = w / 2f; val cy = h / 2f
        big.textSize = d * 44f
        // Baselines are offset from the center: the value sits 8dp below it, the unit 30dp below,
        // and the caption 34dp above.
        canvas.drawText(value, cx, cy + d * 8f, big)
        small.textSize = d * 13f
        canvas.drawText(unit, cx, cy + d * 30f, small)
        small.textSize = d * 12f
        canvas.drawText(caption, cx, cy - d * 34f, small)
    }

    /**
     * Lets code create the gauge with only a Context, passing null attributes to the primary
     * constructor.
     */
    constructor(ctx: Context) : this(ctx, null)
}
