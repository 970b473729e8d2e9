/*
 * Binds one Source to onLock so it runs as a no-argument callback.
 */
package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

internal class SettingsLockAction(private val onLock: (Source) -> Unit, private val source: Source) : () -> Unit { override operator fun invoke() = onLock(source) }
