package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.DisposableEffectResult

/** 离开时解除按键回调。 */
internal class KeyBridgeClearEffect(private val keys: KeyBridge) : DisposableEffectResult { override fun dispose() { keys.onKey = null } }
