/*
 * Gives cards a focus look. On mobile, a focused or touched card scales up, lifts and shows a glow
 * foreground. On a receiver or forced display, a card gets a ring foreground with no scale or
 * lift, and TvFocus.pulse handles its focus changes. attach hooks a RecyclerView so each child is
 * dressed when it attaches and reset when it detaches. A weak set makes dressing happen once per
 * view, and in receiver mode clickable or focusable descendants are dressed too.
 */
package com.eltetix.player.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.R
import com.eltetix.player.data.Display
import java.util.Collections
import java.util.WeakHashMap

/**
 * تأثير الريموت على البطاقات: عند الفوكس إطار + تكبير 1.05 + رفع.
 *   • attach(RecyclerView)  = إمساك ديناميكي (يغلف كل بطاقة تظهر وهي داخل القائمة).
 * استخدم skip(rv) عشان تستثني قائمة من الإمساك الديناميكي.
 */
object FocusFx {
    /**
     * Weak keys let discarded views fall out without being removed here. Membership marks a view
     * as already dressed.
     */
    private val done = Collections.newSetFromMap(WeakHashMap<View, Boolean>())
    /** قوائم يتخطاها الإمساك الديناميكي تماماً. */
    private val skipped = Collections.newSetFromMap(WeakHashMap<RecyclerView, Boolean>())
    private const val SCALE = 1.05f

    /** استثنِ ريسيكلر معيّن من تأثير الفوكس المُمسَك. */
    fun skip(rv: RecyclerView) { skipped.add(rv) }

    fun attach(rv: RecyclerView) {
        // The skip check happens only here, so skip must be called before attach; a list skipped
        // later keeps its listener.
        if (skipped.contains(rv)) return
        rv.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) { dress(view) }
            override fun onChildViewDetachedFromWindow(view: View) {
                // RecyclerView بيَعيد استخدام العناصر ⇒ لازم نرجّع أي أثر تركه المؤثر
                // عشان التأثير ما ينتقلش لبطاقة تانية فور إعادة إظهارها.
                view.animate().cancel()
                view.scaleX = 1f; view.scaleY = 1f
                view.translationZ = 0f
            }
        })
        // Children attached before the listener was added get no attach callback, so they are
        // dressed in a task posted to the view's queue.
        rv.post {
            for (i in 0 until rv.childCount) {
                dress(rv.getChildAt(i))
            }
        }
    }

    internal fun dress(v: View) {
        dressOne(v)
        if (Display.isReceiver(v.context) || Display.isForced(v.context)) dressInner(v)
    }

    private fun dressInner(v: View) {
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val c = v.getChildAt(i)
                // Descent stops at the first clickable or focusable view, so that view's own
                // children are left undressed.
                if (c.isClickable || c.isFocusable) dressOne(c) else dressInner(c)
            }
        }
    }

    private fun dressOne(v: View) {
        // done is never cleared, so a view keeps the mode and listeners from its first dressing
        // even if the display mode changes later.
        if (!done.add(v)) return
        try {
            // الريسيفر = نمط «مستقر»: إطار foreground بدون scale/translationZ.
            val isRecv = Display.isReceiver(v.context) || Display.isForced(v.context)
            // An existing foreground, such as the ring an adapter set, is kept; only its alpha is
            // reset to hidden.
            if (v.foreground == null) {
                v.foreground = v.context.getDrawable(
                    if (isRecv) R.drawable.bg_focus_ring_recv
                    else R.drawable.bg_focus_glow
                )
            }
            v.foreground?.alpha = 0
            v.isFocusable = true
            val safeMode = Display.isReceiver(v.context) || Display.isForced(v.context)
            val s = if (safeMode) 1f else SCALE
            // على الريسيفر: قص على الحدود، وبدون تكبير أو رفع.
            if (safeMode) {
                try { v.clipToOutline = true } catch (_: Throwable) {}
                v.scaleX = 1f; v.scaleY = 1f; v.translationZ = 0f
            }
            // This replaces any focus listener already set on the view, including one an adapter
            // installed.
            v.setOnFocusChangeListener { focused, hasFocus ->
                if (safeMode) {
                    TvFocus.pulse(focused, hasFocus)
                    return@setOnFocusChangeListener
                }
                focused.animate().cancel()
                if (hasFocus) {
                    focused.animate().scaleX(s).scaleY(s).translationZ(dp(focused, 10f))
                        .setDuration(120).start()
                    focused.foreground?.alpha = 255
                } else {
                    focused.animate().scaleX(1f).scaleY(1f).translationZ(0f)
                        .setDuration(120).start()
                    focused.foreground?.alpha = 0
                }
            }
            // ضغطة لمس موحّدة: لمس/كليك يعمل نفس تأثير الفوكس.
            // يرجّع false ← مايستهلكش الحدث، والنقر يوصل عادي.
            v.setOnTouchListener { focused, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        if (safeMode) TvFocus.pulse(focused, true)
                        else {
                            focused.animate().cancel()
                            focused.animate().scaleX(s).scaleY(s).translationZ(dp(focused, 10f))
                                .setDuration(90).start()
                            focused.foreground?.alpha = 255
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // On release the effect stays if the view or a descendant holds focus, so
                        // a touch does not undo the focus look.
                        if (!focused.hasFocus()) {
                            if (safeMode) TvFocus.pulse(focused, false)
                            else {
                                focused.animate().cancel()
                                focused.animate().scaleX(1f).scaleY(1f).translationZ(0f)
                                    .setDuration(120).start()
                                focused.foreground?.alpha = 0
                            }
                        }
                    }
                }
                false
            }
            // في وضع الريسيفر ما نلمسش قص الحاوية؛ بس على المحمول عشان التكبير يبان.
            if (!safeMode && v.parent is ViewGroup) {
                (v.parent as ViewGroup).apply { clipChildren = false; clipToPadding = false }
            }
        } catch (_: Exception) {}
    }

    /**
     * Converts dp to pixels: a 10 dp lift on a screen with density 2.0 gives 20 px.
     */
    private fun dp(v: View, x: Float) = x * v.resources.displayMetrics.density
}
