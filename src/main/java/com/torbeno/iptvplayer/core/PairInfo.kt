/*
 * Immutable value holding a code, a URL, a LAN IP and a port.
 */
package com.torbeno.iptvplayer.core

data class PairInfo(val code: String, val url: String, val lanIp: String, val port: Int)
