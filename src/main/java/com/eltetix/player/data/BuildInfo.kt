/*
 * Turns a versionCode into user-facing build text; full prefixes the version name, or "1.0" when
 * it is null.
 */
package com.eltetix.player.data

/**
 * Public build counter: the Android versionCode minus a fixed offset,
 * never below 1.
 */
object BuildInfo {
    // versionCode = publicBuild + 80.
    private const val OFFSET = 80

    /**
     * For example, 85 gives 5, and anything up to 81 gives 1.
     */
    fun publicBuild(versionCode: Long): Long =
        (versionCode - OFFSET).coerceAtLeast(1L)

    fun label(versionCode: Long): String = "Build ${publicBuild(versionCode)}"

    fun full(versionName: String?, versionCode: Long): String =
        "${versionName ?: "1.0"} · ${label(versionCode)}"
}
