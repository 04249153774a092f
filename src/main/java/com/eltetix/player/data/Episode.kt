/*
 * Holds one series episode with its season and number; media fields are optional.
 */
package com.eltetix.player.data

data class Episode(
    val id: String, val title: String, val season: Int, val num: Int,
    val logo: String? = null, val ext: String? = null,
    val plot: String? = null, val rating: String? = null, val duration: String? = null
)
