/*
 * Robolectric tests for network size and scheme limits, logo loading and caching, QR drawing, warm
 * URL mapping and playback issue texts. The native graphics mode gives real Bitmap encoding and
 * decoding.
 */
package com.torbeno.iptvplayer

import android.graphics.Bitmap
import android.graphics.Color
import com.torbeno.iptvplayer.core.LogoLoader
import com.torbeno.iptvplayer.core.Network
import com.torbeno.iptvplayer.core.QrEncoder
import com.torbeno.iptvplayer.player.PlaybackIssue
import com.torbeno.iptvplayer.player.warmUrl
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest {
    /**
     * A 3 MB body checks both caps. text() with a 1 MB limit fails naming "1 MB", stream() with a
     * 2 MB limit fails naming the "3 MB" it met, and text() without a limit returns all 3 MB.
     */
    @Test
    fun networkRefusesNonHttpAndCapsSizes() = TestServer().use { server ->
        server["/big.txt"] = "x".repeat(3 * 1024 * 1024)
        assertTrue(runCatching { Network.text("file:///etc/passwd") }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { Network.text(server.url("/big.txt"), 1024 * 1024) }.exceptionOrNull()!!.message!!.contains("1 MB"))
        assertTrue(runCatching { Network.stream(server.url("/big.txt"), 2L * 1024 * 1024) { it.read() } }.exceptionOrNull()!!.message!!.contains("3 MB"))
        assertEquals("HTTP 404", runCatching { Network.text(server.url("/none")) }.exceptionOrNull()!!.message)
        assertEquals(3 * 1024 * 1024, Network.text(server.url("/big.txt")).length)
    }

    /**
     * A 400 x 200 PNG asked for at 50 px comes back 100 px wide, a quarter of its width. The same
     * URL with surrounding spaces returns the very same Bitmap with one server hit, and a
     * non-image answer is remembered so the retry makes no request.
     */
    @Test
    fun logoLoaderDownsamplesCachesAndRemembersFailures() = runBlocking {
        TestServer().use { server ->
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            server.routes["/logo.png"] = png
            server["/not-image"] = "hello"
            val bmp = LogoLoader.load(server.url("/logo.png"), 50)!!
            assertEquals(400 / 4, bmp.width)
            assertTrue(LogoLoader.load(" " + server.url("/logo.png") + " ", 50) === bmp)
            assertEquals(1, server.hits["/logo.png"])
            assertNull(LogoLoader.load(server.url("/not-image"), 50))
            assertNull(LogoLoader.load(server.url("/not-image"), 50))
            assertEquals(1, server.hits["/not-image"])
            assertNull(LogoLoader.load("  ", 50))
        }
    }

    @Test
    fun qrWarmUrlAndIssueTexts() {
        // The QR image has the requested size, a white corner and at least one black pixel across
        // its middle row.
        val qr = QrEncoder.bitmap("http://192.0.2.1:8791/pair?code=123456", 200)
        assertEquals(200, qr.width)
        assertEquals(Color.WHITE, qr.getPixel(0, 0))
        assertTrue((0 until 200).any { qr.getPixel(it, 100) == Color.BLACK })

        // warmUrl maps /live/<name>.m3u8 and /ysp/<name> to /warm/<name> and drops the query. An
        // empty name or any other path gives null.
        assertEquals("http://h/a/warm/cctv1", warmUrl("http://h/a/live/cctv1.m3u8?t=1"))
        assertEquals("http://h/warm/x", warmUrl("http://h/ysp/x"))
        assertNull(warmUrl("http://h/live/.m3u8"))
        assertNull(warmUrl("http://h/other/1.m3u8"))

        // An HTTP status is appended to the code text, and such an issue is not marked as one a
        // different engine may help with, unlike a decoder failure.
        val http = PlaybackIssue("IO_BAD_HTTP_STATUS", "m", PlaybackIssue.Stage.GAVE_UP, 3, http = 404)
        assertEquals("网络/源" to "IO_BAD_HTTP_STATUS (HTTP 404)", http.kind to http.codeText)
        assertFalse(http.switchEngineMayHelp)
        val decoder = PlaybackIssue("DECODER_INIT_FAILED", "m", PlaybackIssue.Stage.GAVE_UP, 3)
        assertEquals("解码器" to "DECODER_INIT_FAILED", decoder.kind to decoder.codeText)
        assertTrue(decoder.switchEngineMayHelp)
        assertEquals("卡顿", PlaybackIssue("STALL", "m", PlaybackIssue.Stage.STALL_RECOVER, 1).kind)
    }
}
