/*
 * Settings screen. needsRecreate is set when a change requires the screens behind it to be
 * recreated; SectionActivity checks and clears it on resume.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    companion object {
        var needsRecreate = false

        fun intent(ctx: Context): Intent = Intent(ctx, SettingsActivity::class.java)
    }
}
