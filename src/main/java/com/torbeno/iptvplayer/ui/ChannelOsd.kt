package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Channel

/** 频道切换 OSD 数据：频道序号、当前频道。 */
data class ChannelOsd(val index: Int, val channel: Channel)
