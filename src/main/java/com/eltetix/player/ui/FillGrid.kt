/*
 * Grid layout manager that stretches each child's height so the rows fill the visible height, with
 * gaps between rows and at the bottom. Before the normal measure of each child, it recomputes the
 * row height and writes it into the child's layout params.
 */
package com.eltetix.player.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlin.math.ceil
import kotlin.math.max

class FillGrid(ctx: Context, span: Int, private val gapPx: Int, private val bottomGapPx: Int) :
    GridLayoutManager(ctx, span) {

    /** عدد صفوف ثابت للصفحة (0 = يُحسب من عدد العناصر) */
    var rowsOverride: Int = 0

    private fun rowHeight(): Int {
        val usable = height - paddingTop - paddingBottom - bottomGapPx
        if (usable <= 0) return 0
        val rows = if (rowsOverride > 0)
            rowsOverride
        else
            max(1, ceil(itemCount.toDouble() / spanCount).toInt())
        // For example, usable 1000, gap 20 and 3 rows give (1000 - 40) / 3 = 320. A result of zero
        // or less returns 0, which leaves the child's height as it is.
        return ((usable - gapPx * (rows - 1)) / rows).let { if (it > 0) it else 0 }
    }

    // GridLayoutManager measures its children itself and never calls measureChildWithMargins; it
    // calls this just before each child's measure.
    override fun calculateItemDecorationsForChild(view: View, outRect: Rect) {
        val target = rowHeight()
        if (target > 0) {
            val lp = view.layoutParams
            if (lp != null && lp.height != target) {
                lp.height = target
                view.layoutParams = lp
            }
        }
        super.calculateItemDecorationsForChild(view, outRect)
    }
}
