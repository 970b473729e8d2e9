/*
 * Renders one saved source as a settings row in a lazy list: the class is itself the item-content
 * lambda, so the list calls it with an index, and it marks that source active or locked by
 * comparing ids before handing SourceRow callbacks already bound to it.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torbeno.iptvplayer.core.Source

internal class SettingsSourceItem(
    private val items: List<Source>,
    private val isTv: Boolean,
    private val activeId: String,
    private val lockedId: String,
    private val onSwitch: (Source) -> Unit,
    private val onLock: (Source) -> Unit,
    private val onEdit: (Source) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list must be sized from this same list.
        val s = items[index]
        val isActive = s.id == activeId
        val isLocked = s.id == lockedId
        // Action lambdas are remembered per callback and source, so they are only
        // recreated when one of them changes.
        val switchAction = remember(onSwitch, s) { SettingsSwitchAction(onSwitch, s) }
        val lockAction = remember(onLock, s) { SettingsLockAction(onLock, s) }
        val editAction = remember(onEdit, s) { SettingsEditAction(onEdit, s) }
        SourceRow(
            isTv = isTv,
            isDimmed = false,
            source = s,
            isActive = isActive,
            isLocked = isLocked,
            online = null,
            onSwitch = switchAction,
            onLock = lockAction,
            onEdit = editAction,
        )
    }
}
