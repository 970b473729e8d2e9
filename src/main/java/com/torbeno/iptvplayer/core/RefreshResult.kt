/*
 * Carries a refreshed source's channels, groups, EPG URLs, error, match counts, warnings and fetch
 * time.
 */
package com.torbeno.iptvplayer.core

data class RefreshResult(
    val sourceId: String,
    val subscriptionUrl: String,
    val declaredEpgUrl: String?,
    val epgUrl: String?,
    val epgError: String?,
    val epgChannelCount: Int,
    val epgMatchedCount: Int,
    val channels: List<Channel>,
    val groups: List<ChannelGroup>,
    val warnings: List<String>,
    val fetchedAt: Long,
)
