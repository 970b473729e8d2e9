/*
 * Drives the whole UI: it starts phone pairing, reads the shown code and port, and posts forms to
 * the pairing server over loopback. It checks that only a correct code with an http URL yields a
 * draft, that saving the draft stores the source, and that closing pairing makes the server
 * unreachable.
 */
package com.torbeno.iptvplayer

import com.torbeno.iptvplayer.core.SourceStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class PairingTest {
    /**
     * Sends a form POST to the submit endpoint and returns the HTTP status; values are
     * URL-encoded, keys are sent as written.
     */
    private fun post(port: Int, vararg form: Pair<String, String>): Int {
        val c = URL("http://127.0.0.1:$port/api/pair/submit").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out -> out.write(form.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        return c.responseCode.also { c.disconnect() }
    }

    @Test
    fun phonePostWithShownCodeAddsADraftToSaveAndAWrongCodeDoesNot() = TestServer().use { server ->
        val ui = Ui.start()
        ui.click("用手机扫码添加")
        ui.waitText("配对码 ")
        val code = ui.texts().first { it.startsWith("配对码 ") }.removePrefix("配对码 ")
        val port = ui.texts().first { it.startsWith("端口 ") }.removePrefix("端口 ").toInt()
        val url = Fixtures.serve(server)

        // Wrong code: "000000", or the empty string if "000000" happens to be the shown code.
        assertEquals(400, post(port, "code" to "000000".takeIf { it != code }.orEmpty(), "url" to url, "name" to "Wrong"))
        // The right code with a non-http URL is still refused with 400.
        assertEquals(400, post(port, "code" to code, "url" to "file:///sdcard/a.m3u", "name" to "Local"))
        assertEquals(200, post(port, "code" to code, "url" to url, "name" to "Phone", "epg" to ""))
        ui.waitText("待保存：Phone")
        assertTrue(ui.has("已收到「Phone」，确认后点保存"))
        assertEquals("收到新源：Phone", ShadowToast.getTextOfLatestToast())
        assertFalse(ui.has("待保存：Wrong") || ui.has("待保存：Local"))

        ui.clickIn("待保存：Phone", "保存")
        ui.waitText("已保存「Phone」")
        assertEquals(listOf(url), SourceStore(RuntimeEnvironment.getApplication()).list().map { it.url })

        ui.click("关闭配对")
        // After closing pairing, posting to the same port fails with an exception.
        assertTrue(runCatching { post(port, "code" to code, "url" to url) }.isFailure)
    }
}
