/*
 * Mutable comparator that orders Media items by name, ascending.
 */
package com.eltetix.player.ui

import com.eltetix.player.data.Media

    var currentItemsSortedBy = compareBy<Media> { it.name }
