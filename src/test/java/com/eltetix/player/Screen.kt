package com.eltetix.player

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Test and start helpers: launching as the system does, and reading what a screen shows. */
object Screen {

    /** Resolves the MAIN/LAUNCHER activity from the manifest and starts it with that intent. */
    fun launch(): ActivityController<Activity> {
        val ctx = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val info = ctx.packageManager.resolveActivity(main, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        return Robolectric.buildActivity(cls, main.setClassName(ctx, info.name)).setup()
    }

    /** The texts (and hints of empty fields) of the views that are shown, in tree order. */
    fun texts(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val out = mutableListOf<String>()
        if (v is TextView) {
            val t = v.text?.toString().orEmpty().ifBlank { if (v is EditText) v.hint?.toString().orEmpty() else "" }
            if (t.isNotBlank()) out += t.trim()
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) out += texts(v.getChildAt(i))
        return out
    }

    /** The rows a RecyclerView of [a] shows once laid out at 900×3000 px. */
    fun rows(a: Activity, id: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(id)
        rv.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 900, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Every view of a tree, in tree order (for screens and dialogs that build views in code). */
    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
