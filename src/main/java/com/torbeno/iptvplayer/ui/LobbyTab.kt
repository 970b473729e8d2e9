/*
 * Tabs of the lobby screen, each carrying its display label.
 */
package com.torbeno.iptvplayer.ui

enum class LobbyTab(val label: String) { Channels("频道"), Sources("信号源"), Settings("设置") }
