/*
 * Holds a source's stored channels and EPG tables; toResult rebuilds an Epg and stamps every
 * channel with its current and next programme at the given time.
 */
package com.torbeno.iptvplayer.core

data class Snapshot(
    val sourceId: String,
    val subscriptionUrl: String,
    val declaredEpgUrl: String?,
    val epgUrl: String?,
    val epgError: String?,
    val warnings: List<String>,
    val epgByTvg: Map<String, String>,
    val epgByName: Map<String, String>,
    val programmes: Map<String, List<Programme>>,
    val channels: List<Channel>,
    val fetchedAt: Long,
) {
    fun toResult(now: Long = System.currentTimeMillis()): RefreshResult {
        val epg = Epg(epgByTvg, epgByName, programmes)
        val merged = channels.map { channel ->
            val nowNext = XmltvParser.nowNext(epg, channel.tvgId, channel.name, now)
            // Unmatched channels get empty titles and zero times, which overwrites any earlier
            // values.
            channel.copy(
                current = nowNext?.current?.title.orEmpty(),
                currentStart = nowNext?.current?.start ?: 0L,
                currentStop = nowNext?.current?.stop ?: 0L,
                next = nowNext?.next?.title.orEmpty(),
            )
        }
        // The guide channel count is the number of channels that have programmes.
        val totalProgrammes = programmes.size
        // A channel counts as matched if either title is non-empty.
        val matched = merged.count { it.current.isNotEmpty() || it.next.isNotEmpty() }
        return RefreshResult(sourceId, subscriptionUrl, declaredEpgUrl, epgUrl, epgError, totalProgrammes, matched, merged, M3uParser.group(merged), warnings, fetchedAt)
    }
}
