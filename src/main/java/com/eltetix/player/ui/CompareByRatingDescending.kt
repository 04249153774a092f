/*
 * Mutable comparator that puts higher ratings first; unparseable or null ratings count as 0.0.
 */
package com.eltetix.player.ui

import com.eltetix.player.data.Media

    var compareByRatingDescending = compareByDescending<Media> { it.rating?.toDoubleOrNull() ?: 0.0 }
