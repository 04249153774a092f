/*
 * Holds one colour theme as plain colour ints plus a display name and note, and turns its two
 * gradient colours into a drawable. The gradient fields default to 0 when a theme leaves them out.
 */
package com.eltetix.player.data

import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/**
 * الثيمات: كل ثيم مجموعة ألوان. الثيمات عبارة عن تطبيق
 * الألوان على أصول موجودة مسبقًا (خلفيات/لواصق) دون تغيير أي منطق أو تنقل.
 */
data class Skin(
    val id: String,
    val name: String,   // اسم ظاهر
    val note: String,   // وصف مختصر تحته
    // ألوان عامة
    val bg: Int,
    val bg2: Int,
    val surface: Int,
    val line: Int,
    val text: Int,
    val dim: Int,
    val accent: Int,
    // ألوان التدرّج
    val gradTop: Int = 0,
    val gradBottom: Int = 0,
    val accent2: Int = 0
) {
    /** لون النص فوق زر التمييز (داكن دائمًا لتباين عالٍ). */
    val accentText: Int get() = Color.parseColor("#06232A")

    /**
     * Builds a new linear drawable on each call, running from gradTop at the top-left to
     * gradBottom at the bottom-right.
     */
    fun background(): GradientDrawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(gradTop, gradBottom))
            .apply { gradientType = GradientDrawable.LINEAR_GRADIENT }
}
