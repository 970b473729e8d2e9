/*
 * Binds one DraftSource to onSaveDraft as a no-argument callback.
 */
package com.torbeno.iptvplayer.ui

internal class SettingsSaveDraftAction(private val onSaveDraft: (DraftSource) -> Unit, private val draft: DraftSource) : () -> Unit { override operator fun invoke() = onSaveDraft(draft) }
