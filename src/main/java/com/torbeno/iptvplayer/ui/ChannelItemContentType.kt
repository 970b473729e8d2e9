package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Channel

/** items 的 contentType：按下标取出频道再交给 contentType。 */
internal class ChannelItemContentType(private val contentType: (Channel) -> Any?, private val items: List<Channel>) : (Int) -> Any? { override operator fun invoke(i: Int) = contentType(items[i]) }
