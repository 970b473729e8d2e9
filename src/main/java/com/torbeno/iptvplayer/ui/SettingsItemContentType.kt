package com.torbeno.iptvplayer.ui

import com.torbeno.iptvplayer.core.Source

/** 设置列表 items 的 contentType：按下标取出源再交给 contentType。 */
internal class SettingsItemContentType(private val contentType: (Source) -> Any?, private val items: List<Source>) : (Int) -> Any? { override operator fun invoke(i: Int) = contentType(items[i]) }
