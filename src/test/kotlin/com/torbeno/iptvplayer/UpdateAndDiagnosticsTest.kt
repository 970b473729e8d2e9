/*
 * Covers the update and diagnostics screens in one run. A crash handed to the installed handler
 * shows on screen and can be cleared along with its log file. A newer version is announced on
 * start and stored as seen. Downloading first asks for the install-unknown-apps permission, then
 * hands the checked APK to the system installer through a content URI. Later steps show a checksum
 * failure with no fallback, an up-to-date answer and a read-only update URL on a TV device.
 */
package com.torbeno.iptvplayer

import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.torbeno.iptvplayer.core.Diag
import com.torbeno.iptvplayer.core.PlaybackPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class UpdateAndDiagnosticsTest {
    @Test
    fun announcesOnceDownloadsChecksAndHandsTheApkToTheInstallerShowsAndClearsTheLastCrash() = TestServer().use { server ->
        val ctx = RuntimeEnvironment.getApplication()
        // Clearing the default handler first means the handler read below can only come from
        // Diag.install.
        Thread.setDefaultUncaughtExceptionHandler(null)
        Diag.install(ctx)
        // Calls the handler directly with a made-up exception instead of throwing, so the test
        // thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        // Version 7, with a corrupt relative APK and a good fallback.
        UpdateCheckerTest.serveUpdate(server, 7)
        val ui = Ui.start(server.url("/rel/update.json"))
        ui.waitText("发现新版本 v9.7，可在「设置 · 在线更新」安装")
        // The announcement stores 7 as the last seen version.
        assertEquals(7, PlaybackPrefs(ctx).lastSeenVersion)

        assertTrue(ui.has("IllegalStateException: boom"))
        assertTrue(ui.has("启动→首帧"))
        assertTrue(ui.texts().any { it.startsWith("model=") })
        ui.click("清除崩溃记录")
        assertFalse(ui.has("IllegalStateException: boom"))
        // Clearing also deletes crash.log in filesDir.
        assertFalse(File(ctx.filesDir, "crash.log").exists())

        ui.click("检查更新")
        ui.waitText("发现新版本 v9.7（当前 v0.1.0）")
        ui.click("下载并安装")
        ui.waitText("还需要允许「安装未知应用」")
        // Without the permission, the first attempt opens the unknown-sources settings screen; the
        // shadow records that intent instead of starting it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ui.activity).nextStartedActivity.action)
        // Granting the permission on the shadow package manager lets the second attempt download.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        ui.click("下载并安装")
        // Either installer message is accepted.
        ui.waitFor("installer") { ui.has("已交给系统安装器") || ui.has("已调起安装器") }
        val install = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The APK is saved as iptv-<versionCode>.apk under cacheDir/updates and shared through the
        // provider's updates path. Its bytes equal the good fallback, so the corrupt primary file
        // was rejected.
        assertEquals("content://com.torbeno.iptvplayer.fileprovider/updates/iptv-7.apk", install.data.toString())
        assertTrue(File(ctx.cacheDir, "updates/iptv-7.apk").readBytes().contentEquals(UpdateCheckerTest.good))

        // Version 8 with no fallback offers only the corrupt file, so the checksum fails.
        UpdateCheckerTest.serveUpdate(server, 8, fallback = false)
        ui.click("检查更新")
        ui.waitText("发现新版本 v9.8")
        ui.click("下载并安装")
        ui.waitText("下载失败：")
        assertTrue(ui.has("校验不符"))

        // Version 1 is not newer than the installed v0.1.0, so the check reports up to date.
        UpdateCheckerTest.serveUpdate(server, 1)
        ui.click("检查更新")
        ui.waitText("已是最新：v0.1.0")
        ui.controller.pause().stop().destroy()

        // On a TV box the update URL is shown read-only, not as a keyboard field.
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val again = Ui.start(server.url("/rel/update.json"))
        again.waitText("更新地址：" + server.url("/rel/update.json"))
        // Half a second passes with no announcement, since the server now offers version 1.
        again.idle(500)
        assertFalse(again.has("发现新版本"))
    }
}
