/*
 * Lists download tasks from Downloads for one section at a time, narrowed by a search query, with
 * per-item actions, multi-select and bulk resume or delete. start() builds the views once, and
 * render() rebuilds all visible state from a fresh Downloads.all snapshot each time it runs. A
 * main-thread loop calls render roughly every 900 ms while the screen is resumed, so progress
 * keeps updating. render writes shownTasks and trims selected, and the bulk actions then read
 * both, so they always act on what the last render showed.
 */
package com.eltetix.player.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Media
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.databinding.ActivityDownloadsBinding
import org.json.JSONObject
import java.io.File

class DownloadsActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this) }
    /**
     * The theme is set before super.onCreate so it applies when views inflate. Any Throwable from
     * start() goes to SafeStart.show instead of crashing the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(Skins.themeRes(this)); Display.applyOrientation(this); super.onCreate(savedInstanceState); try { start() } catch (t: Throwable) { SafeStart.show(this, t) } }
    /**
     * Callbacks are removed before posting, so resuming again never stacks a second refresh loop.
     */
    override fun onResume() { super.onResume(); Display.applyOrientation(this); Skins.applyActivity(this); b.navBar.selected = NavBar.DOWNLOADS; handler.removeCallbacks(tick); handler.post(tick) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }
    private fun toast(m: String) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }

    private lateinit var adapter: DownloadAdapter
    private lateinit var b: ActivityDownloadsBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Compared with Task.sectionOf(), so it must hold one of the keys in Downloads.SECTION_ORDER.
     */
    private var section = "series"
    private var query = ""
    private val segViews = HashMap<String, TextView>()
    /**
     * Reposts itself after every render, which keeps the loop going until onPause removes it.
     */
    private val tick = object : Runnable { override fun run() { render(); handler.postDelayed(this, 900) } }

    /** Multi-select state (trimmed to the visible tasks on each render). */
    private val selected = LinkedHashSet<String>()
    /**
     * The filtered list last handed to the adapter. Select-all, download-all and delete-all read
     * this list rather than filtering again.
     */
    private var shownTasks: List<Downloads.Task> = emptyList()

    private fun start() {
        b = ActivityDownloadsBinding.inflate(layoutInflater); setContentView(b.root); TvFocus.apply(this); Skins.applyActivity(this); Downloads.reconcile(this)

        // The callbacks are positional, in the order play, act, delete, open, pick, and must match
        // DownloadAdapter's constructor order.
        adapter = DownloadAdapter(
            { t -> play(t) },
            { t -> act(t) },
            { t -> confirmDelete(t) },
            { t -> openFile(t) },
            { t -> togglePick(t) },
        )
        b.rvDownloads.layoutManager = LinearLayoutManager(this)
        DuaBar.auto(this, b.rvDownloads)
        b.rvDownloads.adapter = adapter
        buildSegments()
        b.etSearchDl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; render() }
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })

        Downloads.reconcile(this)
        askStoragePermission()
        b.btnBack.setOnClickListener { finish() }
        b.btnSelAll.setOnClickListener { toggleSelectAll() }
        b.btnDlAll.setOnClickListener { downloadAll() }
        b.btnDelAll.setOnClickListener { confirmDeleteAll() }
        // Every index except 4, which is this screen, needs a non-null Repo.account. Index 4 and
        // any unlisted index do nothing.
        b.navBar.onPick = { idx ->
            if (idx != NavBar.DOWNLOADS && Repo.account == null) { Toast.makeText(this, "سجّل دخول الأول عشان تفتح القنوات والأفلام", Toast.LENGTH_SHORT).show() }
            else when (idx) {
                NavBar.LIVE -> startActivity(SectionActivity.intent(this, "live", false))
                NavBar.MOVIES -> startActivity(SectionActivity.intent(this, "movie", false))
                NavBar.SERIES -> startActivity(SectionActivity.intent(this, "series", false))
                NavBar.FAV -> startActivity(SectionActivity.intent(this, "live", true))
                NavBar.QURAN -> startActivity(RadioActivity.intent(this, true))
            }
            // keep the downloads tab highlighted
            b.navBar.selected = NavBar.DOWNLOADS
        }
        b.navBar.selected = NavBar.DOWNLOADS
        Perms.askNotifications(this)

        render()
    }

    private fun buildSegments() {
        b.segRow.removeAllViews()
        // Converts 5 dp to pixels, e.g. density 2.0 gives 10 px.
        val gap = (5 * resources.displayMetrics.density).toInt()
        Downloads.SECTION_ORDER.forEachIndexed { i, key ->
            val tv = TextView(this).apply {
                // Width 0 with weight 1 gives each segment an equal share of the row. The start
                // margin is added only from the second segment on, so gaps fall only between
                // segments.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    if (i > 0) marginStart = gap
                }
                gravity = Gravity.CENTER
                text = Downloads.sectionLabel(key)
                textSize = 14.5f
                setTypeface(Typeface.DEFAULT_BOLD)
                maxLines = 1
                setOnClickListener {
                    // Re-renders only when the section actually changes.
                    if (section != key) { section = key; render() }
                }
            }
            b.segRow.addView(tv)
            segViews[key] = tv
        }
    }

    /**
     * Called by the tick loop, by search edits, by segment taps and after every action, so it must
     * stay cheap and hold no state of its own.
     */
    private fun render() {
        val all = Downloads.all(this)
        val s = Skins.current(this)
        // selected-segment highlight
        b.segRow.visibility = View.VISIBLE
        for (key in Downloads.SECTION_ORDER) {
            val tv = segViews[key] ?: continue
            val sel = key == section
            tv.visibility = View.VISIBLE
            tv.setBackgroundResource(if (sel) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            tv.setTextColor(if (sel) 0xFF06232A.toInt() else s.text)
        }

        // filter: current section AND (if searching) matching title
        var list = all.filter { it.sectionOf() == section }
        // Trimming means a whitespace-only query applies no filter. The title match is a
        // case-insensitive substring match.
        val q = query.trim()
        if (q.isNotEmpty()) list = list.filter { it.title.contains(q, ignoreCase = true) }
        shownTasks = list
        // selection only survives within what's visible
        val visible = list.map { it.id }.toSet()
        // For example, if tasks a and b are selected and the search then hides b, only a remains
        // selected. The count and any bulk delete then cover a alone.
        selected.retainAll(visible)
        // Selection mode lasts only while at least one id is selected, so unpicking the last item
        // leaves the mode.
        adapter.selecting = selected.isNotEmpty()
        adapter.selected = selected.toSet()
        adapter.items = list

        b.btnSelAll.text = if (selected.isEmpty()) "تحديد الكل" else "إلغاء التحديد"
        // With no selection this shows the task count and section label. With a selection it shows
        // the count and the summed completed bytes of the selected visible tasks.
        b.tvSelCount.text = if (selected.isEmpty()) {
            if (list.isEmpty()) "" else "${list.size} في ${Downloads.sectionLabel(section)}"
        } else {
            "محدد ${selected.size} · ${Downloads.formatSize(list.filter { it.id in selected }.sumOf { it.done })}"
        }

        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        if (list.isEmpty()) {
            // Message priority is: search with no matches first, then no downloads at all, then an
            // empty section.
            b.tvEmpty.text = if (q.isNotEmpty()) "مفيش تحميلات بالاسم ده"
                             else if (all.isEmpty()) getString(R.string.no_downloads)
                             else "مفيش تحميلات في ${Downloads.sectionLabel(section)}"
        }
        // These totals span every section, not just the current one.
        val done = all.count { it.state == "done" }
        val totalDone = all.filter { it.state == "done" }.sumOf { it.done }
        b.tvSummary.text = if (all.isEmpty()) getString(R.string.downloads_offline_hint) else "$done متحمل · ${Downloads.formatSize(totalDone)} · بتشتغل من غير نت"
    }

    private fun toggleSelectAll() {
        // One button either selects every shown task or clears the selection. If nothing is shown,
        // it toasts and returns before rendering.
        if (selected.isEmpty()) {
            shownTasks.forEach { selected.add(it.id) }
            if (shownTasks.isEmpty()) { toast("مفيش حاجة في التاب ده"); return }
        } else selected.clear()
        render()
    }

    private fun togglePick(t: Downloads.Task) {
        // remove returns false when the id was absent, so a single call toggles the pick.
        if (!selected.remove(t.id)) selected.add(t.id)
        render()
    }

    private fun downloadAll() {
        // Only paused, failed or queued tasks are resumed, and downloading or done ones are
        // skipped. Downloads.start runs once, after all the resumes.
        val targets = shownTasks.filter { it.state == "paused" || it.state == "failed" || it.state == "queued" }
        if (targets.isEmpty()) { toast("مفيش تحميلات واقفة في التاب ده"); return }
        targets.forEach { Downloads.resume(this, it.id) }
        Downloads.start(this)
        toast("بدأ تحميل ${targets.size}")
        render()
    }

    /** Delete the current section's tasks = the selection if any, otherwise all shown in this section.
     *  Always confirms, stating how many and the total size. */
    private fun confirmDeleteAll() {
        // An empty selection means every shown task is a target.
        val targets = if (selected.isEmpty()) shownTasks else shownTasks.filter { it.id in selected }
        if (targets.isEmpty()) { toast("مفيش حاجة تتحذف في التاب ده"); return }
        val bytes = targets.sumOf { it.done }
        // The size text is omitted when the completed bytes sum to 0.
        val sizeTxt = if (bytes > 0) " بحجم ${Downloads.formatSize(bytes)}" else ""
        val ad = AlertDialog.Builder(this)
            .setTitle("مسح تحميلات ${Downloads.sectionLabel(section)}؟")
            .setMessage("هيتم حذف ${targets.size} ملف$sizeTxt من التاب ده.\nالحذف نهائي ومش ممكن الرجوع فيه.")
            .setPositiveButton("امسح") { _, _ ->
                targets.forEach {
                    // Active or queued tasks are paused before removal.
                    if (it.state == "downloading" || it.state == "queued") Downloads.pause(this, it.id)
                    Downloads.remove(this, it.id)
                }
                // The selection is cleared because the removed ids no longer exist.
                selected.clear()
                render()
                toast("اتحذف ${targets.size}")
            }
            .setNegativeButton("إلغاء", null)
            .show()
        TvFocus.dialog(ad)
    }

    private fun askStoragePermission() {
        try {
            // The write permission is requested only below API 29. Any error from the check or the
            // request is ignored.
            if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 901)
            }
        } catch (e: Throwable) { }
    }

    private fun openFile(t: Downloads.Task) {
        try {
            if (t.uri.isNotBlank()) {
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(t.uri), if (t.file.endsWith(".ts")) "video/mp2t" else "video/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(view, "افتح الملف بـ"))
                return
            }
            val f = File(t.file)
            // A missing file shows a toast and stops. Any exception in this method ends in the
            // could-not-open toast.
            if (!f.exists()) { Toast.makeText(this, "الملف مش موجود على الجهاز", Toast.LENGTH_SHORT).show(); return }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            val view = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, if (t.file.endsWith(".ts")) "video/mp2t" else "video/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(view, "افتح الملف بـ"))
        } catch (e: Exception) { Toast.makeText(this, "مش قادر أفتح الملف", Toast.LENGTH_SHORT).show() }
    }

    private fun play(t: Downloads.Task) {
        // If mediaJson fails to parse, a minimal Media is built from the task's id, title and
        // kind.
        val media = try { Media.fromJson(JSONObject(t.mediaJson)) } catch (e: Exception) {
            Media(t.id, t.title, kind = t.kind)
        }
        // fromFile escapes a # or % in the title-based file name, which a plain "file://" would cut.
        val src = if (t.uri.isNotBlank()) t.uri else Uri.fromFile(File(t.file)).toString()
        PlayerActivity.start(this, listOf(src), t.title, media, null)
    }

    private fun act(t: Downloads.Task) {
        // Downloading pauses, while paused, queued and failed resume. Any other state, such as
        // done, just calls Downloads.start.
        when (t.state) {
            "downloading" -> Downloads.pause(this, t.id)
            "paused", "queued" -> Downloads.resume(this, t.id)
            "failed" -> Downloads.resume(this, t.id)
            else -> Downloads.start(this)
        }
        render()
    }

    private fun confirmDelete(t: Downloads.Task) {
        // Removes the single task only after confirmation, then re-renders so it leaves the list.
        val ad = androidx.appcompat.app.AlertDialog.Builder(this).setTitle(t.title).setMessage("تمسح الملف من الجهاز؟")
            .setPositiveButton(R.string.delete) { _, _ -> Downloads.remove(this, t.id); render() }
            .setNegativeButton(R.string.close, null)
            .show()
        TvFocus.dialog(ad)
    }
}
