/*
 * Callback that asks onSwitchSource to switch to the block's source, and does nothing when that
 * block is already active.
 */
package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

internal class SwitchSourceAction(
    private val block: ChannelSourceBlock,
    private val onSwitchSource: (Source) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!block.isActive) {
            onSwitchSource(block.source)
        }
    }
}
