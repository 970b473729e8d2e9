/*
 * Builds an M3U playlist and an XMLTV guide whose programme times come from the current clock, and
 * puts both on a TestServer so tests fetch them over HTTP. The playlist mixes an entry with
 * tvg-id, logo and player options, a grouped entry without tvg-id, a plain entry, and a bare URL
 * with no #EXTINF before it. The guide covers cctv1 and news.
 */
package com.torbeno.iptvplayer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A playlist and a guide whose programmes run around now, as a user's servers would serve them. */
object Fixtures {
    /**
     * Formats now plus offsetMin minutes in UTC as an XMLTV time with an explicit +0000 offset.
     * For example, an offset of 90 adds 5,400,000 ms.
     */
    private fun t(offsetMin: Int): String =
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + offsetMin * 60_000L)) + " +0000"

    fun playlist(server: TestServer, tag: String = "") = """
        #EXTM3U
        #EXTINF:-1 tvg-id="cctv1" tvg-logo="${server.url("/logo.png")}" group-title="央视",CCTV-1 综合$tag
        #EXTVLCOPT:http-user-agent=MyUA
        #EXTVLCOPT:http-referrer=http://ref.example/
        ${server.url("/live/cctv1.m3u8")}
        #EXTINF:-1 group-title="News",News & More$tag
        ${server.url("/live/news.m3u8")}
        #EXTINF:-1,Plain$tag
        ${server.url("/plain.ts")}
        ${server.url("/orphan.ts")}
    """.trimIndent()

    /**
     * cctv1 has a programme running now (-30 to +30 minutes) and the one after it. news has one
     * running now whose title sits in CDATA.
     */
    fun guide() = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
        <channel id="cctv1"><display-name>CCTV-1</display-name></channel>
        <channel id="news"><display-name>News &amp; More</display-name></channel>
        <programme start="${t(-30)}" stop="${t(30)}" channel="cctv1"><title>Morning Show</title></programme>
        <programme start="${t(30)}" stop="${t(90)}" channel="cctv1"><title>Noon News</title></programme>
        <programme start="${t(-10)}" stop="${t(20)}" channel="news"><title><![CDATA[Headlines & Weather]]></title></programme>
        </tv>
    """.trimIndent()

    /** Serves a playlist at /a/list.m3u and its guide where discovery looks first (/a/epg.xml). */
    fun serve(server: TestServer, dir: String = "/a", tag: String = ""): String {
        server["$dir/list.m3u"] = playlist(server, tag)
        server["$dir/epg.xml"] = guide()
        return server.url("$dir/list.m3u")
    }
}
