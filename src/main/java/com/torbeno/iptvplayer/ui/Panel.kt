/*
 * Panels the UI can show. Lobby is the only value.
 */
package com.torbeno.iptvplayer.ui

enum class Panel { Lobby }
