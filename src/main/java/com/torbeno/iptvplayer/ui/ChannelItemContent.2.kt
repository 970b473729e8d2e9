/*
 * Renders one channel row in a lazy list for a single source block and forwards clicks to onPick
 * together with that block.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.torbeno.iptvplayer.core.Channel

/** 频道列表 items 的行内容：渲染一个频道行，点击时回调 onPick(block, channel)。 */
internal class ChannelItemContent(private val items: List<Any?>, private val isTv: Boolean, private val order: Map<String, Int>, private val block: ChannelSourceBlock, private val currentId: String?, private val firstSourceId: String?, private val firstId: String?, private val firstFocus: FocusRequester, private val onPick: (ChannelSourceBlock, Channel) -> Unit) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) { run {
        // Items must hold Channel values here; any other element throws ClassCastException.
        val channel = items[i] as Channel
        // Key is "sourceId|channelId"; an unknown key gives index 0.
        val idx = order.getOrDefault("${block.source.id}|${channel.id}", 0)
        // Selection needs both the active block and a matching id, so the same id in another block
        // stays unselected.
        val sel = block.isActive && channel.id == currentId
        // 首个源的首个频道挂上焦点请求
        val isFirst = block.source.id == firstSourceId && channel.id == firstId
        ChannelRow(
            isTv, idx, channel, sel,
            if (isFirst) Modifier.focusRequester(firstFocus) else Modifier,
        ) { onPick(block, channel) }
    } } }
