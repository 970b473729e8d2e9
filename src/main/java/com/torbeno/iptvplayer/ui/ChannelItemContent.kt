/*
 * Renders one row of a lazy channel list. Invoking it with an index looks up the channel and
 * derives its display number, now-playing flag and focus anchor, then hands these and two
 * remembered callbacks to LobbyChannelRow. SourceChannelItemContent does the same for the Sources
 * tab, one source block at a time, with ChannelRow.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.torbeno.iptvplayer.core.Channel

/**
 * Item content for one row of the channel page list. Index → channel via [items];
 * a row is "now playing" when [block] is active and the channel id equals [currentId].
 */
class ChannelItemContent(
    private val items: List<Channel>,
    private val focusTargetId: String?,
    private val order: HashMap<String, Int>,
    private val block: ChannelSourceBlock?,
    private val currentId: String?,
    private val chFocus: FocusRequester,
    private val onPick: (ChannelSourceBlock, Channel) -> Unit,
    private val catFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val isFocusTarget = c.id == focusTargetId
        // A channel missing from order shows number 0.
        val num = order[c.id] ?: 0
        val now = block != null && block.isActive && c.id == currentId
        // Only the focus target row carries the channel focus requester.
        val anchor = if (isFocusTarget) Modifier.focusRequester(chFocus) else Modifier
        // With no keys, the first catFocus captured for this item is kept across recompositions.
        val onLeft = remember { CategoryFocusRequest(catFocus) }
        // Rebuilt when block, onPick or the channel changes. It does nothing while block is null.
        val onClick = remember(block, onPick, c) { PickChannelAction(block, onPick, c) }
        LobbyChannelRow(num, c, now, anchor, onLeft, onClick)
    }
}

/** 频道列表 items 的行内容：渲染一个频道行，点击时回调 onPick(block, channel)。 */
internal class SourceChannelItemContent(private val items: List<Any?>, private val isTv: Boolean, private val order: Map<String, Int>, private val block: ChannelSourceBlock, private val currentId: String?, private val firstSourceId: String?, private val firstId: String?, private val firstFocus: FocusRequester, private val onPick: (ChannelSourceBlock, Channel) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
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
    }
}
