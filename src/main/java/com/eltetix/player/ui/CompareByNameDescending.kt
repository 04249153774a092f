/*
 * Mutable comparator that orders Media items by name, descending.
 */
package com.eltetix.player.ui

import com.eltetix.player.data.Media

    var compareByNameDescending = compareByDescending<Media> { it.name }
