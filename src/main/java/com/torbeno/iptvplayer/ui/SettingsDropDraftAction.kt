/*
 * Binds one DraftSource to onDropDraft as a no-argument callback.
 */
package com.torbeno.iptvplayer.ui

internal class SettingsDropDraftAction(private val onDropDraft: (DraftSource) -> Unit, private val draft: DraftSource) : () -> Unit { override operator fun invoke() = onDropDraft(draft) }
