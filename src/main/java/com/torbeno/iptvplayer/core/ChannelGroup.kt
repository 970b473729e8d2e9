package com.torbeno.iptvplayer.core

/** 频道分组：分组名 + 组内频道 */
data class ChannelGroup(val name: String, val channels: List<Channel>)
