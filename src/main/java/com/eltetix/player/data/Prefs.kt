/*
 * Reads SharedPreferences leniently: each getter returns def for a null store, and if the typed
 * read throws, it converts the stored value instead, falling back to def.
 */
package com.eltetix.player.data

import android.content.SharedPreferences

/**
 *  Prefs  -- قراءة آمنة للإعدادات: لو القيمة متخزنة بنوع تاني (مثلًا string بدل int أو boolean)
 *  بنحاول نحوّلها، ولو فشل بنرجّع القيمة الافتراضية.
 */
object Prefs {
    fun str(sp: SharedPreferences?, key: String, def: String?): String? {
        if (sp == null) return def
        return try {
            sp.getString(key, def)
        } catch (_: Throwable) {
            // Any stored type becomes its text here, so an Int 5 yields "5".
            try { sp.all[key]?.toString() ?: def } catch (_: Throwable) { def }
        }
    }

    fun num(sp: SharedPreferences?, key: String, def: Int): Int {
        if (sp == null) return def
        return try {
            sp.getInt(key, def)
        } catch (_: Throwable) {
            // Only string values are parsed: " 42 " gives 42, and anything else gives def.
            try { sp.getString(key, null)?.trim()?.toIntOrNull() ?: def } catch (_: Throwable) { def }
        }
    }

    fun flag(sp: SharedPreferences?, key: String, def: Boolean): Boolean {
        if (sp == null) return def
        return try {
            sp.getBoolean(key, def)
        } catch (_: Throwable) {
            try {
                // Case and spaces are ignored, so " Yes " means true.
                when (sp.getString(key, null)?.trim()?.lowercase()) {
                    "1", "true", "yes" -> true
                    "0", "false", "no" -> false
                    else -> def
                }
            } catch (_: Throwable) { def }
        }
    }
}
