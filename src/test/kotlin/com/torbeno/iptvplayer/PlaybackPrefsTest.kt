/*
 * Robolectric tests for the per-source memory in PlaybackPrefs: the engine remembered per channel,
 * and the lookup of the last watched channel.
 */
package com.torbeno.iptvplayer

import com.torbeno.iptvplayer.core.Channel
import com.torbeno.iptvplayer.core.PlayEngine
import com.torbeno.iptvplayer.core.PlaybackPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackPrefsTest {
    private val prefs = PlaybackPrefs(RuntimeEnvironment.getApplication())
    private val ch = Channel(id = "ch-1", name = "One", tvgId = "one", url = "http://h/1.m3u8?token=a")

    @Test
    fun engineMemoryIsPerSourceAndForgottenAfterTwoFailures() {
        // Remembering AUTO stores nothing. A remembered engine still matches when only the URL's
        // token query changes, but not under another source id.
        prefs.rememberEngine("s1", ch, PlayEngine.AUTO)
        assertNull(prefs.engineOf("s1", ch))
        prefs.rememberEngine("s1", ch, PlayEngine.VLC)
        assertEquals(PlayEngine.VLC, prefs.engineOf("s1", ch.copy(url = "http://h/1.m3u8?token=b")))
        assertNull(prefs.engineOf("s2", ch))
        // One failure keeps the memory; the second failure in a row forgets it.
        prefs.noteEngineFailure("s1", ch, PlayEngine.VLC)
        assertEquals(PlayEngine.VLC, prefs.engineOf("s1", ch))
        prefs.noteEngineFailure("s1", ch, PlayEngine.VLC)
        assertNull(prefs.engineOf("s1", ch))
        // A success resets the count: one more failure afterwards keeps the memory.
        prefs.rememberEngine("s1", ch, PlayEngine.EXO)
        prefs.noteEngineFailure("s1", ch, PlayEngine.EXO)
        assertEquals(PlayEngine.EXO, prefs.engineOf("s1", ch))
    }

    @Test
    fun lastChannelMatchesByUrlThenTvgIdThenName() {
        assertNull(prefs.findLastChannel("s1", listOf(ch)))
        // The last channel is found by URL even after its id changed.
        prefs.setLastChannel("s1", ch)
        val moved = ch.copy(id = "ch-9")
        assertEquals(moved, prefs.findLastChannel("s1", listOf(ch.copy(url = "http://h/other"), moved)))
        // With no URL the stored key becomes tvg:<tvgId>, which finds the channel under a new id
        // and URL. With neither URL nor tvg id, the name is used.
        prefs.setLastChannel("s2", ch.copy(url = ""))
        assertEquals("tvg:one", prefs.lastChannel("s2"))
        val renumbered = ch.copy(id = "x", url = "http://h/new")
        assertEquals(renumbered, prefs.findLastChannel("s2", listOf(renumbered)))
        prefs.setLastChannel("s3", ch.copy(url = "", tvgId = ""))
        assertEquals("One", prefs.findLastChannel("s3", listOf(ch.copy(url = "http://h/z")))?.name)
    }
}
