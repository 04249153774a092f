/*
 * Tests DLNA casting against a local renderer whose SSDP host and port are given to Dlna before
 * each test. discover must find exactly that device. The share sheet's DLNA row must then list it
 * and send the link with an XML-escaped title. Sending to a wrong control URL must return a
 * non-blank error and leave nothing playing.
 */
package com.eltetix.player

import android.view.View
import android.view.ViewGroup
import com.eltetix.player.data.Dlna
import com.eltetix.player.ui.ShareSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DlnaRenderer

@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    /**
     * Started when the test instance is built and stopped after each test.
     */
    private val tv = DlnaRenderer.start("Salon TV")

    @Before fun point() { Dlna.ssdpHost = tv.host(); Dlna.ssdpPort = tv.ssdpPort() }
    @After fun stop() = tv.stop()

    /** The clickable row of the dialog that shows this text. */
    private fun row(v: View, text: String): View? {
        // Children are searched before the view itself, so the innermost clickable view that holds
        // the text is returned.
        if (v is ViewGroup) for (i in 0 until v.childCount) row(v.getChildAt(i), text)?.let { return it }
        return if (v.isClickable && text in Screen.texts(v)) v else null
    }

    @Test
    fun discoverFindsTheRendererAndTheShareSheetPlaysALinkOnIt() {
        assertEquals(listOf(Dlna.Device("Salon TV", tv.controlUrl())), Dlna.discover())

        val a = Screen.launch().get()
        val url = "http://127.0.0.1:1/movie.mp4"
        ShareSheet.show(a, url, "Movie & more", false)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        row(sheet, "DLNA / UPnP")!!.performClick()
        Env.await { row(sheet, "Salon TV") != null }
        row(sheet, "Salon TV")!!.performClick()
        Env.await { tv.isPlaying }
        assertEquals(url, tv.currentUri())
        // The & in the title has to arrive escaped as &amp; inside the metadata.
        assertTrue(tv.currentMetaData(), "<dc:title>Movie &amp; more</dc:title>" in tv.currentMetaData())
        Env.await { ShadowToast.getTextOfLatestToast() == "بيتشغل على Salon TV" }
    }

    @Test
    fun aBadControlUrlGivesAnError() {
        // Replacing AVTransport1 in the URL points at a path the renderer does not serve.
        val err = Dlna.play(Dlna.Device("Salon TV", tv.controlUrl().replace("AVTransport1", "nope")), "http://x/a.mp4", "A")
        assertNotNull(err)
        assertFalse(err!!.isBlank())
        assertEquals(null, tv.currentUri())
    }
}
