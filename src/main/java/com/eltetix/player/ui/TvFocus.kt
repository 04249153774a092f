/*
 * Prepares Activity and Dialog view trees for D-pad use on receiver or forced builds. apply and
 * dialog walk the tree with dress, which makes interactive views focusable and gives them a hidden
 * ring foreground plus a focus listener that calls pulse; each RecyclerView is handed to FocusFx
 * instead of being descended into. After the first layout, first picks a starting view and stores
 * it in autoView with its time in autoAt, and rescue uses these to pull that automatic focus into
 * a list whose children attach later. Other helpers add key listeners, remember and restore list
 * focus per Activity, and page through lists; all of them swallow every Throwable.
 */
package com.eltetix.player.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.eltetix.player.data.Display
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/**
 * Global TV-only focus system. On the receiver build the UI is driven by a
 * D-pad: every clickable/focusable view gets a highlight ring + lift, is made
 * focusable, and the first screen grabs focus on open.
 */
object TvFocus {
    /**
     * Weak set of dressed views. dress checks it with add, so a view met again on a later pass
     * gets its ring and listener only once, and entries disappear when the view is collected.
     */
    private val done = Collections.newSetFromMap(WeakHashMap<View, Boolean>())  // already dressed
    /**
     * Weak set of views passed to skip. dress returns on these before touching them or any
     * descendant.
     */
    private val skipped = Collections.newSetFromMap(WeakHashMap<View, Boolean>()) // explicitly excluded
    /**
     * Scale that lift applies on focus, so a 200 px wide tile grows to about 212 px.
     */
    const val LIFT = 1.06f

