/*
 * Turns extended-M3U text into a Playlist in one line-by-line pass. An #EXTINF line is held as a
 * pending entry, and #EXTVLCOPT lines add a User-Agent or Referer to it. The next line that is not
 * a directive is the stream URL that turns the pending entry into a Channel. The #EXTM3U header
 * supplies the declared guide URL, and resolveEpgUrl picks or derives an http(s) guide address
 * from it. normalizeSourceUrl is the URL gate that Network also uses, and group buckets parsed
 * channels by group.
 */
package com.torbeno.iptvplayer.core

import java.net.URI

/**
 * Robust extended-M3U (M3U8) parser: `#EXTINF` attributes, duration/name split,
 * EXTVLCOPT directives, per-channel User-Agent / Referer, `#EXTM3U`
 * header/global attributes, plus auto-derived XMLTV URL.
 */
object M3uParser {
    /**
     * Matches only double-quoted values; a bare key=value is ignored, and a value cannot contain a
     * quote.
     */
    private val ATTR = Regex("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"")
    private val FILE_LIKE = Regex("""\.(m3u8?|txt|xml|json)$""", RegexOption.IGNORE_CASE)

    /**
     * Keys are lowercased so lookups are case-insensitive; values keep their case, and a repeated
     * key keeps its last value.
     */
    internal fun parseAttrs(s: String): Map<String, String> =
        ATTR.findAll(s).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /**
     * Holds an #EXTINF entry until its URL line arrives; the mutable fields are filled by any
     * #EXTVLCOPT lines in between.
     */
    private class Pending(
        val attrs: Map<String, String>,
        val name: String,
        var userAgent: String = "",
        var referrer: String = "",
    )

    fun parse(text: String): Playlist {
        val channels = mutableListOf<Channel>()
        val errors = mutableListOf<String>()
        var epgUrl: String? = null
        var pending: Pending? = null
        var idx = 0

        for (raw in text.split(Regex("\r?\n"))) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTM3U", true) -> {
                    val g = parseAttrs(line)
                    // Each header line replaces epgUrl, so a later header without either attribute
                    // resets it to null.
                    epgUrl = g["x-tvg-url"] ?: g["url-tvg"]
                }
                line.startsWith("#EXTINF", true) -> {
                    val attrs = parseAttrs(line)
                    // The display name follows the first comma once the attributes are stripped.
                    val stripped = ATTR.replace(line, "")
                    val comma = stripped.indexOf(',')
                    val name = if (comma >= 0) stripped.substring(comma + 1).trim() else ""
                    // A new #EXTINF replaces any unfinished pending entry, which is dropped
                    // without an error.
                    pending = Pending(attrs, name)
                }
                line.startsWith("#EXTVLCOPT:", true) -> {
                    val opt = line.substringAfter(':', "")
                    val eq = opt.indexOf('=')
                    val p = pending
                    // Options are applied only between an #EXTINF and its URL, and they need a
                    // non-empty key before '='.
                    if (eq > 0 && p != null) {
                        val value = opt.substring(eq + 1).trim()
                        when (opt.substring(0, eq).lowercase()) {
                            "http-user-agent" -> p.userAgent = value
                            "http-referrer", "http-referer" -> p.referrer = value
                            else -> Unit
                        }
                    }
                }
                line.startsWith("#") -> Unit // other directives
                else -> {
                    val p = pending
                    if (p == null) {
                        // A URL with no preceding #EXTINF yields no channel, only an error line
                        // truncated to 60 characters.
                        errors += "孤立的流地址：${line.take(60)}"
                    } else {
                        val a = p.attrs
                        // The name falls back from the text after the comma, to tvg-name, to the
                        // URL itself.
                        val name = p.name.ifEmpty { a["tvg-name"].orEmpty() }.ifEmpty { line }
                        // Ids count emitted channels only, so they run ch-1, ch-2, … by position
                        // and change if the playlist order changes.
                        idx++
                        channels += Channel(
                            id = "ch-$idx",
                            name = name,
                            group = a["group-title"].orEmpty().ifEmpty { "未分组" },
                            logo = a["tvg-logo"].orEmpty(),
                            tvgId = a["tvg-id"] ?: a["tvg-name"] ?: name,
                            url = line,
                            userAgent = p.userAgent,
                            referrer = p.referrer,
                        )
                        // Clearing the pending entry makes a second URL line after one #EXTINF an
                        // orphan.
                        pending = null
                    }
                }
            }
        }
        return Playlist(declaredEpgUrl = epgUrl, channels = channels, warnings = errors)
    }

    /**
     * Best-guess an XMLTV guide URL for a subscription. A `declared` URL is
     * resolved relative to `subscriptionUrl` and wins when it is http(s).
     * Otherwise the guide is assumed to sit next to the subscription file on
     * the same host: a trailing `.m3u`/`.m3u8`/`.txt`/`.xml`/`.json` file name
     * is replaced by `epg.xml`, anything else gets `epg.xml` appended as a
     * directory entry.
     */
    fun resolveEpgUrl(subscriptionUrl: String, declared: String?): String? {
        val base = try {
            URI(subscriptionUrl)
        } catch (_: Exception) {
            return null
        }
        // HTTP(S) only.
        val scheme = base.scheme?.lowercase()
        // A non-http(s) subscription yields null even when the declared URL is an absolute http(s)
        // one.
        if (scheme !in setOf("http", "https")) return null
        if (!declared.isNullOrBlank()) {
            try {
                val d = URI(declared)
                val resolved = if (d.isAbsolute) d else base.resolve(d)
                // A declared URL with any other scheme, or one that fails to parse, falls through
                // to the derived guide.
                if (resolved.scheme?.lowercase() in setOf("http", "https"))
                    return resolved.toString()
            } catch (_: Exception) {
                // fall through to the derived guide
            }
        }
        // Swap an m3u/txt/json/xml trailing filename for `epg.xml`, else put `epg.xml`
        // inside the subscription's directory, keeping the source's authority as is.
        val path = base.path?.ifEmpty { "/" } ?: "/"
        val file = path.substringAfterLast('/')
        val epgPath = if (file.contains(FILE_LIKE) ||
            file == "json" || file == "txt"
        ) {
            path.removeSuffix(file) + "epg.xml"
        } else {
            (if (path.endsWith("/")) path else "$path/") + "epg.xml"
        }
        // Only scheme, authority and path are joined, so any query or fragment on the subscription
        // is dropped.
        return base.scheme + "://" + base.authority + epgPath
    }

    /**
     * Accept only an `http(s)://` source URL with a host; any other scheme
     * (e.g. `file://`, `content://`) or an unparsable value yields null.
     */
    fun normalizeSourceUrl(raw: String): String? {
        val url = raw.trim()
        if (url.isEmpty()) return null
        return try {
            val p = URI(url)
            val scheme = p.scheme?.lowercase()
            if (scheme in setOf("http", "https") && p.host != null) p.toString() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Groups appear in first-seen order and channels keep their input order. An empty group name
     * goes under the same fallback label the parser uses, so both empty and defaulted channels
     * share one group.
     */
    fun group(channels: List<Channel>): List<ChannelGroup> {
        val order = mutableListOf<String>()
        val buckets = mutableMapOf<String, MutableList<Channel>>()
        for (ch in channels) {
            val g = ch.group.ifEmpty { "未分组" }
            buckets.getOrPut(g) { mutableListOf<Channel>().also { order += g } }.add(ch)
        }
        return order.map { ChannelGroup(it, buckets.getValue(it).toList()) }
    }
}
