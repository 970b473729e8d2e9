/*
 * One playable channel of a playlist: its stream, guide id, request headers, and the current and
 * next programme that Snapshot.toResult stamps on it (blank until then).
 */
package com.torbeno.iptvplayer.core

data class Channel(
    val id: String,
    val name: String,
    val group: String = "",
    val logo: String = "",
    val tvgId: String = "",
    val url: String,
    val userAgent: String = "",
    val referrer: String = "",
    val current: String = "",
    val currentStart: Long = 0L,
    val currentStop: Long = 0L,
    val next: String = "",
)
