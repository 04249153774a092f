package com.eltetix.player.ui

import androidx.annotation.DrawableRes

/** One home card. */
data class HomeCard(
    val id: String,
    val name: String,                // title shown big
    val sub: String,                 // small line under the title
    @DrawableRes val icon: Int,      // the card's icon
    val background: Int,             // background resource of the card body
    val onClick: () -> Unit,
)
