/*
 * Draws one source block of a lazy rail by index, so every item in the rail must be a
 * ChannelSourceBlock. The entry is labelled with the source name and highlighted while the block
 * is active, and selecting an inactive block calls onSwitchSource.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.torbeno.iptvplayer.core.Source

internal class BlockRailItem(
    private val items: List<Any?>,
    private val catFocus: FocusRequester,
    private val onSwitchSource: (Source) -> Unit,
    private val chFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val block = items[index] as ChannelSourceBlock
        val name = block.source.name
        val active = block.isActive
        // Only the first block (index 0) gets catFocus; every other block passes null.
        val requester = if (index == 0) catFocus else null
        val onRight = remember { ChannelFocusRequest(chFocus) }
        val onSwitch = remember(block, onSwitchSource) { SwitchSourceAction(block, onSwitchSource) }
        RailItem(name, active, requester, onRight, onSwitch)
    }
}
