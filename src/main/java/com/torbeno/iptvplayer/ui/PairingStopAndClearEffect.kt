package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.torbeno.iptvplayer.core.PairingServer

/** 离开时停止配对服务并清空配对信息。 */
internal class PairingStopAndClearEffect(private val pairing: PairingServer, private val pairInfo: MutableState<Any?>) : DisposableEffectResult { override fun dispose() { pairing.stop(); pairInfo.value = null } }
