/*
 * Tests SourceRepository and SnapshotStore without the UI. A refresh downloads the playlist and
 * the guide it finds, puts programme data on the channels and writes a snapshot. A fresh
 * repository must open that snapshot with the server closed. Failure cases are an empty playlist,
 * an unknown id, a file: URL and a source removed while its download runs. The last test writes
 * snapshot files by hand to show which load, which stay and which are deleted.
 */
package com.torbeno.iptvplayer

import android.content.Context
import com.torbeno.iptvplayer.core.PlaybackPrefs
import com.torbeno.iptvplayer.core.SnapshotStore
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.core.SourceStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceRepositoryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Each call makes a new repository over the same stores, standing for a new app start.
     */
    private fun repo() = SourceRepository(SourceStore(ctx), PlaybackPrefs(ctx), SnapshotStore(ctx))

    @Test
    fun refreshReadsPlaylistAndDiscoveredGuideThenReopensFromSnapshot() = runBlocking {
        val server = TestServer()
        // Pairs the repository with the added source so the refresh runs on the same instance.
        val source = repo().let { it to it.add("Home", Fixtures.serve(server))!! }
        val r = source.first.refresh(source.second.id).getOrThrow()
        // The server closes right after the refresh, so later reads must come from stored data.
        server.close()

        // The last group is the name given to channels without a group, as the snapshot test also
        // shows.
        assertEquals(listOf("央视", "News", "未分组"), r.groups.map { it.name })
        val cctv = r.channels[0]
        assertEquals("CCTV-1 综合", cctv.name)
        assertEquals("MyUA" to "http://ref.example/", cctv.userAgent to cctv.referrer)
        assertEquals("Morning Show" to "Noon News", cctv.current to cctv.next)
        assertEquals("Headlines & Weather", r.channels[1].current)
        // The guide URL is not given when adding the source; the refresh finds it under /a/ on the
        // same server.
        assertEquals(server.url("/a/epg.xml"), r.epgUrl)
        // Both guide channels matched playlist channels: 2 of 2.
        assertEquals(2, r.epgMatchedCount)
        assertEquals(2, r.epgChannelCount)
        // Exactly one warning, naming the stream /orphan.ts.
        assertTrue(r.warnings.single().contains("/orphan.ts"))

        // A new repository (a new start) opens the snapshot with no server.
        val again = repo()
        val stored = again.sources.value.single()
        assertEquals(3, stored.channelCount)
        // lastOk holds a value above zero once a refresh has succeeded.
        assertTrue(stored.lastOk > 0)
        assertEquals(server.url("/a/epg.xml"), stored.epgUrl)
        // A stored source counts as stale until loadCached has read its snapshot on this instance.
        assertTrue(again.isStale(stored.id))
        val cached = again.loadCached(stored.id)!!
        assertFalse(again.isStale(stored.id))
        // The snapshot gives back a channel list equal to the refreshed one.
        assertEquals(r.channels, cached.channels)
    }

    @Test
    fun refreshFailsOnEmptyPlaylistUnknownIdAndSourceRemovedMidway() = runBlocking {
        TestServer().use { server ->
            server["/empty.m3u"] = "#EXTM3U\n"
            val repo = repo()
            val s = repo.add("", server.url("/empty.m3u"))!!
            // A blank name is replaced by the default source name.
            assertEquals("未命名源", s.name)
            // The refresh fails with a message saying no channels were parsed.
            assertTrue(repo.refresh(s.id).exceptionOrNull()!!.message!!.contains("没有解析到频道"))
            assertTrue(repo.refresh("nope").isFailure)
            // add refuses a file: URL by returning null.
            assertNull(repo.add("x", "file:///sdcard/a.m3u"))

            // The source is removed while its playlist is downloading: nothing is written back.
            val gone = repo.add("Gone", Fixtures.serve(server))!!
            // onHit runs on the server thread before the response goes out, so the source is
            // removed while refresh waits for its playlist.
            server.onHit = { if (it == "/a/list.m3u") repo.remove(gone.id) }
            assertTrue(repo.refresh(gone.id).isFailure)
            // A new repository sees only the first source, so the failed refresh did not write the
            // removed one back.
            assertEquals(listOf(s.id), repo().sources.value.map { it.id })
            assertNull(repo.loadCached(gone.id))
        }
    }

    @Test
    fun snapshotStoreRejectsMissingOtherVersionEmptyAndCorruptFiles() {
        val store = SnapshotStore(ctx)
        val dir = File(ctx.filesDir, "snapshots").apply { mkdirs() }
        // A missing file gives null.
        assertNull(store.load("missing"))
        File(dir, "v2.json").writeText("""{"v":2,"channels":[{"id":"a","url":"http://h/a"}]}""")
        // A snapshot with v 2 is refused, but its file is kept.
        assertNull(store.load("v2"))
        assertTrue(File(dir, "v2.json").exists())
        File(dir, "empty.json").writeText("""{"v":1,"channels":[]}""")
        // A snapshot with no channels is refused.
        assertNull(store.load("empty"))
        File(dir, "bad.json").writeText("{not json")
        assertNull(store.load("bad"))
        // Unparsable JSON is refused and its file is deleted.
        assertFalse(File(dir, "bad.json").exists())
        // The second channel entry is a number, not an object. Under a, the first entry has two
        // equal numbers. The only entry under b has 5 before 1, and b names no loaded channel.
        File(dir, "ok.json").writeText(
            """{"v":1,"channels":[{"id":"a","name":"A","url":"http://h/a"},3],
               "programmes":{"a":[[1000,1000,"zero"],[1000,2000,"kept","d"]],"b":[[5,1,"x"]]}}"""
        )
        val ok = store.load("ok")!!
        // The non-object entry is skipped, and the channel without a group gets the ungrouped
        // name.
        assertEquals("未分组", ok.channels.single().group)
        assertEquals(listOf("a"), ok.programmes.keys.toList())
        assertEquals("kept", ok.programmes.getValue("a").single().title)
        // prune keeps only the listed ids, so it also removes the v2 file that load left in place.
        store.prune(setOf("ok"))
        assertFalse(File(dir, "v2.json").exists())
        assertTrue(File(dir, "ok.json").exists())
    }
}
