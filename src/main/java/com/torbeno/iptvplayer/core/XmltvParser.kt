/*
 * Turns an XMLTV guide into an Epg of channel id→name, display name→id and per-channel programme
 * lists sorted by start time, and answers now/next lookups against it. parseStream reads 16K
 * chunks into a sliding buffer. It finds the earliest complete `<channel` or `<programme` node,
 * reads its attributes with M3uParser.parseAttrs and its inner text with regexes plus decode, then
 * discards processed text. Name-based filtering only sees channels parsed so far, so it depends on
 * channel nodes coming before their programmes. norm supplies the shared fuzzy key for filters and
 * nowNext.
 */
package com.torbeno.iptvplayer.core

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * XMLTV 解析 + 节目单查询。
 *
 * 按块流式读取，不把整份文档作为一个字符串来解析；
 * 每个频道最多保留 MAX_PER_CHANNEL 条，节目总数达到 MAX_TOTAL 即停止读取。
 */
object XmltvParser {

    /** 每个频道最多保留的节目条数。 */
    private const val MAX_PER_CHANNEL = 400

    /** 全局节目总数上限，达到即停止读取。 */
    private const val MAX_TOTAL = 80000

    /** 缓冲区里找不到开标签时，尾部保留的字符数（防止标签名被块边界切断） */
    private const val TAIL_KEEP = 64

    /**
     * The lazy `[\s\S]*?` captures across newlines up to the first closing tag, and only the first
     * match in a block is ever used.
     */
    private val DISPLAY = Regex("<display-name[^>]*>([\\s\\S]*?)</display-name\\s*>", RegexOption.IGNORE_CASE)
    private val TITLE = Regex("<title[^>]*>([\\s\\S]*?)</title\\s*>", RegexOption.IGNORE_CASE)
    private val DESC = Regex("<desc[^>]*>([\\s\\S]*?)</desc\\s*>", RegexOption.IGNORE_CASE)
    private val CDATA = Regex("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>")
    /** start/stop 时间样式：yyyyMMddHHmmss，可带 +HHmm / -HHmm 时区偏移 */
    private val TIME = Regex("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(?:\\s*([+-]\\d{4}))?")

    private fun decode(s: String): String {
        // CDATA is unwrapped first, and `&amp;` is replaced last, so `&amp;lt;` ends as the text
        // `&lt;` and not `<`.
        var x = CDATA.replace(s, "$1")
        // 数字实体 &#20320; / &#xE12D;
        x = x.replace(Regex("&#x([0-9a-fA-F]+);")) { m ->
            runCatching { String(Character.toChars(m.groupValues[1].toInt(16))) }.getOrDefault("")
        }
        // A decimal code point that does not parse or is out of range makes toChars throw, and
        // that entity is replaced with nothing.
        x = x.replace(Regex("&#(\\d+);")) { m ->
            runCatching { String(Character.toChars(m.groupValues[1].toInt())) }.getOrDefault("")
        }
        return x.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&").trim()
    }

    /** XMLTV 时间 → epoch 毫秒。支持 `yyyyMMddHHmmss [±HHmm]`，不匹配时按 ISO-8601 解析。 */
    fun parseTime(s: String): Long? {
        val t = s.trim()
        // TIME is anchored at the start, so any text after the optional offset is ignored.
        val m = TIME.find(t) ?: run {
            // 兜底：有些源用 ISO-8601
            return try {
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                iso.parse(t)?.time
            } catch (_: Exception) { null }
        }
        val y = m.groupValues[1].toInt()
        val mo = m.groupValues[2].toInt()
        val d = m.groupValues[3].toInt()
        val h = m.groupValues[4].toInt()
        val mi = m.groupValues[5].toInt()
        val se = m.groupValues[6].toInt()
        val off = m.groupValues[7]
        // With no offset the fields are read in the device's default zone. With an offset they are
        // read as UTC and then shifted, so 120000 +0800 gives 04:00 UTC.
        val cal = if (off.isEmpty()) Calendar.getInstance() else Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() zeroes the milliseconds, so the result is a whole second.
        cal.clear()
        cal.set(y, mo - 1, d, h, mi, se)
        var ms = cal.timeInMillis
        if (off.isNotEmpty()) {
            val sign = if (off[0] == '-') -1 else 1
            val oh = off.substring(1, 3).toInt()
            val om = off.substring(3).toInt()
            // For -0530 the sign is -1 and the shift is 330 minutes, so 19,800,000 ms are added.
            ms -= sign * (oh * 60 + om) * 60_000L
        }
        return ms
    }

