/*
 * Drives the player screen's overlay bars and its remote-control keys. setBarsVisible shows or
 * hides the top bar, bottom bar, title and info card, and starts a 3-second hideBar timer on the
 * main-thread handler. dispatchKeyEvent passes each key through a fixed chain of stages before the
 * default dispatch. Most branches depend on one condition: Display.isReceiver or Display.isForced
 * together with media kind "live". In that case the bars stay hidden, no auto-hide is scheduled,
 * and the D-pad, OK and page keys become panel or zapStep actions. The state shared between calls
 * is media, titleText, epLabel and the pending hideBar callback.
 */
package com.eltetix.player.ui

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Media
import com.eltetix.player.databinding.ActivityPlayerBinding

class PlayerActivity : AppCompatActivity() {

    private lateinit var b: ActivityPlayerBinding

    /**
     * When not blank, epLabel is appended to titleText with a " · " separator in the bar title.
     */
    private var epLabel: String? = null
    /**
     * Only media's kind is read here: "live" switches on the receiver live behaviour, and a null
     * kind counts as neither live nor titled.
     */
    private var media: Media? = null
    /**
     * Bound to the main looper, so hideBar and the posted lambdas run on the UI thread, where
     * views may be changed.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var titleText: String? = null
    /**
     * A single Runnable instance, so removeCallbacks(hideBar) cancels exactly the pending
     * auto-hide and nothing else.
     */
    private val hideBar = Runnable { setBarsVisible(false) }

    private fun setBarsVisible(visible: Boolean) {
        // Cancelling first means at most one hide is ever pending, so each show restarts the
        // 3-second countdown from zero.
        handler.removeCallbacks(hideBar)
        // ★ Receiver/forcé en live : barres et carte d'info toujours masquées.
        if ((Display.isReceiver(this) || Display.isForced(this)) && media?.kind == "live") {
            try {
                b.topBar.visibility = View.GONE
                b.bottomBar.visibility = View.GONE
                b.cardInfo.visibility = View.GONE
                // ★ Le focus ne doit pas rester sur une vue masquée.
                currentFocus?.clearFocus()
            } catch (_: Throwable) {}
            return
        }
        if (visible && (Display.isReceiver(this) || Display.isForced(this))) {
            // ★ Au réveil de la barre en mode recepteur, donner le FOCUS au
            // bouton PLAY.
            try { b.btnPlayPause.requestFocus() } catch (_: Throwable) {}
        }
        // In receiver or forced mode, the top bar ignores this value and always stays GONE.
        val v = if (visible) View.VISIBLE else View.GONE
        if (!visible && (Display.isReceiver(this) || Display.isForced(this))) {
            // ★ Quand on CACHE les barres, on retire le focus.
            try { currentFocus?.clearFocus() } catch (_: Throwable) {}
        }
        // ★ Receiver/forcé : la top bar reste masquée.
        val receiverSkin = Display.isReceiver(this) || Display.isForced(this)
        val isLive = media?.kind == "live"
        b.topBar.visibility = if (receiverSkin) View.GONE else v
        b.bottomBar.visibility = v
        // Titre (+ épisode) dans la barre en receiver/forcé, hors live et téléchargements.
        try {
            val kind = media?.kind
            // The title appears only for a known kind other than live or download. For example,
            // titleText "X" with epLabel "E2" shows "X · E2", and a blank epLabel shows just "X".
            val showTitle = kind != null && kind != "live" && kind != "download"
            if (receiverSkin && showTitle) {
                b.tvBarTitle.text = if (!epLabel.isNullOrBlank()) "$titleText · $epLabel" else titleText
                b.tvBarTitle.visibility = v
            } else b.tvBarTitle.visibility = View.GONE
        } catch (_: Throwable) {}
        // ★ Receiver/forcé : pas de carte d'info.
        val infoHere = showInfoCard() && !receiverSkin
        b.cardInfo.visibility = if (visible && infoHere) View.VISIBLE else View.GONE
        if (visible && infoHere) {
            renderInfoCard()
            // position juste au-dessus de la barre basse (sans recouvrir les contrôles)
            b.bottomBar.post {
                val lp = b.cardInfo.layoutParams as FrameLayout.LayoutParams
                val bottomGap = b.bottomBar.height + dp(4)
                if (lp.bottomMargin != bottomGap) { lp.bottomMargin = bottomGap; b.cardInfo.layoutParams = lp }
            }
        }
        // Only the show path starts the auto-hide timer; hiding leaves no callback pending.
        if (visible) scheduleHide()
    }
    private fun toggleBars() {
        // ★ LIVE clean : on force tout à disparaître.
        if (liveClean()) { enforceLiveClean(); return }
        // bottomBar visibility is the toggle state because the top bar can stay GONE permanently
        // in receiver mode.
        if (b.bottomBar.visibility == View.VISIBLE) {
            handler.removeCallbacks(hideBar)
            setBarsVisible(false)
        } else setBarsVisible(true)
    }

