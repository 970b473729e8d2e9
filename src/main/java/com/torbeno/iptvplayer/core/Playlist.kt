/*
 * Parsed playlist: a declared EPG URL if one is present, the channels, and warnings.
 */
package com.torbeno.iptvplayer.core

data class Playlist(val declaredEpgUrl: String?, val channels: List<Channel>, val warnings: List<String>)
