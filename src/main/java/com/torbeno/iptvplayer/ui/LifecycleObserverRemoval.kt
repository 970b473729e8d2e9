package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 离开时移除生命周期观察者。 */
internal class LifecycleObserverRemoval(private val owner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() = owner.lifecycle.removeObserver(observer) }
