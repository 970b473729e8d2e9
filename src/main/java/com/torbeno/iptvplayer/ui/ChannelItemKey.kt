package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Channel

/** items 的 key：按下标取出频道再交给 key。 */
internal class ChannelItemKey(private val key: (Channel) -> Any?, private val items: List<Channel>) : (Int) -> Any? { override operator fun invoke(i: Int) = key(items[i]) }
