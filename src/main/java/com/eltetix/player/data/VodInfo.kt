/*
 * Holds optional details for a video item; every field defaults to null or empty, so any subset
 * can be supplied.
 */
package com.eltetix.player.data

data class VodInfo(
    val plot: String? = null,
    val cast: List<CastMember> = emptyList(),
    val director: String? = null,
    val genres: List<String> = emptyList(),
    val releaseDate: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val cover: String? = null,
    val backdrop: String? = null,
    val trailer: String? = null,
    val country: String? = null,
    val age: String? = null,
    val tmdbId: String? = null
) {
    /**
     * Checks only plot, cast, genres, cover and backdrop, so an item with just a rating or
     * director still counts as empty.
     */
    val isEmpty: Boolean get() = plot == null && cast.isEmpty() && genres.isEmpty() && cover == null && backdrop == null
}
