/*
 * Carries an ExoPlayer together with an id and a name as one value.
 */
package com.eltetix.player.ui

import androidx.media3.exoplayer.ExoPlayer

data class PlayerHandBack(val player: ExoPlayer, val id: String, val name: String)