    /** 频道名归一化：去掉尾部修饰词，只留小写的字母和数字 */
    private fun norm(raw: String): String {
        var s = raw.trim()
        // The length check keeps a name equal to a decorator. "HD" stays "hd" and does not become
        // empty.
        val decor = listOf("高清", "超清", "蓝光", "标清", "4K", "1080P", "720P", "50帧", "频道", "综合", "一套", "HD")
        var changed = true
        // Passes repeat until nothing is stripped, so "CCTV-1综合高清" loses 高清, then 综合, and norm
        // returns "cctv1".
        while (changed) {
            changed = false
            for (d in decor) {
                if (s.length > d.length && s.endsWith(d, ignoreCase = true)) {
                    s = s.dropLast(d.length).trim(); changed = true
                }
            }
        }
        val sb = StringBuilder(s.length)
        for (c in s) if (c.isLetterOrDigit()) sb.append(c.lowercaseChar())
        return sb.toString()
    }

    /** 从内存字符串解析 */
    fun parse(xml: String): Epg = parseStream(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))

    /**
     * 流式解析。
     *
     * 频道的 id→名称 映射全部保留；
     * [wantedIds] / [wantedNames] 非空时只保留匹配频道的节目，两者都为空则保留全部节目。
     */
    fun parseStream(
        input: InputStream,
        wantedIds: Set<String> = emptySet(),
        wantedNames: Set<String> = emptySet(),
    ): Epg {
        val channels = LinkedHashMap<String, String>()
        val byName = LinkedHashMap<String, String>()
        val progs = LinkedHashMap<String, MutableList<Programme>>()

        // Counts only programmes actually stored, so trimmed per-channel overflow does not use up
        // MAX_TOTAL.
        var accepted = 0
        // 按 id 过滤与按名过滤。空集合 = 保留所有。
        val filterById = wantedIds.map { it.trim() }.filter { it.isNotEmpty() }
            .toHashSet().also { src ->
                // 同时保留归一化形
                val extra = ArrayList<String>()
                // Normalized ids go into the same set, so isWanted can match a programme's channel
                // attribute in raw or normalized form.
                for (id in src) norm(id).let { if (it.isNotEmpty()) extra.add(it) }
                src.addAll(extra)
            }
        val filterByName = wantedNames.map { norm(it) }.filter { it.isNotEmpty() }.toHashSet()
        val hasFilter = filterById.isNotEmpty() || filterByName.isNotEmpty()

        // 按块读入的滑动缓冲区；节点不完整时继续读下一块
        val buf = StringBuilder(64 * 1024)
        val chunk = CharArray(16 * 1024)
        val br = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 32 * 1024)
        var consumed = 0     // buf[0 .. consumed) 已处理

        while (true) {
            val n = br.read(chunk)
            if (n < 0) break
            buf.append(chunk, 0, n)

            while (accepted < MAX_TOTAL) {
                // 定位下一个对象的起点
                val progStart = buf.indexOf("<programme", consumed).let { if (it >= 0 && isBoundary(buf, it + 10)) it else -1 }
                val chanStart = buf.indexOf("<channel", consumed).let { if (it >= 0 && isBoundary(buf, it + 8)) it else -1 }
                if (progStart < 0 && chanStart < 0) {
                    // 没有完整的开标签：只留尾部，其余丢弃
                    val drop = maxOf(0, buf.length - TAIL_KEEP)
                    if (drop > 0) buf.delete(0, drop)
                    consumed = 0
                    break
                }
                // When only one kind was found, maxOf picks it because the other is -1.
                val tagStart = if (progStart >= 0 && chanStart >= 0) minOf(progStart, chanStart) else maxOf(progStart, chanStart)

                if (tagStart == chanStart) {
                    val tagEnd = buf.indexOf("</channel>", tagStart)
                    // 半截节点，等下一块
                    if (tagEnd < 0) break
                    val close = buf.indexOf(">", tagStart)
                    if (close >= 0 && close < tagEnd) {
                        val attrs = M3uParser.parseAttrs(buf.substring(tagStart + 8, close))
                        val id = attrs["id"]
                        if (!id.isNullOrBlank()) {
                            val block = buf.substring(close + 1, tagEnd)
                            // The display name falls back to the id. For duplicate names the last
                            // id wins in byName.
                            val name = DISPLAY.find(block)?.groupValues?.get(1)?.let { decode(it) } ?: id
                            channels[id] = name
                            if (name.isNotEmpty()) byName[name] = id
                        }
                    }
                    // The offset 10 is the length of "</channel>". The node is skipped even when
                    // it had no id.
                    consumed = tagEnd + 10
                    continue
                }

                val tagEnd = buf.indexOf("</programme>", tagStart)
                // 半截节点，等下一块
                if (tagEnd < 0) break
                val close = buf.indexOf(">", tagStart)
                // The offset 12 is the length of "</programme>". Each skip path advances consumed
                // first, so continue never rescans the same node.
                if (close < 0 || close > tagEnd) { consumed = tagEnd + 12; continue }

                val attrs = M3uParser.parseAttrs(buf.substring(tagStart + 10, close))
                consumed = tagEnd + 12

                val ch = attrs["channel"] ?: continue
                // 只保留需要的频道（按 id 或按名匹配）
                if (hasFilter && !isWanted(ch, channels, filterById, filterByName)) continue
                val start = parseTime(attrs["start"] ?: "") ?: continue
                // A missing or unparsable stop becomes start plus one hour. A missing start drops
                // the programme.
                val stop = parseTime(attrs["stop"] ?: "") ?: (start + 3_600_000L)
                val block = buf.substring(close + 1, tagEnd)
                val title = (TITLE.find(block)?.groupValues?.get(1))?.let { decode(it) } ?: "（无标题）"
                // 低内存设备不存简介
                val desc = if (Diag.isLowRam()) ""
                    else DESC.find(block)?.let { decode(it.groupValues[1]) } ?: ""
                val list = progs.getOrPut(ch) { ArrayList() }
                // Programmes beyond the per-channel cap are dropped, but reading continues for
                // other channels.
                if (list.size < MAX_PER_CHANNEL) { list.add(Programme(start, stop, title, desc)); accepted++ }
            }

            // 已处理的部分攒多了再从缓冲区删除
            if (consumed > 8192) {
                // Deleting only after more than 8192 consumed chars avoids shifting the buffer
                // after every node.
                buf.delete(0, consumed)
                consumed = 0
            }
            if (accepted >= MAX_TOTAL) break
        }

        // Sorting by start is required because nowNext returns the first matching entry.
        return Epg(channels.toMap(), byName.toMap(), progs.mapValues { (_, v) -> v.sortedBy { it.start } }.toMap())
    }

    /** 标签名后面紧跟空白、'>' 或 '/' 才算完整的标签名 */
    private fun isBoundary(sb: CharSequence, idx: Int): Boolean {
        // A tag name ending exactly at the buffer end counts as incomplete, and the 64-char tail
        // keeps it for the next chunk.
        if (idx >= sb.length) return false
        val c = sb[idx]
        return c == ' ' || c == '>' || c == '\t' || c == '\n' || c == '\r' || c == '/'
    }

    /** 频道 id、其归一化形或其展示名的归一化形命中任一过滤集合即保留 */
    private fun isWanted(
        channelId: String,
        channels: Map<String, String>,
        wantId: Set<String>,
        wantName: Set<String>,
    ): Boolean {
        // Checks go from cheapest to costliest: raw id, normalized id, then the normalized display
        // name of an already-parsed channel.
        if (channelId in wantId) return true
        val n = norm(channelId)
        if (n.isNotEmpty() && (n in wantId || n in wantName)) return true
        val name = channels[channelId] ?: return false
        val nn = norm(name)
        return nn.isNotEmpty() && (nn in wantName || nn in wantId)
    }

    /** 按频道名/ID 查当前+下一条 */
    fun nowNext(epg: Epg, tvgId: String, channelName: String, now: Long = System.currentTimeMillis()): NowNext {
        val candidates = ArrayList<String>()
        if (tvgId.isNotEmpty()) candidates.add(tvgId)
        (epg.byName[tvgId] ?: epg.byName[channelName])?.let { if (it !in candidates) candidates.add(it) }
        if (channelName.isNotEmpty() && channelName !in candidates) candidates.add(channelName)
        val n = norm(channelName)
        // Programmes are keyed by the raw channel attribute, so this normalized key only hits if
        // the source uses such ids.
        if (n.isNotEmpty() && n !in candidates) candidates.add(n)

        var list: List<Programme>? = null
        for (c in candidates) {
            val hit = epg.programmes[c]
            if (!hit.isNullOrEmpty()) { list = hit; break }
        }
        if (list == null) return NowNext(null, null, false)
        // If a programme airs 10:00–11:00 and now is 10:30, cur is that programme and the next is
        // the first entry starting at or after 11:00.
        val cur = list.firstOrNull { it.start <= now && now < it.stop }
        val nxt = list.firstOrNull { it.start >= (cur?.stop ?: now) }
        // The flag is true whenever a non-empty list was found, even if both cur and nxt are null.
        return NowNext(cur, nxt, true)
    }
}
