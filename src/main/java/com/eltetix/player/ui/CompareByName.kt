/*
 * Mutable comparator that orders Media items by name, ascending.
 */
package com.eltetix.player.ui

import com.eltetix.player.data.Media

    var compareByName = compareBy<Media> { it.name }
