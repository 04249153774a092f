/*
 * Holds one playlist source, either server credentials or a single playlist URL as chosen by mode,
 * and round-trips it through JSONObject with toJson and fromJson, where missing keys fall back to
 * the constructor defaults.
 */
package com.eltetix.player.data

import org.json.JSONObject

data class Account(
    val mode: String = "XTREAM",   // XTREAM | M3U
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    val label: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("mode", mode); put("server", server); put("username", username)
        put("password", password); put("m3uUrl", m3uUrl); put("label", label)
    }

    fun displayName(): String = when {
        label.isNotBlank() -> label
        mode == "M3U" -> m3uUrl.replace(Regex("^https?://"), "").take(40)
        else -> {
            val dom = server.replace(Regex("^https?://"), "").trimEnd('/')
            if (username.isBlank()) dom else "$dom · $username"
        }
    }

    companion object {
        fun fromJson(o: JSONObject) = Account(
            mode = o.optString("mode", "XTREAM"),
            server = o.optString("server", ""),
            username = o.optString("username", ""),
            password = o.optString("password", ""),
            m3uUrl = o.optString("m3uUrl", ""),
            label = o.optString("label", "")
        )
    }
}