    /** Makes the given [stops] a vertical D-pad chain on the dialog: DOWN/UP
     *  moves focus to the next/previous stop. Installed as the dialog's own key
     *  listener, which sees each key before the focused view does. */
    fun chain(dlg: Dialog, stops: List<View>) {
        try {
            // With no stops nothing is installed, and any key listener already on the dialog
            // stays.
            if (stops.isEmpty()) return
            dlg.setOnKeyListener { _, code, ev ->
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val cur = dlg.currentFocus ?: return@setOnKeyListener false
                // A stop matches when it is the focused view or one of its ancestors, so focus on
                // a child of a stop counts as being on that stop.
                val idx = stops.indexOfFirst { cur == it || cur.inside(it) }
                if (idx < 0) return@setOnKeyListener false
                val next = when (code) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> idx + 1
                    KeyEvent.KEYCODE_DPAD_UP -> idx - 1
                    else -> return@setOnKeyListener false
                }
                // Moving past either end is left to default handling: with 3 stops and focus on
                // index 2, DOWN gives 3, which is outside 0..2.
                if (next !in stops.indices) return@setOnKeyListener false
                // The listener reports the key as handled only if the stop accepted focus.
                stops[next].requestFocus()
            }
        } catch (_: Throwable) {}
    }

    /**
     * Tests this view first and then its ancestors, so it is also true when the view is the
     * container itself; the RecyclerView overload below starts at the parent instead.
     */
    private fun View.inside(container: View): Boolean {
        var c: Any? = this
        while (c is View) { if (c === container) return true; c = c.parent }
        return false
    }

    fun stripCast(a: Activity, vararg icons: View) {
        try {
            // On builds that are neither receiver nor forced the icons keep their visibility.
            if (!(Display.isReceiver(a) || Display.isForced(a))) return
            // hide the given icons on TV
            for (i in icons) i.visibility = View.GONE
        } catch (_: Throwable) {}
    }

    /**
     * D-pad bridge between header [icons] and the screen content: DOWN from a
     * shown icon focuses [content], UP from anywhere else focuses the first
     * shown icon. Installed as an onKey on each icon and on android.R.id.content;
     * a key reaches only the focused view's listener, so UP inside the content
     * keeps its normal move and the root's rule runs only while the root itself
     * has focus.
     */
    fun header(a: Activity, icons: List<View>, content: () -> View?) {
        try {
            if (!(Display.isReceiver(a) || Display.isForced(a))) return
            val root = a.findViewById<View>(android.R.id.content) ?: return
            for (v in icons + root) v.setOnKeyListener { _, code, ev ->
                if (ev.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val cur = a.currentFocus ?: return@setOnKeyListener false
                // Icons are filtered again on every key, so hidden ones never take part; with none
                // shown the key passes through.
                val icon = icons.filter { it.isShown }
                if (icon.isEmpty()) return@setOnKeyListener false
                when (code) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // DOWN leaves the header only when focus is exactly on a shown icon; if
                        // content returns null the key is left for default handling.
                        if (icon.any { it === cur }) {
                            val target = content() ?: return@setOnKeyListener false
                            target.requestFocus()
                        } else false
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // UP from an icon falls through to normal navigation. UP from anywhere
                        // else jumps straight to the first shown icon, whatever the distance.
                        if (icon.any { it === cur }) false else icon.first().requestFocus()
                    }
                    else -> false
                }
            }
        } catch (_: Throwable) {}
    }

    /** Scales the view up when focused (pivot towards the nearest screen edge)
     *  and back when not; the parent's clipping is turned off so nothing cuts
     *  the lift. No-op for RecyclerView. */
    fun lift(v: View, on: Boolean) {
        try {
            // A RecyclerView is never scaled or animated here.
            if (v is RecyclerView) return
            // Cancelling first stops a half-finished grow or shrink from running on after the new
            // animation starts.
            v.animate().cancel()
            if (on) {
                val root = v.rootView
                // Pivots are set only once the view is measured; otherwise the previous pivot
                // stays.
                if (root != null && v.width > 0 && v.height > 0) {
                    val loc = IntArray(2); v.getLocationOnScreen(loc)
                    val cx = loc[0] + v.width / 2f
                    val cy = loc[1] + v.height / 2f
                    // The pivot goes to the edge nearest the screen border so growth points
                    // inward. On a 1920 px root, a centre past 1267 px pins the right edge, one
                    // before 653 px pins the left, and the middle band scales from the centre.
                    v.pivotX = when {
                        cx > root.width * 0.66f -> v.width.toFloat()
                        cx < root.width * 0.34f -> 0f
                        else -> v.width / 2f
                    }
                    v.pivotY = when {
                        cy > root.height * 0.66f -> v.height.toFloat()
                        cy < root.height * 0.34f -> 0f
                        else -> v.height / 2f
                    }
                }
            }
            // Losing focus always animates back to 1 over 160 ms, even when no pivot was set.
            val s = if (on) LIFT else 1f
            v.animate().scaleX(s).scaleY(s).setDuration(if (on) 140L else 160L)
                .setInterpolator(DecelerateInterpolator()).start()
            // Clipping is turned off only on the direct parent, and it stays off after focus
            // leaves.
            if (on) (v.parent as? ViewGroup)?.let { it.clipChildren = false; it.clipToPadding = false }
        } catch (_: Throwable) {}
    }

    /**
     * D-pad ring + lift in one: the foreground goes to alpha 255 on gaining
     * focus and back to 0 on losing it. Views inside a list and EditTexts
     * only show the ring and stay at scale 1.
     */
    fun pulse(v: View, on: Boolean) {
        try {
            // With no foreground nothing fades, and only the scale logic below runs.
            v.foreground?.alpha = if (on) 255 else 0
            if (v.inList() || v is EditText) {
                // Scale is set directly to 1 rather than animated, which clears any lift left from
                // an earlier state.
                v.animate().cancel(); v.scaleX = 1f; v.scaleY = 1f
            } else lift(v, on)
        } catch (_: Throwable) {}
    }

    private fun View.inList(): Boolean {
        var p: Any? = this.parent
        var i = 0
        // Looks at most 4 ancestors up, so a view nested deeper inside a list tile counts as
        // outside a list and is lifted.
        while (p is View && i < 4) {
            if (p is RecyclerView) return true
            p = p.parent; i++
        }
        return false
    }

    /**
     * Last focused view inside a remembered container, per Activity. Both the Activity key and the
     * view are held weakly, so this map keeps neither alive.
     */
    private val lastInList = WeakHashMap<Activity, WeakReference<View>>()
    /**
     * Fallback holding the list and the adapter position, used by restore when the remembered view
     * is gone.
     */
    private val lastAnchor = WeakHashMap<Activity, Anchor>()
    private class Anchor(val container: WeakReference<View>, val pos: Int)

    /** Tracks where focus goes: if it lands inside one of the [containers],
     *  remember the focused view (and its adapter position) for [restore]. */
    fun remember(a: Activity, vararg containers: View) {
        try {
            // Each call adds another global listener to the decor view; it fires on every focus
            // change in that window.
            a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, f ->
                if (f == null) return@addOnGlobalFocusChangeListener
                var o: Any? = f
                // Walks up from the newly focused view. The first view on that path that is one of
                // the containers is used.
                while (o is View) {
                    for (c in containers) if (c === o) {
                        lastInList[a] = WeakReference(f)
                        // also anchor by adapter position: the focused view
                        // itself may get recycled
                        try {
                            if (c is RecyclerView) {
                                val item = c.findContainingItemView(f)
                                // The position is -1 when no item contains the view or the item
                                // has no adapter position, and then the previous anchor is kept.
                                val pos = if (item != null) c.getChildAdapterPosition(item) else -1
                                if (pos >= 0) lastAnchor[a] = Anchor(WeakReference(c), pos)
                            }
                        } catch (_: Throwable) {}
                        // Returns at the first match, so outer containers are never checked.
                        return@addOnGlobalFocusChangeListener
                    }
                    o = o.parent
                }
            }
        } catch (_: Throwable) {}
    }

    /** Gives focus back to the last remembered view or, failing that, scrolls
     *  to the remembered position and focuses the item there. */
    fun restore(a: Activity): Boolean {
        try {
            val stale = lastInList[a]?.get()
            // The view must still be attached and shown; a detached or hidden one falls through to
            // the anchor.
            if (stale != null && stale.isAttachedToWindow && stale.isShown) {
                val cur = a.currentFocus
                if (cur != null) { // focus already inside it: keep it
                    var c: Any? = cur
                    // Focus on the remembered view or on any of its descendants counts as already
                    // restored, so that child keeps focus.
                    while (c is View) { if (c === stale) return true; c = c.parent }
                }
                // If the view refuses focus, the anchor path is still tried.
                if (stale.requestFocus()) return true
            }
            // fall back to the remembered adapter position
            val anchor = lastAnchor[a] ?: return false
            val rv = anchor.container.get() as? RecyclerView ?: return false
            val lm = rv.layoutManager ?: return false
            (lm as? androidx.recyclerview.widget.LinearLayoutManager)?.scrollToPositionWithOffset(anchor.pos, 0)
            // The lookup is posted so it runs after the scroll's layout pass. restore has already
            // returned true by then, whatever the lookup finds.
            rv.post {
                try {
                    // If the layout manager has no view for the position, the list's own holder
                    // for that adapter position is asked.
                    val vh = lm.findViewByPosition(anchor.pos) ?: rv.findViewHolderForAdapterPosition(anchor.pos)?.itemView
                    vh?.requestFocus()
                } catch (_: Throwable) {}
            }
            return true
        } catch (_: Throwable) { return false }
    }

    /**
     * Page scroll (PAGE_UP/DOWN): jump [step] screenfuls (or 10 items per step
     * when [ten]) from the focused item and focus whatever is at that index.
     * Returns true if it handled the key.
     */
    fun page(rv: RecyclerView, step: Int, ten: Boolean): Boolean {
        try {
            // Focus is read from the whole window. The key is handled only when that focus sits in
            // an item of this list.
            val focused = rv.rootView.findFocus() ?: return false
            val item = rv.findContainingItemView(focused) ?: return false
            val from = rv.getChildAdapterPosition(item)
            if (from < 0) return false
            val n = rv.adapter?.itemCount ?: return false
            // An empty or single-item list has nowhere to page to.
            if (n <= 1) return false
            val lm = rv.layoutManager
            val span = (lm as? androidx.recyclerview.widget.GridLayoutManager)?.spanCount ?: 1
            // one page = one screenful: rows that fit × columns
            val rows = if (item.height > 0) (rv.height / item.height).coerceAtLeast(1) else 1
            // step carries the direction. With ten, a step of -1 means 10 items back, whatever the
            // column count.
            val pages = step * (if (ten) 10 else span * rows)
            // Clamped to the ends: from item 5 in a 12-item list, a 16-item page lands on 11.
            val to = (from + pages).coerceIn(0, n - 1)
            // At an end the key is still consumed, so focus does not leave the list.
            if (to == from) return true
            // The target item may not be onscreen yet: scroll first, then
            // focus it after the layout pass.
            (rv.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)
                ?.scrollToPositionWithOffset(to, 0) ?: rv.scrollToPosition(to)
            // The target view exists only after layout, so it is looked up in a posted task; only
            // LinearLayoutManager subclasses are asked for it.
            rv.post {
                try {
                    (rv.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager)
                        ?.findViewByPosition(to)?.requestFocus()
                } catch (_: Throwable) {}
            }
            return true
        } catch (_: Throwable) { return false }
    }

    /** Focus currently inside this RecyclerView (for PAGE_UP/DOWN routing). */
    fun focused(rv: RecyclerView): Boolean {
        try {
            val f = rv.rootView.findFocus() ?: return false
            // This resolves to the RecyclerView overload, which checks ancestors only, so focus on
            // the list itself gives false.
            return f.inside(rv)
        } catch (_: Throwable) { return false }
    }

    /**
     * Excludes a view (and its subtree) from dressing: not focusable, no
     * foreground ring.
     */
    fun skip(v: View) {
        // The view is recorded before its properties change, so if they throw, the view and its
        // subtree still stay excluded from dress.
        skipped.add(v)
        try { v.isFocusable = false; v.foreground = null } catch (_: Throwable) {}
    }

    private fun fillsScreen(v: View): Boolean = try {
        val root = v.rootView
        if (root == null) false else {
            val rw = root.width; val rh = root.height
            // Both sides must reach 92% of the root: on 1920x1080 that is at least 1766.4 by 993.6
            // px. An unmeasured root gives false.
            rw > 0 && rh > 0 && v.width >= rw * 0.92f && v.height >= rh * 0.92f
        }
    } catch (_: Throwable) { false }

    /**
     * Dresses the Activity's content for the D-pad (receiver or forced builds
     * only), then after the first layout dresses it again and gives focus to
     * the first element.
     */
    fun apply(a: Activity) {
        try {
            // On builds that are neither receiver nor forced, the Activity is left untouched.
            if (!Display.isReceiver(a) && !Display.isForced(a)) return
            val root = a.findViewById<View>(android.R.id.content) ?: return
            // The first pass dresses what exists now. The posted pass after layout catches views
            // added in the meantime, and done keeps views already dressed from getting a second
            // listener.
            dress(root)
            // Dressing runs before first so that views made focusable here can be picked as the
            // starting point.
            root.post { dress(root); first(root) }
        } catch (_: Throwable) {}
    }

    /**
     * Same dressing for a DIALOG's own window (decor view): its content doesn't
     * live in the Activity's window, so without this it never gets the ring
     * nor D-pad focus. Same receiver gate as [apply].
     */
    fun dialog(dlg: Dialog) {
        try {
            val ctx = dlg.context
            // The gate uses the dialog's own context.
            if (!Display.isReceiver(ctx) && !Display.isForced(ctx)) return
            val root = dlg.window?.decorView ?: return
            dress(root)
            // Only one dressing pass here; first runs after layout.
            root.post { first(root) }
        } catch (_: Throwable) {}
    }

    private fun dress(v: View) {
        try {
            if (v in skipped) return  // explicitly excluded: touch nothing in its entire subtree
            // Don't descend into lists: their tiles are handled by [FocusFx].
            if (v is RecyclerView) {
                // add returns false on later passes, so attach and the attach listener are
                // installed once per list.
                if (done.add(v)) {
                    FocusFx.attach(v)
                    // newly attached children may need to pull stray
                    // automatic focus into the list ([rescue])
                    v.addOnChildAttachStateChangeListener(object :
                        RecyclerView.OnChildAttachStateChangeListener {
                        // Every child attach gives rescue a chance, so a list filled after first
                        // ran can still take the automatic focus.
                        override fun onChildViewAttachedToWindow(child: View) { rescue(v) }
                        override fun onChildViewDetachedFromWindow(child: View) {}
                    })
                }
                // Views inside the list are never dressed here.
                return
            }

            // An EditText counts even when it is neither clickable nor focusable.
            val interactive = (v.isClickable || v.isFocusable || v is EditText)
            if (interactive && done.add(v)) {
                if (!v.isFocusable) { v.isFocusable = true }
                // no ring on views that fill the screen; the ring starts invisible
                if (!fillsScreen(v) && v.foreground == null) {
                    v.foreground = v.context.getDrawable(com.eltetix.player.R.drawable.bg_focus_ring_recv)
                    v.foreground?.alpha = 0
                }
                // foreground honours outline/clip: with rounded corners the
                // hairline follows them instead of squaring them off
                try { v.clipToOutline = true } catch (_: Throwable) {}
                // This replaces any focus listener the view already had.
                v.setOnFocusChangeListener { vv, f -> pulse(vv, f) }
            }
            if (v is ViewGroup) {
                // Children are dressed even when the parent was already done, so subviews added
                // later are found on a later pass.
                for (i in 0 until v.childCount) dress(v.getChildAt(i))
            }
        } catch (_: Throwable) {}
    }

    /**
     * Gives focus to the first useful element so the D-pad has somewhere to
     * start from:
     *   1) the first visible tile of a shown list
     *   2) any shown focusable that is neither an EditText nor a RecyclerView
     *   3) fallback: any shown focusable
     */
    private var autoView: WeakReference<View>? = null
    /**
     * Each branch records the view and the time before requestFocus, so rescue can tell this focus
     * was automatic.
     */
    private fun first(root: View) {
        try {
            content(root)?.let { v ->
                autoView = WeakReference(v)
                autoAt = SystemClock.uptimeMillis()
                v.requestFocus(); return
            }
            // never an EditText: focusing it opens the on-screen keyboard
            find(root) { it.isFocusable && it.isShown && it !is EditText
                && it !is RecyclerView }?.let { v ->
                autoView = WeakReference(v)
                autoAt = SystemClock.uptimeMillis()
                v.requestFocus(); return
            }
            // The last resort may pick an EditText, a RecyclerView or the root itself, since find
            // tests the root first.
            find(root) { it.isFocusable && it.isShown }?.let {
                autoView = WeakReference(it)
                autoAt = SystemClock.uptimeMillis()
                it.requestFocus()
            }
        } catch (_: Throwable) {}
    }

    /**
     * The first shown, visible child of the first shown non-empty
     * RecyclerView (depth-first).
     */
    private fun content(root: View): View? {
        val lists = ArrayList<RecyclerView>()
        // collect stops at the first RecyclerView on each branch, so lists nested inside lists are
        // not gathered.
        fun collect(v: View) {
            if (v is RecyclerView) { lists.add(v); return }
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        for (list in lists) {
            if (!list.isShown || list.childCount == 0) continue
            for (i in 0 until list.childCount) {
                val it = list.getChildAt(i)
                // getGlobalVisibleRect is true when any part of the child is on screen, so a
                // partly clipped first tile still counts.
                if (it.isShown && it.getGlobalVisibleRect(Rect())) return it
            }
        }
        // With no usable tile in any list, first falls back to a tree search.
        return null
    }

    // when [autoView] received its automatic focus
    private var autoAt = 0L

    /**
     * If focus was placed automatically less than 5 s ago outside [lost] and
     * still sits there, move it to the first shown child of [lost].
     */
    internal fun rescue(lost: RecyclerView) {
        try {
            val seen = autoView?.get() ?: return
            // After 5000 ms the focus is treated as the user's own and left alone.
            if (SystemClock.uptimeMillis() - autoAt > 5000L) return
            // Focus already inside this list means first or an earlier rescue has placed it there.
            if (seen.inside(lost)) return
            val root = lost.rootView
            // If focus has moved since, the user has taken over and nothing changes.
            if (root.findFocus() !== seen) return
            val first = children(lost).firstOrNull { it.isShown } ?: return
            // The new target becomes autoView with a fresh time, so later attaches to the same
            // list stop at the inside check.
            autoView = WeakReference(first)
            autoAt = SystemClock.uptimeMillis()
            first.requestFocus()
        } catch (_: Throwable) {}
    }

    /** True if [rv] is one of the view's ancestors. */
    private fun View.inside(rv: RecyclerView): Boolean {
        // Starts at the parent, so the list itself does not count as inside.
        var p: Any? = this.parent
        while (p is View) { if (p === rv) return true; p = p.parent }
        return false
    }

    /** The view's direct children. */
    private fun children(v: View): List<View> = buildList {
        // Views that are not ViewGroups give an empty list.
        if (v is ViewGroup) for (i in 0 until v.childCount) add(v.getChildAt(i))
    }

    private fun find(v: View, ok: (View) -> Boolean): View? {
        // Depth-first, pre-order: the view is tested before its children, and the first match in
        // child order wins.
        if (ok(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            find(v.getChildAt(i), ok)?.let { return it }
        }
        return null
    }
}
