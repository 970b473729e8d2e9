/*
 * Checks a first start with one source. The channel list opens by group with the current and next
 * programme, a source summary and a warning. The D-pad moves between the list and the group rail,
 * and picking a channel plays its stream. Pausing and resuming the activity stops and restarts
 * playback. A second start, with the server closed, must resume the same channel from stored data.
 */
package com.torbeno.iptvplayer

import android.view.KeyEvent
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
class StartTest {
    @Test
    fun showsChannelsByGroupPlaysPickAndResumesFromSnapshotOnNextStart() {
        val server = TestServer()
        val ctx = RuntimeEnvironment.getApplication()
        // The source is registered before the activity starts, so the first screen already has it.
        val repo = SourceRepository(SourceStore(ctx), PlaybackPrefs(ctx), SnapshotStore(ctx))
        repo.add("Home", Fixtures.serve(server))

        val ui = Ui.start(server.url("/update.json"))
                // The programme line appears only once the playlist and guide data have loaded.
                ui.waitText("正在播：Morning Show")
        assertTrue(ui.has("下一个：Noon News"))
        assertTrue(ui.texts().containsAll(listOf("频道", "央视", "News", "未分组", "CCTV-1 综合")))
        assertTrue(ui.has("Home · 3 个频道"))
        // The orphan-stream warning from the refresh also shows on screen.
        assertTrue(ui.has("孤立的流地址"))
        // D-pad: into the list, Left to the group rail, Right back to the list.
        ui.key(KeyEvent.KEYCODE_DPAD_UP)
        ui.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(ui.focused().contains("CCTV-1 综合"))
        // Left puts focus on the group rail, on the selected channel's group only.
        ui.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf("央视"), ui.focused())
        ui.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(ui.focused().contains("CCTV-1 综合"))
        ui.click("News")
        ui.waitText("News & More")
        ui.click("News & More")
        assertEquals(server.url("/live/news.m3u8"), ui.playingUrl())
        val player = ui.player()!!
        // Pause and stop clear playWhenReady; start and resume set it again.
        ui.controller.pause().stop()
        assertFalse(player.playWhenReady)
        ui.controller.start().resume()
        assertTrue(player.playWhenReady)
        ui.controller.pause().stop().destroy()
        // With the server closed, the next start can only use stored data.
        server.close()

        val again = Ui.start()
        // The next start plays the last channel without any click.
        again.waitFor("resumed channel") { again.playingUrl() == server.url("/live/news.m3u8") }
        again.key(KeyEvent.KEYCODE_MENU)
        again.waitText("正在播：Headlines & Weather")
    }
}
