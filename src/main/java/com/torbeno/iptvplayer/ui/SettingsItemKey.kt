package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

/** 设置列表 items 的 key：按下标取出源再交给 key。 */
internal class SettingsItemKey(private val key: (Source) -> Any?, private val items: List<Source>) : (Int) -> Any? { override operator fun invoke(i: Int) = key(items[i]) }
