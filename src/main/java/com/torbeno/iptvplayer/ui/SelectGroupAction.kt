/*
 * Callback that selects a group by writing its name into the shared MutableState, which its
 * readers then observe.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.MutableState
import com.torbeno.iptvplayer.core.ChannelGroup

internal class SelectGroupAction(
    private val group: ChannelGroup,
    private val categoryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        categoryState.value = group.name
    }
}
