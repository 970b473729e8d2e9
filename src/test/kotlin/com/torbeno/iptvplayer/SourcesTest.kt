/*
 * Walks the source screens from start to end. Sources are added to a pending list and saved one by
 * one. A refused URL keeps its entry pending until it is discarded. One source is locked, and
 * another is edited first with a bad URL, then with a valid one. A channel is played from the
 * source not in use, the active source is switched, and that source is deleted. Each step is
 * checked on screen and through new SourceStore and PlaybackPrefs instances.
 */
package com.torbeno.iptvplayer

import com.torbeno.iptvplayer.core.PlaybackPrefs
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
class SourcesTest {
    /**
     * Fills both labelled fields, adds the entry to the pending list, waits for its pending row
     * and presses that row's save button. It does not wait for the result, because callers check
     * for success or refusal.
     */
    private fun Ui.addByHand(name: String, url: String) {
        type("名称", name)
        type("M3U 订阅地址", url)
        click("加入待保存")
        waitText("待保存：$name")
        clickIn("待保存：$name", "保存")
    }

    @Test
    fun addRefuseEditLockPickFromAnotherSourceAndRemove() = TestServer().use { server ->
        val ctx = RuntimeEnvironment.getApplication()
        val ui = Ui.start()
        ui.waitText("添加订阅源")

        // A path prefix gives each source its own playlist on the same server.
        ui.addByHand("Alpha", Fixtures.serve(server, "/a"))
        ui.waitText("已保存「Alpha」")
        ui.waitText("Alpha · 使用中")

        // An ftp URL is refused, and the entry stays pending rather than vanishing.
        ui.addByHand("Bad", "ftp://127.0.0.1/list.m3u")
        ui.waitText("「Bad」没有保存")
        assertTrue(ui.has("待保存：Bad"))
        ui.clickIn("待保存：Bad", "丢弃")
        assertFalse(ui.has("待保存：Bad"))

        // Beta's playlist is served with the extra argument " B"; its channels appear below with
        // names ending in B.
        ui.addByHand("Beta", Fixtures.serve(server, "/b", " B"))
        ui.waitText("已保存「Beta」")
        assertEquals(listOf("Alpha", "Beta"), SourceStore(ctx).list().map { it.name })

        ui.clickIn("Beta", "锁定")
        ui.waitText("Beta · 已锁定")
        val beta = SourceStore(ctx).list()[1]
        // Locking stores the source id in PlaybackPrefs.
        assertEquals(beta.id, PlaybackPrefs(ctx).lockedSourceId)

        ui.clickIn("Alpha", "编辑")
        ui.waitText("编辑「Alpha」")
        // A malformed URL leaves the edit unsaved, and the form stays open so the next typing
        // corrects it.
        ui.type("M3U 订阅地址", "not a url")
        ui.click("保存修改")
        ui.waitText("没有保存")
        ui.type("M3U 订阅地址", server.url("/a/list.m3u"))
        ui.type("名称", "Alpha2")
        ui.click("保存修改")
        ui.waitText("已更新「Alpha2」")

        // Playing from Beta while Alpha2 is in use makes Beta the last source and stores the
        // channel under Beta's id as url: plus the stream URL.
        ui.click("信号源")
        ui.waitText("CCTV-1 综合 B")
        ui.click("News & More B")
        ui.waitFor("Beta playing") { ui.playingUrl() == server.url("/live/news.m3u8") }
        assertEquals(beta.id, PlaybackPrefs(ctx).lastSourceId)
        assertEquals("url:" + server.url("/live/news.m3u8"), PlaybackPrefs(ctx).lastChannel(beta.id))

        ui.key(android.view.KeyEvent.KEYCODE_MENU)
        ui.click("设置")
        ui.clickIn("Alpha2", "切换")
        ui.waitText("Alpha2 · 3 个频道")
        // Switching makes Alpha2 the last source again.
        val alpha = SourceStore(ctx).list()[0]
        assertEquals(alpha.id, PlaybackPrefs(ctx).lastSourceId)
        ui.click("设置")
        ui.clickIn("Alpha2", "编辑")
        ui.click("删除")
        ui.waitText("已删除「Alpha2」")
        // With Alpha2 deleted, Beta is the only source and is now in use while staying locked.
        assertEquals(listOf("Beta"), SourceStore(ctx).list().map { it.name })
        assertFalse(ui.has("Alpha2 ·"))
        ui.waitText("Beta · 使用中 · 已锁定")
    }
}
