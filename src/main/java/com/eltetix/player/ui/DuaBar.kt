/*
 * Styles an activity's tvDuaAll bar. pad and auto are both just entry points to setup, and both
 * ignore its result. setup never throws: a missing bar or any error leaves the view unchanged. The
 * bar is darkened only when Display.isReceiver or Display.isForced is true.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.eltetix.player.R
import com.eltetix.player.data.Display

// تنسيق شريط الدعاء (tvDuaAll) في الشاشات، مع أدوات لحشو المحتوى وجمع العناصر القابلة للتمرير.
object DuaBar {

    // content/fallback غير مستخدمة: كلاهما يستدعي setup فقط.
    fun pad(a: Activity, vararg content: View) { setup(a) }

    fun auto(a: Activity, vararg fallback: View) { setup(a) }

    // على المستقبِل (أو عند فرض وضعه) يجعل شريط الدعاء داكناً بخط أبيض بحجم 12،
    // ويُرجع true في هذه الحالة.
    private fun setup(a: Activity): Boolean {
        var recv = false
        try {
            // A screen without the bar returns false and nothing changes.
            val dua = a.findViewById<View>(R.id.tvDuaAll) ?: return false
            recv = Display.isReceiver(a) || Display.isForced(a)
            if (recv) {
                dua.setBackgroundResource(R.drawable.bg_dua_dark)
                (dua as? TextView)?.apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 12f }
            }
        } catch (e: Throwable) { }
        return recv
    }

    private fun padOne(v: View, h: Int, recv: Boolean) {
        try {
            // Only the bottom padding changes; the other three sides keep their values.
            if (v.paddingBottom != h) v.setPadding(
                v.paddingLeft, v.paddingTop, v.paddingRight, h,
            )
            // In that mode clipping is turned on, so children are not drawn over the bottom
            // padding.
            if (recv) (v as? ViewGroup)?.let { if (!it.clipToPadding) it.clipToPadding = true }
        } catch (e: Throwable) { }
    }

    // يجمع العناصر القابلة للتمرير دون النزول داخلها، ويتنقّل عبر باقي الـViewGroup.
    private fun collect(v: View, out: MutableList<View>) {
        // Scroll containers are added whole and not searched inside, so scrollers nested in them
        // are never collected. Leaf views are ignored.
        when (v) {
            is RecyclerView,
            is ScrollView,
            is ListView,
            is HorizontalScrollView,
            is ViewPager2,
            -> out.add(v)
            is ViewGroup -> for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
            else -> Unit
        }
    }
}
