/*
 * Login screen that collects either server credentials or an M3U link or file, checks them, passes
 * them to Repo.connect, and on success saves the account and opens MainActivity. start() builds
 * the screen, wires the saved-account list and prefills the fields from the last account. Layout
 * tweaks depend on the device kind: stackFieldsForPhone runs on phones, and tuneReceiver runs on
 * receivers or in forced mode, followed by fitOnePage and applyFitScale after layout. The mode
 * field decides which input box connect() reads. The editing field marks an account whose stored
 * copy is removed only after a successful connect.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Account
import com.eltetix.player.data.Display
import com.eltetix.player.data.Img
import com.eltetix.player.data.LinkParser
import com.eltetix.player.data.Net
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.databinding.ActivityLoginBinding
import java.io.File

class LoginActivity : AppCompatActivity() {
    /**
     * Inflated in start(), and every helper reads its views through it, so no helper may run
     * before start() assigns it.
     */
    private lateinit var b: ActivityLoginBinding
    private lateinit var adapter: AccountAdapter
    /**
     * Holds either "XTREAM" or "M3U". setMode writes it, and connect() reads it to choose which
     * input box to parse.
     */
    private var mode = "XTREAM"
    /**
     * Whether the saved-accounts list is expanded. The bar click flips it and applySaved renders
     * it.
     */
    private var savedOpen = false
    /**
     * Set by startEdit. It is cleared by clicking a saved account, by deleting the same account,
     * or by a successful connect.
     */
    private var editing: Account? = null   // بيمسك الحساب وهو بيتعدّل (للاستبدال بعد الحفظ)

    /**
     * Key of an optional message extra that start() shows in the error view.
     */
    companion object { const val EXTRA_MSG = "msg" }

    /**
     * The base context is wrapped by Display before attaching, and orientation is applied here and
     * again in onCreate and onResume.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this) }

    /**
     * Starts false, so the first tap on the eye button reveals the password.
     */
    private var passVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the views inflate with the chosen skin.
        setTheme(Skins.themeRes(this))
        Display.applyOrientation(this)
        super.onCreate(savedInstanceState)
        try {
            start()
        } catch (e: Throwable) {
            SafeStart.show(this, e)
        }
    }

    private fun start() {
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        
        TvFocus.apply(this)

        // Clicking a saved account leaves edit mode and connects with it at once, unless a connect
        // is still running (the disabled connect button), when the click is ignored. Delete clears
        // edit mode only when the deleted account has the stored key of the account being
        // edited, then reloads the list.
        adapter = AccountAdapter(
            onClick = { acc -> if (b.btnConnect.isEnabled) { editing = null; b.btnConnect.text = "دخول"; fill(acc); setMode(acc.mode); connect() } },
            onDelete = { acc ->
                Store.removeAccount(this, acc)
                if (editing != null && Store.key(acc) == editing?.let { Store.key(it) }) {
                    editing = null; b.btnConnect.text = "دخول"
                }
                refreshAccounts()
            },
            onEdit = { acc -> startEdit(acc) }
        )

        b.rvAccounts.layoutManager = LinearLayoutManager(this)
        b.rvAccounts.adapter = adapter

        b.barSaved.setOnClickListener { savedOpen = !savedOpen; applySaved() }
        b.btnModeXtream.setOnClickListener { setMode("XTREAM") }
        b.btnModeM3u.setOnClickListener { setMode("M3U") }
        b.btnConnect.setOnClickListener { connect() }

        // Both are called, but each returns early unless its device kind applies, so only one
        // takes effect.
        stackFieldsForPhone()   // ستايل الموبايل
        tuneReceiver()          // ستايل الريسيفر

        b.btnEyePass.setOnClickListener { togglePassVisible() }

        b.btnPickFile.setOnClickListener { pickPlaylist.launch(arrayOf("*/*")) }

        b.btnQuran.setOnClickListener {
            startActivity(RadioActivity.intent(this, true))
        }

        b.btnDownloads.setOnClickListener {
            startActivity(Intent(this, DownloadsActivity::class.java))
        }

        // On a receiver the two mode tabs wrap D-pad focus left and right to each other, and both
        // move down to the label field.
        if (Display.isReceiver(this) || Display.isForced(this)) {
            b.btnModeXtream.nextFocusLeftId = b.btnModeM3u.id
            b.btnModeM3u.nextFocusRightId = b.btnModeXtream.id
            b.btnModeXtream.nextFocusDownId = b.etLabel.id
            b.btnModeM3u.nextFocusDownId = b.etLabel.id
        }

        b.tvVersion.text = "الإصدار " + versionName()
        intent?.getStringExtra(EXTRA_MSG)?.let { showError(it) }
        val last = Store.lastAccount(this)
        // With no last account, mode falls back to XTREAM. It is M3U only when the last account
        // was M3U.
        if (last != null) fill(last)
        setMode(if (last?.mode == "M3U") "M3U" else "XTREAM")
        refreshAccounts()
    }

    /// ستايل خاص للريسيفر: بيكبّر اللوجو والتبويبات والفيلدز والأزرار بمقاسات مريحة للـ TV،
    /// وبعدين بيصغّرها لو الصفحة ماتلمّتش في الشاشة. الموبايل مش بيتأثر.
    private fun tuneReceiver() {
        try {
            if (!Display.isReceiver(this) && !Display.isForced(this)) return
            // اللوجو
            run {
                val sz = dp(58)
                // dp converts to pixels by density, so 58 dp at density 2.0 becomes 116 px.
                b.imgLogo.layoutParams = b.imgLogo.layoutParams.apply { width = sz; height = sz }
            }
            // تبويب إكسيتام / M3U: أطول وخط أكبر
            listOf(b.btnModeXtream, b.btnModeM3u).forEach { btn ->
                btn.layoutParams = btn.layoutParams.apply { height = dp(36) }
                btn.textSize = 14f
            }

            // الفيلدز: ارتفاع 44 (مريح للـ TV) وخط أكبر
            listOf(b.etLabel, b.etServer, b.etUser, b.etPass, b.etM3u).forEach { ed ->
                ed.layoutParams = ed.layoutParams.apply { height = dp(44) }
                ed.textSize = 15f
                ed.setPadding(dp(12), 0, dp(12), 0)
            }
            b.btnEyePass.layoutParams = b.btnEyePass.layoutParams.apply { height = dp(44) }
            b.btnEyePass.textSize = 12f

            // زرار دخول: على قد الكلام بحد أدنى للعرض، وأطول وخط أكبر
            b.btnConnect.layoutParams = b.btnConnect.layoutParams.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT; height = dp(48) }
            b.btnConnect.minWidth = dp(230)
            b.btnConnect.setPadding(dp(44), 0, dp(44), 0)
            b.btnConnect.textSize = 18f
            // خلفية الـ pill ولون الكلام، والتوهّج كـ foreground مخفي في الأول
            b.btnConnect.setBackgroundResource(R.drawable.bg_login_pill)
            b.btnConnect.setTextColor(0xFF06121F.toInt())
            try {
                // The glow is attached with alpha 0, so it stays invisible until its alpha is
                // raised. A failure to load it is ignored.
                b.btnConnect.foreground = getDrawable(R.drawable.bg_login_pill_glow)
                b.btnConnect.foreground?.alpha = 0
            } catch (_: Throwable) {}

            // تنزيلات + القرآن: أطول وخط أكبر
            listOf(b.btnDownloads, b.btnQuran).forEach { btn ->
                btn.layoutParams = btn.layoutParams.apply { height = dp(40) }
                btn.textSize = 12.5f
            }

            // شريط الحسابات المحفوظة + الفوتر
            b.barSaved.layoutParams = b.barSaved.layoutParams.apply { height = dp(40) }
            b.tvVersion.textSize = 11f

            // ─── بعد الـ layout: قيّس فعلاً ولو الصفحة أطول من الشاشة صغّر عناصر الريسيفر لحد ما تبقى
            //     على صفحة واحدة. ───
            b.root.post { fitOnePage(1f) }
        } catch (_: Throwable) {}
    }

    /// بيقيس محتوى الصفحة، ولو أطول من المساحة المتاحة جوّه السكرول بتاع الجذر بيصغّر
    /// عناصر الريسيفر خطوات (لحد 10 خطوات) لحد ما تبقى على صفحة واحدة.
    private fun fitOnePage(startScale: Float) {
        try {
            val root = b.root
            // Treats the root as a container whose first child holds the whole page. With no child
            // there is nothing to fit.
            val child = root.getChildAt(0) ?: return
            val viewport = root.height - root.paddingTop - root.paddingBottom
            // Before layout the height is zero, so nothing is scaled.
            if (viewport <= 0) return
            var scale = startScale
            // Each pass measures the child at the root width with unbounded height, and stops once
            // it fits. Otherwise it shrinks the scale by 6%: 0.94, 0.8836, 0.8306, 0.7807, 0.7339,
            // then 0.6899. From that sixth step, applyFitScale clamps to 0.72, so sizes stop
            // changing for the remaining passes.
            for (i in 0 until 10) {
                child.measure(
                    View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                if (child.measuredHeight <= viewport) break   // اتلمّت في الشاشة
                scale *= 0.94f
                applyFitScale(scale)
            }
        } catch (_: Throwable) {}
    }

    /// بيطبّق مقياس مصغّر على عناصر الصفحة (القيم الأساسية للريسيفر × المقياس، بحد أدنى 0.72).
    private fun applyFitScale(s: Float) {
        try {
            // The clamp keeps the floor at 72% of the receiver sizes and never enlarges past them.
            val sc = s.coerceIn(0.72f, 1f)
            // اللوجو
            val logoN = (58 * sc).toInt()
            b.imgLogo.layoutParams = b.imgLogo.layoutParams.apply { width = dp(logoN); height = dp(logoN) }
            for (btn in listOf(b.btnModeXtream, b.btnModeM3u)) {
                btn.layoutParams = btn.layoutParams.apply { height = dp((36 * sc).toInt()) }
                btn.textSize = 14f * sc
            }
            for (ed in listOf(b.etLabel, b.etServer, b.etUser, b.etPass, b.etM3u)) {
                ed.layoutParams = ed.layoutParams.apply { height = dp((44 * sc).toInt()) }
                ed.textSize = 15f * sc
            }
            b.btnEyePass.layoutParams = b.btnEyePass.layoutParams.apply { height = dp((44 * sc).toInt()) }
            b.btnConnect.layoutParams = b.btnConnect.layoutParams.apply { height = dp((48 * sc).toInt()) }
            b.btnConnect.textSize = 18f * sc
            for (btn in listOf(b.btnDownloads, b.btnQuran)) {
                btn.layoutParams = btn.layoutParams.apply { height = dp((40 * sc).toInt()) }
                btn.textSize = 12.5f * sc
            }
            b.barSaved.layoutParams = b.barSaved.layoutParams.apply { height = dp((40 * sc).toInt()) }
            // Title, tag and pill text also shrink here, although tuneReceiver never enlarged
            // them. Their base sizes exist only in this method.
            b.tvTitle.textSize = 19f * sc
            b.tvTag.textSize = 11.5f * sc
            b.pillDua2.textSize = 12.5f * sc
            b.tvVersion.textSize = 11f * sc
        } catch (_: Throwable) {}
    }

    /// موبايل/تابلت: خلّي خانات صفّي الحقول تبقى فوق بعض بدل جنب بعض، وكل خانة بعرض الصف.
    /// الريسيفر مش بيتأثر.
    private fun stackFieldsForPhone() {
        try {
            if (Display.isReceiver(this) || Display.isForced(this)) return
            // Each row becomes vertical, and every LinearLayout child becomes full width with
            // weight 0 and no start margin, so children no longer share the row side by side.
            // Children that are not LinearLayouts are skipped.
            listOf(b.rowFields1, b.rowFields2).forEach { row ->
                row.orientation = LinearLayout.VERTICAL
                for (i in 0 until row.childCount) {
                    val c = row.getChildAt(i) as? LinearLayout ?: continue
                    val lp = c.layoutParams as LinearLayout.LayoutParams
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    lp.weight = 0f
                    lp.marginStart = 0
                    c.layoutParams = lp
                }
            }
        } catch (_: Throwable) {}
    }

    /// إظهار/إخفاء كلمة السر.
    private fun togglePassVisible() {
        try {
            passVisible = !passVisible
            val ed = b.etPass
            // The cursor position is saved before inputType changes and restored afterward,
            // clamped to the text length.
            val pos = ed.selectionEnd.coerceAtLeast(0)
            ed.inputType = if (passVisible) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            ed.setSelection(pos.coerceAtMost(ed.text.length))
            b.btnEyePass.text = if (passVisible) "إخفاء" else "إظهار"
        } catch (_: Throwable) {}
    }

    /**
     * Prefills the form and relabels the button, and remembers the account so connect() removes
     * its old stored copy after success.
     */
    private fun startEdit(a: Account) {
        editing = a
        fill(a)
        setMode(a.mode)
        b.btnConnect.text = "حفظ التعديل"
        b.tvError.visibility = View.GONE
        Toast.makeText(this, "عدّل البيانات واضغط حفظ التعديل", Toast.LENGTH_SHORT).show()
    }

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val pickPlaylist = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        try {
            // A null uri means the picker was dismissed without choosing a file.
            if (uri == null) return@registerForActivityResult
            // Always the same file name, so each pick overwrites the previous copy.
            val f = File(filesDir, "playlist.m3u")
            contentResolver.openInputStream(uri)?.use { ins -> f.outputStream().use { ins.copyTo(it) } }
            b.etM3u.setText("file://" + f.absolutePath)
            setMode("M3U")
            Toast.makeText(this, "اتقرأ الملف، اضغط دخول", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { showError("مش قادر أقرأ الملف") }
    }

    private fun refreshAccounts() {
        // Accounts are sorted by displayName. The bar hides when the list is empty, and applySaved
        // keeps the current expanded state.
        val list = Store.accounts(this).sortedBy { it.displayName() }
        adapter.items = list
        b.tvSaved.text = "الحسابات المحفوظة (${list.size})"
        b.barSaved.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        applySaved()
    }

    private fun applySaved() {
        b.rvAccounts.visibility = if (savedOpen) View.VISIBLE else View.GONE
        b.tvSavedArrow.text = if (savedOpen) "▴" else "▾"
    }

    private fun fill(a: Account) {
        b.etLabel.setText(a.label)
        b.etServer.setText(a.server)
        b.etUser.setText(a.username)
        b.etPass.setText(a.password)
        b.etM3u.setText(a.m3uUrl)
    }

    private fun setMode(m: String) {
        mode = m
        val x = m == "XTREAM"
        b.btnModeXtream.isSelected = x
        b.btnModeM3u.isSelected = !x
        b.boxXtream.visibility = if (x) View.VISIBLE else View.GONE
        b.boxM3u.visibility = if (x) View.GONE else View.VISIBLE
        b.tvError.visibility = View.GONE
    }

    private fun busy(on: Boolean) {
        b.pb.visibility = if (on) View.VISIBLE else View.GONE
        b.btnConnect.isEnabled = !on
        b.btnConnect.alpha = if (on) 0.6f else 1f
        // The error is hidden only when work starts, so an error shown after it finishes stays
        // visible.
        if (on) b.tvError.visibility = View.GONE
    }

    private fun showError(msg: String) { b.tvError.text = msg; b.tvError.visibility = View.VISIBLE }

    private fun normalizeUrl(raw: String): String {
        val s = raw.trim()
        return when {
            s.isEmpty() -> s
            s.startsWith("//") -> "http:$s"
            s.startsWith("http://", true) || s.startsWith("https://", true) -> s
            else -> "http://$s"
        }
    }

    /**
     * Returns an empty string when the package info or its version name is unavailable.
     */
    private fun versionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(b.root.windowToken, 0)
    }

    private fun connect() {
        hideKeyboard()
        // In M3U mode, a pasted link that LinkParser reads as XTREAM becomes a credential account.
        // Anything else becomes an M3U account.
        val acct: Account = if (mode == "M3U") {
            // تبويب M3U: الخانة بتاخد لينك M3U أو لينك سيرفر أو ملف
            val parsed = LinkParser.parse(b.etM3u.text.toString().trim())
            if (parsed.mode == "XTREAM")
                Account("XTREAM", parsed.server, parsed.username, parsed.password)
            else
                Account("M3U", m3uUrl = parsed.m3uUrl)
        } else {
            // تبويب إكسيتام: لو الحقل فيه لينك كامل بيملا منه اليوزر والباسورد
            val rawServer = b.etServer.text.toString().trim()
            val u = b.etUser.text.toString().trim()
            val pw = b.etPass.text.toString()
            val parsed = LinkParser.parse(rawServer)
            // Order in the server tab: an XTREAM link carrying credentials, where link values win
            // and typed fields fill the gaps; then an XTREAM link without credentials, which uses
            // the typed ones; then any text containing ".m3u", which becomes M3U; otherwise the
            // text is prefixed as a URL and used as the server.
            when {
                parsed.mode == "XTREAM" && (parsed.username.isNotBlank() || parsed.password.isNotBlank()) -> {
                    val uu = if (parsed.username.isNotBlank()) parsed.username else u
                    val pp = if (parsed.password.isNotBlank()) parsed.password else pw
                    Account("XTREAM", parsed.server, uu, pp)
                }
                parsed.mode == "XTREAM" ->
                    Account("XTREAM", parsed.server, u, pw)
                rawServer.contains(".m3u", ignoreCase = true) ->
                    Account("M3U", m3uUrl = parsed.m3uUrl)
                else ->
                    Account("XTREAM", normalizeUrl(rawServer), u, pw)
            }
        }
        // The label always comes from the label field, whichever branch built the account.
        val account = acct.copy(label = b.etLabel.text.toString().trim())

        // The password is not trimmed, so a password made only of spaces still passes this check.
        if (account.mode == "XTREAM") {
            if (account.server.isEmpty()) { showError("اكتب عنوان السيرفر"); return }
            if (account.username.isEmpty()) { showError("اكتب اسم المستخدم"); return }
            if (account.password.isEmpty()) { showError("اكتب كلمة المرور"); return }
        } else {
            if (account.m3uUrl.isEmpty()) { showError("حط لينك الـ m3u أو اختار ملف"); return }
        }

        // The connect button is disabled while waiting, so a second tap, or a tap on a saved
        // account, cannot start another connect.
        busy(true)
        // An account added beside an open session (from the accounts sheet) that fails to log in
        // gives that session back, as Accounts.switchTo does.
        val previous = Repo.account
        Repo.connect(account) { err ->
            busy(false)
            // A non-null err means failure: the screen stays open and the edited account is left
            // untouched.
            if (err != null) { showError(Net.readableError(err)); if (previous != null) Repo.connect(previous) { }; return@connect }
            // لو كنا بنعدّل حساب، امسح النسخة القديمة عشان الاستبدال يتظبط
            editing?.let { Store.removeAccount(this, it) }
            // The account held by Repo after connecting is preferred over the one built from the
            // form.
            Store.saveAccount(this, Repo.account ?: account)
            try {
                Store.clearLastPos(this, Repo.account ?: account)
            } catch (_: Throwable) {}
            editing = null
            // ───── تسخين: حمّل كاش قسم live وابدأ تحميل أول اللوجوهات قبل فتح الشاشة الرئيسية ─────
            try {
                // Best-effort warm-up. Any failure is swallowed so MainActivity still opens.
                Repo.attach(applicationContext)
                // The saved live list is not read back here: the snapshot files are not per account,
                // so it may be another account's channels.
                Img.init(applicationContext)
                Img.prefetch(Repo.items("live", ""), 0, 12, 96, 96)
            } catch (_: Throwable) {}
            // finish() removes the login screen, so back from MainActivity does not return here.
            startActivity(Intent(this, MainActivity::class.java).putExtra("fresh", true))
            finish()
        }
    }

    override fun onResume() { super.onResume(); Display.applyOrientation(this) }

    /**
     * Truncates toward zero, so fractional pixels are dropped.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
