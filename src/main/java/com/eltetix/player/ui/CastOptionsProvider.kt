/*
 * Supplies the Cast framework with the receiver application id and asks for the receiver app to
 * stop when the session ends.
 */
package com.eltetix.player.ui

import android.content.Context

import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** إعدادات Google Cast: تطبيق الاستقبال، ووقفه مع نهاية الجلسة. */
class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()

    /**
     * Returning null adds no extra session providers.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
