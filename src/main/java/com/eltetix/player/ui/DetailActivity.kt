/*
 * Details of a movie or series. The Media travels as JSON in the "media" extra, as it does for
 * PlayerActivity.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.eltetix.player.data.Media

class DetailActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_MEDIA = "media"

        fun intent(ctx: Context, m: Media): Intent =
            Intent(ctx, DetailActivity::class.java).putExtra(EXTRA_MEDIA, m.toJson().toString())
    }
}