    /** Vrai en live receiver/forced (tout doit être masqué) + sûr (jamais de throw). */
    private fun liveClean(): Boolean = try {
        (Display.isReceiver(this) || Display.isForced(this)) &&
            media?.kind == "live"
    } catch (_: Throwable) { false }

    /** Cache topBar/bottomBar/cardInfo en live recepteur/force. */
    private fun enforceLiveClean() {
        // The live receiver condition is checked again here, so calling this from anywhere is a
        // no-op outside that mode.
        if (!liveClean()) return
        try {
            var changed = false
            if (b.topBar.visibility != View.GONE) { b.topBar.visibility = View.GONE; changed = true }
            if (b.bottomBar.visibility != View.GONE) { b.bottomBar.visibility = View.GONE; changed = true }
            if (b.cardInfo.visibility != View.GONE) { b.cardInfo.visibility = View.GONE; changed = true }
            // Handler and focus work happens only when a view actually changed from visible to
            // GONE, so repeated calls stay cheap.
            if (changed) {
                handler.removeCallbacks(hideBar)
                // Focus is cleared only when the panel is closed, so a focused item inside an open
                // panel keeps its focus.
                currentFocus?.let { if (!panelOpen()) it.clearFocus() } // n'arrache le focus QUE hors panneau
            }
        } catch (_: Throwable) {}
    }

    private fun scheduleHide() {
        handler.removeCallbacks(hideBar)
        // ★ Receiver/forcé en live : pas d'auto-masquage.
        if ((Display.isReceiver(this) || Display.isForced(this)) &&
            media?.kind == "live") return
        // Auto-hide delay is 3000 ms after the last show.
        handler.postDelayed(hideBar, 3000)
    }

    /** True si [v] est un descendant de [container] (ou container lui-même). */
    private fun isInsideView(v: View, container: View): Boolean {
        // The variable is typed Any? because parent returns a ViewParent, and the root's parent is
        // not a View; the walk stops at the first non-View ancestor.
        var cur: Any? = v
        while (cur is View) {
            if (cur === container) return true
            cur = cur.parent
        }
        return false
    }

    /**
     * Gestion UP/DOWN pour le panneau live.
     * - Focus hors panneau → focus sur le premier item
     * - UP/DOWN déplace le focus d'item avec scroll automatique
     * - Les répétitions sont consommées sans action
     * Retourne false si pas de LinearLayoutManager ou d'item focalisé.
     */
    private fun panelKey(event: KeyEvent): Boolean {
        if (!panelOpen()) return false
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode != KeyEvent.KEYCODE_DPAD_UP &&
            event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN
        ) return false

        // The arrow keys act on whichever list is active: the categories when inCats() is true,
        // otherwise the channels.
        val rv = if (inCats()) b.rvOverCats else b.rvOverChannels
        val cur = currentFocus
        // Si focus hors panneau → force focus dans panneau
        if (cur == null || !isInsideView(cur, rv)) {
            // This focuses the first attached child, which is not necessarily adapter item 0. With
            // no children nothing gets focus, but the key is still consumed.
            rv.getChildAt(0)?.requestFocus()
            return true
        }
        // Anti-rebond : on consomme les repeats sans faire d'action
        if (event.repeatCount > 0) return true

