package com.torbeno.iptvplayer.ui

/** 设置列表 items 的默认 contentType：恒为 null。 */
internal object SettingsNullContent : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
