package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.DisposableEffectResult

import com.torbeno.iptvplayer.player.PlayerController
import com.torbeno.iptvplayer.player.Warmer

/** 离开时清空 Warmer 调度，释放 VLC 引擎与播放控制器。 */
internal class VlcReleaseEffect(private val vlcHolder: VlcHolder, private val controller: PlayerController) : DisposableEffectResult { override fun dispose() { Warmer.schedule(null); vlcHolder.engine?.release(); vlcHolder.engine = null; controller.release() } }
