/*
 * Gives dialog windows a glass drawable background and a window blur, and dims views. Every call
 * catches and ignores exceptions.
 */
package com.eltetix.player.data

import android.app.Dialog
import android.os.Build
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.eltetix.player.R

/**
 * Glassmorphism helpers:
 *  - Native frosted blur on dialog windows for API 31+ (Android 12+).
 *  - Glass card background for dialog windows.
 */
object Glass {
    const val BLUR_RADIUS = 26   // strength of window blur on API31+

    /** Apply native blur to a Dialog window. No-op for API < 31. */
    fun blur(d: Dialog) {
        // Window background blur exists only from API 31, so older devices keep just the plain
        // background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            d.window?.setBackgroundBlurRadius(BLUR_RADIUS)
        } catch (_: Exception) { /* fail silently */ }
    }
    fun blur(d: AlertDialog) = blur(d as Dialog)

    /** Apply the glass card background to a Dialog's window, then blur it. */
    fun style(d: Dialog) {
        try {
            d.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_glass)
        } catch (_: Exception) {}
        // The blur still runs even if setting the drawable failed.
        blur(d)
    }

    /** Slightly reduces the alpha of the given view. */
    fun dimForPlayback(v: View?) {
        if (v == null) return
        // Leaves the view at 92 percent opacity; nothing here restores it.
        try { v.alpha = 0.92f } catch (_: Exception) {}
    }
}
