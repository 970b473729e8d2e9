package com.torbeno.iptvplayer.ui

/**
 * 正在编辑/新建的源：名称、地址和可选的 EPG 地址。
 */
data class DraftSource(val name: String, val url: String, val epg: String = "")