        // Without a LinearLayoutManager, returning false lets the key continue through
        // dispatchKeyEvent.
        val lm = rv.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
            ?: return false
        val focusedView = rv.findContainingItemView(cur) ?: return false
        val pos = rv.getChildAdapterPosition(focusedView)
        val total = rv.adapter?.itemCount ?: 0
        val delta = if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
        val target = pos + delta
        // pos is -1 when the view has no adapter position. At the edges the key is swallowed
        // without moving; for example, with total 5 and pos 4, DOWN gives target 5, which is
        // rejected.
        if (pos < 0 || target < 0 || target >= total) {
            // Edge : ne bouge plus mais consomme l'event
            return true
        }
        // Scroll : aligne le target à 0 offset
        lm.scrollToPositionWithOffset(target, 0)
        // Focus la prochaine vue après le scroll layout
        rv.post {
            try {
                // The view for target exists only after the scroll's layout pass, which is why
                // this lookup runs in a post. Focus prefers the item's btnPlayEp button and falls
                // back to the item view itself.
                val nextHolder = lm.findViewByPosition(target)
                if (nextHolder != null) {
                    val btn = nextHolder.findViewById<View>(R.id.btnPlayEp)
                    (btn ?: nextHolder).requestFocus()
                }
            } catch (_: Throwable) {}
        }
        return true
    }

    /**
     * The stages run in a fixed order and the first stage to return true ends dispatch. Each stage
     * has its own try/catch, so an error in one stage falls through to the next.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ★ PRIORITE ABSOLUE : touche ESCAPE (111) = SORTIE LECTEUR.
        try {
            if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // Both the down and up events of ESCAPE are consumed, but exitPlayer runs only on
                // the first down, not on repeats.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) exitPlayer()
                return true  // ESCAPE consommé QUOI QU'IL ARRIVE
            }
        } catch (_: Throwable) {}

        // ★ Navigation HAUT/BAS dans le panneau.
        try {
            if (panelKey(event)) return true
        } catch (_: Throwable) {}

        // Au moindre appui (LIVE receiver/force exclu).
        try {
            // Outside receiver live mode, any key-down except BACK shows hidden bars when no panel
            // is open. This stage never consumes the key, so the later stages still see it.
            if (!((Display.isReceiver(this) || Display.isForced(this)) && media?.kind == "live")) {
                if (event.action == KeyEvent.ACTION_DOWN &&
                    b.bottomBar.visibility != View.VISIBLE &&
                    event.keyCode != KeyEvent.KEYCODE_BACK &&
                    !panelOpen()  // ★ PAS de barres si panneau live ouvert
                ) setBarsVisible(true)
            }
        } catch (_: Throwable) {}

        // ★ LIVE + panneau FERMÉ : OK (23 DPAD_CENTER / 66 ENTER) OUVRE la liste des chaînes.
        try {
            // In receiver live mode with the panel closed, OK opens the channel panel instead of
            // reaching the focused view.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live" && !panelOpen()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val isOk = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                               event.keyCode == KeyEvent.KEYCODE_ENTER
                    if (isOk) {
                        toggleChannelPanel(true)
                        return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ LIVE receiver/forcé : touches PAGE/CH (92/93/166/167) = sauts de 10 chaînes
        //   (panneau fermé) ou pagination de la liste avec rebouclage (panneau ouvert).
        try {
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live") {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val isPageUp   = event.keyCode == KeyEvent.KEYCODE_PAGE_UP ||
                                     event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                    val isPageDown = event.keyCode == KeyEvent.KEYCODE_PAGE_DOWN ||
                                     event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                    // Up maps to -1 and down to +1. With the panel closed this moves 10 channels,
                    // so CHANNEL_DOWN calls zapStep(10). Held-key repeats are consumed without
                    // zapping.
                    val pageStep = when { isPageUp -> -1; isPageDown -> 1; else -> 0 }
                    if (pageStep != 0) {
                        if (!panelOpen()) {
                          if (event.repeatCount == 0) zapStep(pageStep * 10)
                          return true
                        }
                        // With the panel open, the key is consumed only when TvFocus.page reports
                        // success; otherwise it falls through to the later stages.
                        if (TvFocus.page(b.rvOverChannels, pageStep, true)) return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ LIVE receiver/forcé, panneau FERMÉ : HAUT/BAS = chaîne précédente/suivante.
        try {
            // Up and down change the channel by one only while the panel is closed; with the panel
            // open, panelKey has already handled them.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                media?.kind == "live" && !panelOpen()) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (event.repeatCount == 0) zapStep(-1)
                        return true
                    }
                    if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (event.repeatCount == 0) zapStep(1)
                        return true
                    }
                }
            }
        } catch (_: Throwable) {}

        // ★ Receiver/forcé : OK (DPAD_CENTER ou ENTER) sur le BOUTON BACK = sortie du lecteur.
        try {
            // OK on btnBack exits only on the first key-down, but its key-up is swallowed as well,
            // so the button's own click handling never runs.
            if ((Display.isReceiver(this) || Display.isForced(this)) &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val focused = currentFocus
                if (focused != null && focused.id == R.id.btnBack) {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) exitPlayer()
                    return true   // ★ consomme quoi qu'il arrive
                }
            }
        } catch (_: Throwable) {}

        // ★ Panneau OUVERT en receiver/forcé : touches PAGE/CH = pagination de la liste
        //   des chaînes avec rebouclage, si le focus est dans la liste.
        try {
            // This stage is reached only when no earlier stage consumed the key, for example
            // outside live mode. It pages only if the channel list holds focus.
            if (panelOpen() && event.action == KeyEvent.ACTION_DOWN &&
                (Display.isReceiver(this) || Display.isForced(this))) {
                val pg = when (event.keyCode) {
                    KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> -1
                    KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> 1
                    else -> 0
                }
                if (pg != 0) {
                    if (TvFocus.focused(b.rvOverChannels) &&
                        TvFocus.page(b.rvOverChannels, pg, true)) return true
                }
            }
        } catch (_: Throwable) {}

        // Every key not consumed above gets normal Android dispatch, including focus movement and
        // BACK.
        return super.dispatchKeyEvent(event)
    }
}
