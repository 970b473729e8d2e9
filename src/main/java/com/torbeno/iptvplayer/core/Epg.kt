package com.torbeno.iptvplayer.core

/** 节目单（EPG）数据 */
data class Epg(
    val channels: Map<String, String>,
    val byName: Map<String, String>,
    val programmes: Map<String, List<Programme>>,
)
