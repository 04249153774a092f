/*
 * Opens a screen-casting settings screen by trying several intent actions in order, then a
 * wireless display action, and reports whether any screen was started.
 */
package com.eltetix.player.data

import android.content.Context
import android.content.Intent
import android.provider.Settings

object Mirror {
    private val ACTIONS = listOf(
        "android.settings.CAST_SETTINGS",
        Settings.ACTION_CAST_SETTINGS,
        "com.samsung.android.settings.cast.settings.CastSettings",
        "com.lge.settings.MIRRORLINK_SETTINGS",
        "com.miui.settings.MIRROR_SETTINGS",
        "com.huawei.android.settings.MIRROR_SETTINGS"
    )
    fun launch(ctx: Context): Boolean {
        // The first action that resolves to an activity wins. Exceptions are swallowed so the next
        // candidate is still tried.
        for (a in ACTIONS) {
            try {
                // NEW_TASK lets the start succeed when ctx is not an Activity.
                val i = Intent(a).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                if (i.resolveActivity(ctx.packageManager) != null) { ctx.startActivity(i); return true }
            } catch (_: Exception) {}
        }
        // Fallback when no cast settings screen could be opened
        try {
            val i = Intent("android.settings.WIFI_DISPLAY_SETTINGS").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            if (i.resolveActivity(ctx.packageManager) != null) { ctx.startActivity(i); return true }
        } catch (_: Exception) {}
        // Reached only when no candidate resolved or every start threw.
        return false
    }
}
