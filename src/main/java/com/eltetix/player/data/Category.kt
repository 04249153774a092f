/*
 * Pairs a category id with its display name.
 */
package com.eltetix.player.data

data class Category(val id: String, val name: String)
