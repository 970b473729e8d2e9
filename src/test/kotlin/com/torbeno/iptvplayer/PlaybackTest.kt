/*
 * Checks how playback reacts to a stream that answers 404. The UI shows each retry with its error
 * class, gives up after three retries, then tries the VLC engine, which fails because it is not
 * ready, and stores one failure per engine in shared preferences. The same run then changes three
 * settings through the menu and destroys the activity. A new start must show the saved choices and
 * go straight to the VLC engine with no retry text.
 */
package com.torbeno.iptvplayer

import android.content.Context
import com.torbeno.iptvplayer.core.DecodeMode
import com.torbeno.iptvplayer.core.PlayEngine
import com.torbeno.iptvplayer.core.PlaybackPrefs
import com.torbeno.iptvplayer.core.SnapshotStore
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.core.SourceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class PlaybackTest {
    @Test
    fun http404RetriesGivesUpFallsToVlcCountsFailuresAndSettingsSurviveRestart() = TestServer().use { server ->
        val ctx = RuntimeEnvironment.getApplication()
        // The repository is built only to register the fixture source; its id names the failure
        // set read below.
        val source = SourceRepository(SourceStore(ctx), PlaybackPrefs(ctx), SnapshotStore(ctx)).add("Home", Fixtures.serve(server))!!
        val ui = Ui.start()
        ui.waitText("CCTV-1 综合")
        ui.click("CCTV-1 综合")
        ui.waitText("第 1 次重试")
        assertTrue(ui.has("网络/源 · IO_BAD_HTTP_STATUS (HTTP 404)"))
        assertTrue(ui.has("地址已失效"))
        ui.waitText("已放弃（重试 3 次）")
        assertTrue(ui.has("IO_BAD_HTTP_STATUS (HTTP 404)"))
        assertTrue(ui.has("VLC：VLC 引擎未就绪：UnsatisfiedLinkError"))
        // Each entry is a key, an engine and a count joined by tabs; the key is url: plus the
        // stream URL, so exactly one exo and one vlc failure are expected.
        val fails = ctx.getSharedPreferences("iptv_playback", Context.MODE_PRIVATE).getStringSet("engine_fail_${source.id}", null)!!
        val key = "url:" + server.url("/live/cctv1.m3u8")
        assertEquals(setOf("$key\texo\t1", "$key\tvlc\t1"), fails)
        // The hits map is filled on the server thread, so this polls until the warm-up path has
        // been requested at least once.
        ui.waitFor("warm-up request") { (server.hits["/warm/cctv1"] ?: 0) > 0 }

        ui.key(android.view.KeyEvent.KEYCODE_MENU)
        ui.click("设置")
        ui.click("软解")
        ui.click("VLC")
        ui.click("上一个频道")
        // Destroying the activity ends this session so the next Ui.start acts as a new launch.
        ui.controller.pause().stop().destroy()

        val prefs = PlaybackPrefs(ctx)
        // A new PlaybackPrefs instance reads the three settings the menu clicks stored.
        assertEquals(Triple(DecodeMode.SOFTWARE, PlayEngine.VLC, false), Triple(prefs.decodeMode, prefs.playEngine, prefs.keyUpNext))
        val again = Ui.start()
        again.waitText("VLC：VLC 引擎未就绪")
        // The stream still fails, but this start is expected to show no retry text.
        assertFalse(again.has("重试"))
        again.key(android.view.KeyEvent.KEYCODE_MENU)
        again.click("设置")
        // The ● marker flags the selected option in each settings group.
        assertTrue(again.texts().containsAll(listOf("● 软解", "● VLC", "● 上一个频道")))
    }
}
