/*
 * Compares media lists so callers can detect unchanged or extended data, and formats counts for
 * display.
 */
package com.eltetix.player.ui

import com.eltetix.player.data.Media

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* مقارنة قوائم الميديا وتنسيق الأرقام والوقت. */
fun sameMedias(a: List<Media>, b: List<Media>): Boolean {
    // Lists are equal when every position has the same id, name and logo, in order. Other fields
    // are ignored.
    if (a === b) return true
    if (a.size != b.size) return false
    for (i in a.indices) { val x = a[i]; val y = b[i]
        if (x.id != y.id || x.name != y.name || x.logo != y.logo) return false }
    return true
}

/* true لو b أطول من a وبتبدأ بنفس عناصرها بالترتيب. */
fun growsFrom(a: List<Media>, b: List<Media>): Boolean {
    // An empty a, or a b no longer than a, never counts as growth. Only the ids of the shared
    // prefix are compared.
    if (a.isEmpty() || b.size <= a.size) return false
    for (i in a.indices) if (a[i].id != b[i].id) return false
    return true
}

/**
 * Groups digits with US separators, so 1234567 becomes 1,234,567.
 */
fun num(n: Int) = String.format(Locale.US, "%,d", n)

private fun clock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))
