/*
 * Robolectric tests for the M3U parser, guide URL resolution, the source URL check, and the XMLTV
 * parser with its now/next lookup, each fed literal input.
 */
package com.torbeno.iptvplayer

import com.torbeno.iptvplayer.core.M3uParser
import com.torbeno.iptvplayer.core.XmltvParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParserTest {
    @Test
    fun m3uNamesOptionsOrphansAndHeader() {
        val p = M3uParser.parse(
            """
            #EXTM3U url-tvg="http://g/old.xml"
            #EXTM3U X-TVG-URL="http://g/e.xml"
            #EXTVLCOPT:http-user-agent=ignored
            #EXTINF:-1 TVG-NAME="ByTvgName" tvg-id=bare,
            http://h/1?token=a
            #EXTINF:-1,
            http://h/2
            http://h/3
            #EXTINF:-1 group-title="",Named, with comma
            #EXTVLCOPT:http-referer=http://r/
            #EXTVLCOPT:=x
            http://h/4
            """.trimIndent()
        )
        // The later header's X-TVG-URL wins over the earlier url-tvg, and attribute names also
        // match in upper case.
        assertEquals("http://g/e.xml", p.declaredEpgUrl)
        assertEquals(listOf("ByTvgName", "http://h/2", "Named, with comma"), p.channels.map { it.name })
        assertEquals(listOf("ch-1", "ch-2", "ch-3"), p.channels.map { it.id })
        assertEquals("", p.channels[0].userAgent)
        // The option before any entry is not applied, and the unquoted tvg-id=bare is not taken,
        // leaving tvgId equal to the tvg-name.
        assertEquals("ByTvgName", p.channels[0].tvgId)
        assertEquals("http://r/", p.channels[2].referrer)
        assertEquals("未分组", p.channels[2].group)
        assertEquals(listOf("孤立的流地址：http://h/3"), p.warnings)
        assertEquals(listOf("未分组"), M3uParser.group(p.channels).map { it.name })
    }

    @Test
    fun epgUrlResolutionAndSourceUrlGate() {
        val sub = "http://h:8/a/list.m3u?k=1"
        // A relative guide path resolves against the playlist's directory, without the query. A
        // non-http declared URL falls back to epg.xml beside the playlist.
        assertEquals("http://h:8/a/g.xml", M3uParser.resolveEpgUrl(sub, "g.xml"))
        assertEquals("https://x/e.xml", M3uParser.resolveEpgUrl(sub, "https://x/e.xml"))
        assertEquals("http://h:8/a/epg.xml", M3uParser.resolveEpgUrl(sub, "ftp://x/e.xml"))
        // A source path ending in /a/sub gets /a/sub/epg.xml, and a bare host gets /epg.xml.
        assertEquals("http://h:8/a/sub/epg.xml", M3uParser.resolveEpgUrl("http://h:8/a/sub", null))
        assertEquals("http://h/epg.xml", M3uParser.resolveEpgUrl("http://h", null))
        assertNull(M3uParser.resolveEpgUrl("file:///a.m3u", "http://x/e.xml"))
        assertNull(M3uParser.normalizeSourceUrl("file:///sdcard/a.m3u"))
        assertNull(M3uParser.normalizeSourceUrl("  "))
        assertNull(M3uParser.normalizeSourceUrl("http://"))
        assertEquals("https://h/a.m3u", M3uParser.normalizeSourceUrl(" https://h/a.m3u "))
    }

    @Test
    fun xmltvTimesEntitiesFiltersAndNowNext() {
        assertEquals(1_700_000_000_000L, XmltvParser.parseTime("20231114221320 +0000"))
        // A -0530 offset adds 5.5 hours (19,800,000 ms) to the UTC instant; the ISO form with a
        // colon offset is also accepted.
        assertEquals(1_700_000_000_000L + 19_800_000L, XmltvParser.parseTime("20231114221320 -0530"))
        assertEquals(1_700_000_000_000L, XmltvParser.parseTime("2023-11-14T22:13:20+00:00"))
        assertNull(XmltvParser.parseTime("soon"))

        val xml = """
            <tv><channel id="c1"><display-name>CCTV-1 综合高清</display-name></channel>
            <channel id="c2"><display-name>Other</display-name></channel>
            <programme start="20231114100000 +0000" channel="c1"><title>A &amp;lt; &#x4F60;&#22909;</title><desc>d</desc></programme>
            <programme start="20231114110000 +0000" stop="20231114120000 +0000" channel="c1"><title>B</title></programme>
            <programme stop="20231114120000 +0000" channel="c1"><title>no start</title></programme>
            <programme start="20231114100000 +0000" channel="c2"><title>X</title></programme></tv>
        """.trimIndent()
        val all = XmltvParser.parse(xml)
        assertEquals(mapOf("c1" to "CCTV-1 综合高清", "c2" to "Other"), all.channels)
        val a = all.programmes.getValue("c1")
        // &amp;lt; is decoded one level only, to &lt;, while hex and decimal character references
        // become characters. The programme without a start is dropped.
        assertEquals(listOf("A &lt; 你好", "B"), a.map { it.title })
        // The programme with no stop ends one hour after its start, which is also B's start.
        assertEquals(a[0].start + 3_600_000L, a[0].stop)

        // A wanted name of CCTV1 matches the display name "CCTV-1 综合高清", so only c1 is kept.
        val byName = XmltvParser.parseStream(xml.byteInputStream(), wantedNames = setOf("CCTV1"))
        assertEquals(setOf("c1"), byName.programmes.keys)

        val at = a[0].start + 60_000L
        val nn = XmltvParser.nowNext(all, "", "CCTV-1 综合高清", at)
        assertEquals("A &lt; 你好" to "B", nn.current?.title to nn.next?.title)
        assertFalse(XmltvParser.nowNext(all, "zz", "none", at).matched)
        // Past the last programme the channel still counts as matched, but it has neither a
        // current nor a next programme.
        assertTrue(XmltvParser.nowNext(all, "c1", "", a[1].stop + 1).let { it.matched && it.current == null && it.next == null })
    }
}
