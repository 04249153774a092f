/*
 * Holds an account's subscription details parsed from JSON and derives expiry values from the
 * exp_date seconds string. Every expiry helper goes through expiryMillis, so an empty, "null",
 * zero, negative or non-numeric value always means no expiry.
 */
package com.eltetix.player.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Account info block parsed from JSON. */
data class UserInfo(
    val username: String = "",
    val status: String = "",
    val expDate: String = "", // unix seconds (may be empty / "null")
    val isTrial: Boolean = false,
    val maxConnections: Int = 0,
    val activeConnections: Int = 0,
) {
    /** exp_date in epoch milliseconds; 0 when unlimited / absent / unparsable. */
    fun expiryMillis(): Long {
        val s = expDate.trim()
        if (s.isEmpty() || s == "null" || s == "0") return 0L
        val sec = s.toLongOrNull() ?: return 0L
        if (sec <= 0) return 0L
        // Converts seconds to milliseconds, so "1700000000" becomes 1700000000000.
        return sec * 1000L
    }

    fun hasExpiry(): Boolean = expiryMillis() > 0L

    /** Formatted yyyy/MM/dd in Egypt time, or empty. */
    fun expiryText(): String {
        val ms = expiryMillis()
        if (ms <= 0L) return ""
        val fmt = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        // Fixed to Africa/Cairo, so the printed date does not depend on the device time zone.
        fmt.timeZone = TimeZone.getTimeZone("Africa/Cairo")
        return fmt.format(Date(ms))
    }

    /** Days remaining, or -1 when no expiry (unlimited). 0 when already expired. */
    fun daysLeft(): Int {
        val ms = expiryMillis()
        if (ms <= 0L) return -1
        val left = ms - System.currentTimeMillis()
        if (left <= 0) return 0
        // Whole days by truncating division, so 47 hours left gives 1.
        return (left / (24L * 3600L * 1000L)).toInt()
    }

    companion object {
        fun parse(o: JSONObject): UserInfo {
            // A JSON null exp_date is stored as the empty string.
            val exp = if (o.has("exp_date") && !o.isNull("exp_date")) o.optString("exp_date", "") else ""
            // Numeric fields are read as strings so that both 1 and "1" parse, and any non-numeric
            // value becomes 0.
            return UserInfo(
                username = o.optString("username", ""),
                status = o.optString("status", ""),
                expDate = exp,
                isTrial = o.optString("is_trial", "0") == "1",
                maxConnections = o.optString("max_connections", "0").toIntOrNull() ?: 0,
                activeConnections = o.optString("active_cons", "0").toIntOrNull() ?: 0,
            )
        }
    }
}
