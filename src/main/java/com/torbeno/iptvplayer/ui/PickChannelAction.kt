/*
 * Callback that reports a channel pick together with its block; when the block is null, onPick is
 * never called.
 */
package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Channel

internal class PickChannelAction(
    private val block: ChannelSourceBlock?,
    private val onPick: (ChannelSourceBlock, Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        block?.let { onPick(it, channel) }
    }
}
