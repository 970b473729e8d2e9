/*
 * Draws one group entry of a lazy rail by index, so every item in the rail must be a ChannelGroup.
 * The entry counts as selected while the shared category state holds the group's name, and
 * selecting it writes that name.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.torbeno.iptvplayer.core.ChannelGroup

internal class GroupRailItem(
    private val items: List<Any?>,
    private val categoryState: MutableState<String>,
    private val chFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index] as ChannelGroup
        val name = group.name
        val selected = categoryState.value == group.name
        val onRight = remember { GroupFocusRequest(chFocus) }
        // Keyed on state and group, so a slot reused for a different group gets a fresh action.
        val onSelect = remember(categoryState, group) { SelectGroupAction(group, categoryState) }
        RailItem(name, selected, null, onRight, onSelect)
    }
}
