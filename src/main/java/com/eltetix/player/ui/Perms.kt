/*
 * Requests the notification permission on API 33 and later when it is not yet held, using RC_NOTIF
 * as the request code.
 */
package com.eltetix.player.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/**
 * Runtime permission asks.
 *
 * Notifications: on API 33+ POST_NOTIFICATIONS is a runtime permission, so it is requested here.
 * Does nothing once granted or on older releases.
 */
object Perms {

    fun askNotifications(a: Activity) {
        if (Build.VERSION.SDK_INT < 33) return
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return   // already allowed — nothing to ask
        // Any exception from the request is swallowed, so calling this never throws.
        try { a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), RC_NOTIF) }
        catch (_: Exception) {}
    }

    /**
     * Request code that comes back to the activity's onRequestPermissionsResult for this request.
     */
    private const val RC_NOTIF = 7301
}
