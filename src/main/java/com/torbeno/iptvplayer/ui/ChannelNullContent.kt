package com.torbeno.iptvplayer.ui

/** 频道列表 items 的默认 contentType：恒为 null。 */
internal object ChannelNullContent : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
