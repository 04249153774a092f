/*
 * Holds one series season: its number and the episodes filed under it.
 */
package com.eltetix.player.data

data class Season(val number: Int, val episodes: MutableList<Episode> = mutableListOf())
