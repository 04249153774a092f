/*
 * Holds one programme's title, description and millisecond bounds; isNow treats the end as
 * exclusive, and progressPct clamps elapsed percent to 0–100.
 */
package com.eltetix.player.data

data class EpgItem(
    val title: String,
    val desc: String,
    val startMs: Long,
    val endMs: Long
) {
    fun progressPct(now: Long = System.currentTimeMillis()): Int {
        if (endMs <= startMs) return 0
        return (((now - startMs) * 100) / (endMs - startMs)).toInt().coerceIn(0, 100)
    }
    fun isNow(now: Long = System.currentTimeMillis()) = now in startMs until endMs
}
