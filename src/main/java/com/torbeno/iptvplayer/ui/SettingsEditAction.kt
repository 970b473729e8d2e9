/*
 * Binds one Source to onEdit so it runs as a no-argument callback.
 */
package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

internal class SettingsEditAction(private val onEdit: (Source) -> Unit, private val source: Source) : () -> Unit { override operator fun invoke() = onEdit(source) }
