package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.RefreshResult
import com.torbeno.iptvplayer.core.Source

/** 「频道来源」一个块：源 + 其刷新结果（可为 null）+ 是否为生效源。 */
data class ChannelSourceBlock(
    val source: Source,
    val result: RefreshResult?,
    val isActive: Boolean,
)
