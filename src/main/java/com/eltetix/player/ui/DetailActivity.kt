/*
 * Details of a movie or series. The Media travels as JSON in the "media" extra, as it does for
 * PlayerActivity. start() first shows what the Media itself holds (all an M3U item has), then
 * Repo.vodInfo or Repo.seriesDetail fills the rest when it arrives. A series shows one chip per
 * season and that season's episodes; an episode plays and downloads as Media(id = episode id,
 * kind = "series"), the key EpisodeRowAdapter reads its progress and task by.
 */
package com.eltetix.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.eltetix.player.R
import com.eltetix.player.data.Display
import com.eltetix.player.data.Downloads
import com.eltetix.player.data.Episode
import com.eltetix.player.data.Img
import com.eltetix.player.data.Media
import com.eltetix.player.data.Mirror
import com.eltetix.player.data.Repo
import com.eltetix.player.data.Season
import com.eltetix.player.data.Skins
import com.eltetix.player.data.Store
import com.eltetix.player.data.VodInfo
import com.eltetix.player.databinding.ActivityDetailBinding
import org.json.JSONObject
import java.util.Locale

class DetailActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Display.wrap(newBase)); Display.applyOrientation(this) }
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(Skins.themeRes(this)); Display.applyOrientation(this); super.onCreate(savedInstanceState); try { start() } catch (t: Throwable) { SafeStart.show(this, t) } }
    /**
     * Coming back from the player or the downloads refreshes the resume label, the star and the
     * episode rows (their watched marker and download state).
     */
    override fun onResume() { super.onResume(); Skins.applyActivity(this); if (this::b.isInitialized) { renderButtons(); epAdapter.items = epAdapter.items } }
    private fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }

    private lateinit var b: ActivityDetailBinding
    private lateinit var m: Media
    private lateinit var epAdapter: EpisodeRowAdapter
    private val castAdapter = CastAdapter()
    private var seasons: List<Season> = emptyList()
    private val isSeries get() = m.kind == "series" && !isEpisode
    // An episode (as Continue watching opens it) is Media(episode id, "series", its ext).
    private val isEpisode get() = m.kind == "series" && m.ext != null

    private fun start() {
        b = ActivityDetailBinding.inflate(layoutInflater); setContentView(b.root); Skins.applyActivity(this)
        m = Media.fromJson(JSONObject(intent.getStringExtra(EXTRA_MEDIA) ?: "{}"))

        b.rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        b.rvCast.adapter = castAdapter
        epAdapter = EpisodeRowAdapter({ e -> playEpisode(e) }, { e -> downloadEpisode(e) })
        b.rvEpisodes.layoutManager = LinearLayoutManager(this)
        b.rvEpisodes.adapter = epAdapter

        b.btnBack.setOnClickListener { finish() }
        b.tvMore.setOnClickListener { b.tvPlot.maxLines = Int.MAX_VALUE; b.tvMore.visibility = View.GONE }
        b.btnPlay.setOnClickListener { play() }
        // A long press starts over: the saved position is dropped before playing.
        b.btnPlay.setOnLongClickListener { Store.clearProgress(this, playMedia() ?: m); renderButtons(); play(); true }
        b.btnDownload.setOnClickListener { download() }
        b.btnFav.setOnClickListener {
            toast(if (Store.toggleFavourite(this, m)) "اتضاف للمفضلة" else "اتشال من المفضلة")
            renderButtons()
        }
        // A series has no stream of its own, so the sheet gets no url, as SectionActivity's does.
        val share = View.OnClickListener { ShareSheet.show(this, if (isSeries) null else urls().firstOrNull(), m.name, false) }
        b.btnShare.setOnClickListener(share)
        b.btnCast.setOnClickListener(share)
        b.btnMirror.setOnClickListener { if (!Mirror.launch(this)) toast(getString(R.string.mirror_unavailable)) }
        TvFocus.stripCast(this, b.btnCast, b.btnMirror)

        // Episodes download from their own rows.
        b.btnDownload.visibility = if (isSeries) View.GONE else View.VISIBLE
        b.boxEpisodes.visibility = View.GONE
        show(VodInfo())
        renderButtons()
        if (isSeries) Repo.seriesDetail(m.id) { info, list ->
            if (isFinishing || isDestroyed) return@seriesDetail
            show(info); seasons = list; renderSeasons(0); renderButtons()
        } else if (!isEpisode) Repo.vodInfo(m.id) { info ->
            // The fetched plot travels on with the Media, for the player's info card.
            if (!isFinishing && !isDestroyed) { m = m.copy(plot = info.plot ?: m.plot); show(info) }
        }
        TvFocus.apply(this)
    }

    /** Fills the info part from [v], falling back on what the Media holds. */
    private fun show(v: VodInfo) {
        Img.load(b.imgPoster, v.cover ?: m.logo, 240, 360)
        Img.load(b.imgBackdrop, v.backdrop ?: v.cover ?: m.logo, 1280, 720)
        b.tvTitle.text = m.name
        b.tvMeta.text = listOfNotNull(v.releaseDate?.take(4) ?: m.year, v.duration, (v.rating ?: m.rating)?.let { "★ $it" }, v.country, v.age)
            .filter { it.isNotBlank() }.joinToString(" · ")
        b.tvGenres.text = v.genres.joinToString(" · ")
        b.tvGenres.visibility = if (v.genres.isEmpty()) View.GONE else View.VISIBLE
        b.llInfoRows.removeAllViews()
        v.director?.let { d -> b.llInfoRows.addView(TextView(this).apply { text = "إخراج: $d"; setTextColor(Skins.current(this@DetailActivity).dim) }) }
        b.tvPlot.text = v.plot ?: m.plot ?: getString(R.string.no_description)
        b.tvMore.visibility = if (b.tvPlot.maxLines == Int.MAX_VALUE) View.GONE else View.VISIBLE
        castAdapter.items = v.cast
        b.llCast.visibility = if (v.cast.isEmpty()) View.GONE else View.VISIBLE
        b.llTrailer.removeAllViews()
        v.trailer?.let { t ->
            // A bare id is a YouTube video id.
            val url = if (t.startsWith("http")) t else "https://www.youtube.com/watch?v=$t"
            b.llTrailer.addView(TextView(this).apply {
                text = "▶ ${getString(R.string.trailer)}"; setTextColor(Skins.current(this@DetailActivity).accent)
                textSize = 14f; isClickable = true; isFocusable = true; setPadding(0, 12, 0, 12)
                setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { toast("مفيش برنامج يفتح الإعلان") } }
            })
        }
    }

    /** One chip per season; picking one shows its episodes. */
    private fun renderSeasons(sel: Int) {
        b.boxEpisodes.visibility = if (seasons.isEmpty()) View.GONE else View.VISIBLE
        b.llSeasonChips.removeAllViews()
        val s = Skins.current(this)
        val pad = (12 * resources.displayMetrics.density).toInt()
        seasons.forEachIndexed { i, season ->
            b.llSeasonChips.addView(TextView(this).apply {
                text = "${getString(R.string.season)} ${season.number}"
                setBackgroundResource(if (i == sel) R.drawable.bg_chip_selected else R.drawable.bg_chip)
                setTextColor(if (i == sel) 0xFF06232A.toInt() else s.text)
                setPadding(pad, pad / 2, pad, pad / 2); isClickable = true; isFocusable = true
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = pad / 2 }
                setOnClickListener { renderSeasons(i) }
            })
        }
        val season = seasons.getOrNull(sel) ?: return
        epAdapter.seasonNumber = season.number
        epAdapter.items = season.episodes
    }

    /** The star and the play label, which offers to resume when a position is saved. */
    private fun renderButtons() {
        b.btnFav.setImageResource(if (Store.isFavourite(this, m)) R.drawable.ic_star else R.drawable.ic_star_hollow)
        val pos = playMedia()?.let { Store.progressOf(this, it) } ?: 0L
        b.btnPlay.text = if (pos > 0) "${getString(R.string.resume)} ${clock(pos)}" else getString(R.string.play)
    }

    private fun clock(ms: Long): String { val s = ms / 1000; return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) else String.format(Locale.US, "%d:%02d", s / 60, s % 60) }

    /** For a series, the shown season's first episode with a saved position, else its first. */
    private fun nextEpisode(): Episode? {
        val eps = epAdapter.items
        return eps.firstOrNull { Store.progressOf(this, episodeMedia(it)) > 0 } ?: eps.firstOrNull()
    }

    /** What btnPlay plays; null for a series whose episodes have not arrived. */
    private fun playMedia(): Media? = if (isSeries && seasons.isNotEmpty()) nextEpisode()?.let { episodeMedia(it) } else if (isSeries) null else m

    private fun play() {
        // A series without Xtream episodes (an M3U entry) plays its own url.
        if (isSeries && seasons.isNotEmpty()) { nextEpisode()?.let { playEpisode(it) }; return }
        // The player asks whether to resume from Store.progressOf.
        PlayerActivity.start(this, urls(), m.name, m, null)
    }

    /** urlsFor gives an Xtream episode no links: they come from episodeUrls with its own ext. */
    private fun urls(): List<String> =
        Repo.urlsFor(m).ifEmpty { if (isEpisode) Repo.episodeUrls(Episode(m.id, m.name, 0, 0, ext = m.ext)) else emptyList() }

    private fun download() {
        val url = urls().firstOrNull() ?: run { toast("مفيش لينك للتحميل"); return }
        Downloads.enqueue(this, m, url, m.name)
        toast("اتضاف للتحميلات")
    }

    private fun episodeMedia(e: Episode) =
        Media(e.id, e.title, logo = e.logo ?: m.logo, catId = m.catId, kind = "series", ext = e.ext, rating = e.rating, plot = e.plot)

    private fun epLabel(e: Episode) = String.format(Locale.US, "S%02dE%02d", e.season, e.num)

    private fun playEpisode(e: Episode) {
        PlayerActivity.start(this, Repo.episodeUrls(e), m.name, episodeMedia(e), null, epLabel(e))
    }

    private fun downloadEpisode(e: Episode) {
        val url = Repo.episodeUrls(e).firstOrNull() ?: run { toast("مفيش لينك للتحميل"); return }
        Downloads.enqueue(this, episodeMedia(e), url, "${m.name} · ${epLabel(e)}")
        toast("اتضاف للتحميلات")
        // Rebinding shows the new task on the row.
        epAdapter.items = epAdapter.items
    }

    companion object {
        private const val EXTRA_MEDIA = "media"

        fun intent(ctx: Context, m: Media): Intent =
            Intent(ctx, DetailActivity::class.java).putExtra(EXTRA_MEDIA, m.toJson().toString())
    }
}
