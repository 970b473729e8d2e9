/*
 * Tests UpdateChecker.check and download against a local server. serveUpdate, also used by
 * UpdateAndDiagnosticsTest, writes an update.json whose apk is a relative path to a corrupt body.
 * Its optional fallback is the good file, and the good file's SHA-256 is given in upper case. The
 * tests show a relative APK path resolved against the manifest URL, a fallback after a checksum
 * mismatch, removal of the partial file and sane progress values. They also cover the errors for a
 * missing or invalid manifest.
 */
package com.torbeno.iptvplayer

import com.torbeno.iptvplayer.core.UpdateChecker
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    companion object {
        /**
         * 300,000 bytes counting 0 to 250 and repeating.
         */
        val good = ByteArray(300_000) { (it % 251).toByte() }
        /**
         * Lower-case hex of the digest; serveUpdate sends it upper-cased and the good file is
         * still accepted, so case does not matter.
         */
        val sha: String = MessageDigest.getInstance("SHA-256").digest(good).joinToString("") { "%02x".format(it) }

        /** An update.json whose relative apk is corrupt and whose fallback is the good file. */
        fun serveUpdate(server: TestServer, versionCode: Int, fallback: Boolean = true) {
            server.routes["/rel/app.apk"] = "corrupt".toByteArray()
            server.routes["/good.apk"] = good
            // With a fallback, adds an apkFallback array holding the good URL; without one, the
            // key is absent.
            val fb = if (fallback) ""","apkFallback":["${server.url("/good.apk")}"]""" else ""
            // versionCode is sent as a JSON string, and versionName becomes 9.<code>, for example
            // 9.7 for code 7.
            server["/rel/update.json"] = """{"versionCode":"$versionCode","versionName":"9.$versionCode","apk":"./app.apk","notes":"n","sha256":"${sha.uppercase()}"$fb}"""
        }
    }

    @Test
    fun checkResolvesRelativeApkAndDownloadFallsBackOnShaMismatch() = runBlocking {
        TestServer().use { server ->
            serveUpdate(server, 7)
            // A leading space in the URL is trimmed, so source equals the URL without it.
            val check = UpdateChecker.check(" " + server.url("/rel/update.json"))
            assertEquals(server.url("/rel/update.json"), check.source)
            assertTrue(check.verified)
            assertEquals(0, check.skipped)
            // ./app.apk resolves against the manifest's directory, /rel/.
            assertEquals(server.url("/rel/app.apk"), check.info.apkUrl)
            assertEquals(listOf(server.url("/good.apk")), check.info.apkFallbacks)

            // createTempFile followed by delete gives an unused path, so download creates dest
            // itself.
            val dest = File.createTempFile("upd", ".apk").apply { delete() }
            val progress = mutableListOf<Float>()
            val info = check.info
            // The primary file fails the checksum and the fallback is written to dest.
            val apk = UpdateChecker.download(info.apkUrl, dest, info.sha256, info.apkFallbacks) { progress += it }
            assertArrayEquals(good, apk.readBytes())
            // Bytes first go to dest plus .part, which is gone after success.
            assertFalse(File(dest.path + ".part").exists())
            assertTrue(progress.isNotEmpty() && progress.all { it in 0f..1f })
            // The corrupt primary was fetched once, so a mismatch moves on to the fallback rather
            // than retrying.
            assertEquals(1, server.hits["/rel/app.apk"])

            try {
                // Without fallbacks, the mismatch is thrown as an IOException whose message
                // reports the download failure and the checksum mismatch.
                UpdateChecker.download(info.apkUrl, dest, info.sha256) {}
                fail("corrupt download accepted")
            } catch (e: IOException) {
                assertTrue(e.message!!.startsWith("下载失败") && e.message!!.contains("校验不符"))
            }
        }
    }

    @Test
    fun checkFailsOnMissingOrInvalidManifest() = runBlocking {
        TestServer().use { server ->
            server["/bad.json"] = """{"versionCode":0,"apk":"a.apk"}"""
            val missing = runCatching { UpdateChecker.check(server.url("/none.json")) }.exceptionOrNull()
            // Error messages name the host, then the cause, here HTTP 404.
            assertTrue(missing is IOException && missing.message!!.contains("127.0.0.1 → HTTP 404"))
            val bad = runCatching { UpdateChecker.check(server.url("/bad.json")) }.exceptionOrNull()
            assertTrue(bad is IOException && bad.message!!.contains("127.0.0.1 → update.json 缺少 versionCode"))
        }
    }
}
