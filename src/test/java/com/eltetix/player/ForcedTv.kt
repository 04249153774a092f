package com.eltetix.player

import android.content.Context
import com.eltetix.player.data.Display
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Shadow for tests of the receiver build: Display reads R.bool.force_tv as true. */
@Implements(Display::class)
class ForcedTv {
    @Implementation
    fun forcedTv(ctx: Context): Boolean = true
}
