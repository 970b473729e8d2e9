/*
 * Binds one Source to onSwitch so it runs as a no-argument callback.
 */
package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

internal class SettingsSwitchAction(private val onSwitch: (Source) -> Unit, private val source: Source) : () -> Unit { override operator fun invoke() = onSwitch(source) }
