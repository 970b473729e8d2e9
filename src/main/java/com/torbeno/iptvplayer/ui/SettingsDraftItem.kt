/*
 * Renders one unsaved draft as a settings row: the list calls this with an index, and the draft
 * there goes to DraftRow with save and drop callbacks bound to it and remembered per callback and
 * draft.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SettingsDraftItem(
    private val items: List<DraftSource>,
    private val isTv: Boolean,
    private val onSaveDraft: (DraftSource) -> Unit,
    private val onDropDraft: (DraftSource) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val d = items[index]
        val saveAction = remember(onSaveDraft, d) { SettingsSaveDraftAction(onSaveDraft, d) }
        val dropAction = remember(onDropDraft, d) { SettingsDropDraftAction(onDropDraft, d) }
        DraftRow(isTv = isTv, draft = d, onSaveDraft = saveAction, onDropDraft = dropAction)
    }
}
