package com.torbeno.iptvplayer.core

/** 一个订阅源。 */
data class Source(
    val id: String,
    val name: String,
    val url: String,
    val epgUrl: String = "",
    val demo: Boolean = false,
    val addedAt: Long = System.currentTimeMillis(),
    val lastOk: Long = 0L,
    val channelCount: Int = 0,
)
