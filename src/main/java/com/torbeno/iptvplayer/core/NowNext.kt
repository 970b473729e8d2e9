/*
 * Pairs a channel's current and next programme with a match flag.
 */
package com.torbeno.iptvplayer.core

data class NowNext(
    val current: Programme?,
    val next: Programme?,
    /** Whether any programme data matched the channel. */
    val matched: Boolean,
)
