/*
 * Keeps the fixed theme list, stores the chosen theme id in private SharedPreferences, and maps
 * that choice to style resources and window colours. current() reads the id once and caches the
 * Skin; set() writes a new id and clears the cache so the next read sees it. The picker lists ALL,
 * saves the tapped entry, then repaints the activity.
 */
package com.eltetix.player.data

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.eltetix.player.R
import com.eltetix.player.ui.SettingsSheet

object Skins {

    private const val PREFS = "eltetix_skin"
    private const val KEY = "skin_id"

    private fun c(s: String) = Color.parseColor(s)

    /**
     * Order matters: picker rows follow this list, tapped indexes are read back from it, and index
     * 0 is the fallback theme.
     */
    val ALL: List<Skin> = listOf(
        // 1) الأساسي — أزرق لتدرج بنفسجي زي الصور
        Skin("grad", "تدرج",
            "الأساسي — أزرق لتدرج بنفسجي زي الصور",
            bg = c("#170A45"), bg2 = c("#2A0E6E"),
            surface = c("#3D2A1266"), line = c("#5533A8"),
            text = c("#FFFFFF"), dim = c("#C6B8F2"),
            accent = c("#29D3F5"),
            gradTop = c("#1B4FD8"), gradBottom = c("#8B1FD1"),
            accent2 = c("#A24BFF")),
        // 2) glass effect — شفافية بإطار فاتح
        Skin("glass", "glass effect",
            "شفافية حقيقية وخط فاتح رفيع وبلور على أندرويد 12+",
            bg = c("#0A0F1E"), bg2 = c("#0D1622"),
            surface = c("#1FFFFFFF"), line = c("#59FFFFFF"),  // إطار أبيض فاتح واضح
            text = c("#FFFFFF"), dim = c("#D8E4F2"),
            accent = c("#29D3F5"),
            gradTop = c("#0A1020"), gradBottom = c("#111E33"),
            accent2 = c("#A24BFF"))
    )

    fun current(ctx: Context): Skin {
        cached?.let { return it }
        val id = Prefs.str(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE), KEY, "grad") ?: "grad"
        // Any id not listed here resolves to ALL[0] instead of failing, and the result is cached
        // either way.
        return (ALL.find { it.id == id } ?: ALL[0]).also { cached = it }
    }

    // كاش لتفادي قراءة SharedPreferences في كل تغيّر شاشة (يُمسح عند التبديل).
    @Volatile private var cached: Skin? = null
    fun isGlass(ctx: Context) = current(ctx).id == "glass"

    fun set(ctx: Context, id: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).apply()
        // Without this reset, current() would keep returning the old Skin for the life of the
        // process.
        cached = null
    }

    /** ثيم Activity حسب الثيم المختار. */
    fun themeRes(ctx: Context) =
        if (isGlass(ctx)) R.style.Theme_ElteTix_Glass else R.style.Theme_ElteTix

    /** ثيم المشغّل حسب الثيم. */
    fun playerThemeRes(ctx: Context) =
        if (isGlass(ctx)) R.style.Theme_ElteTix_Player_Glass else R.style.Theme_ElteTix_Player

    /** ثيم الـBottomSheets/الحوارات حسب الثيم. */
    fun dialogThemeRes(ctx: Context) =
        if (isGlass(ctx)) R.style.Theme_ElteTix_Dialog_Glass else R.style.Theme_ElteTix_Dialog

    /** يطبّق خلفية التدرّج + شريط التنقّل على الأكتيفتي الحالية. */
    fun applyActivity(a: Activity) {
        val s = current(a)
        // Only the first child of the content view is restyled. If it is missing, nothing changes,
        // and exceptions are swallowed so screens lacking these views still work.
        try {
            (a.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup)
                ?.let { root ->
                    root.background = ContextCompat.getDrawable(a, R.drawable.bg_app)
                    // خلفية النافذة بلون الثيم
                    a.window.decorView.setBackgroundColor(s.bg)
                    // This is looked up only when the root exists; glass uses a fixed packed
                    // colour and every other theme uses bg2.
                    a.findViewById<BottomNavigationView>(R.id.bottomNav)
                        ?.setBackgroundColor(
                            if (s.id == "glass") (0xCC0C1220).toInt() else s.bg2)
                }
        } catch (_: Exception) { /* عنصر غير موجود في هذه الشاشة */ }
    }

    /** يعرض مختار الثيمات ويطبّق الاختيار فورًا. */
    fun picker(a: Activity, onDone: () -> Unit) {
        val cur = current(a)
        val rows = ALL.map {
            SettingsSheet.Row(R.drawable.ic_tune, it.name, selected = it.id == cur.id)
        }
        // The callback gets the tapped row index, which matches ALL because rows map it one to
        // one.
        SettingsSheet.show(a, "الشكل والألوان", "الثيم الحالي: ${cur.name} — ${cur.note}",
            rows) {
            set(a, ALL[it].id)
            // Runs after set() so current() rereads the new choice before repainting; onDone comes
            // last.
            applyActivity(a)
            onDone()
        }
    }
}
