package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.DisposableEffectResult

import com.torbeno.iptvplayer.core.PairingServer

/** 离开时停止配对服务。 */
internal class PairingStopEffect(private val pairing: PairingServer) : DisposableEffectResult { override fun dispose() = pairing.stop() }
