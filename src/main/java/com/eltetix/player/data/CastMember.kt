/*
 * Pairs a cast member's name with an optional image string.
 */
package com.eltetix.player.data

data class CastMember(val name: String, val image: String?)
