/*
 * Engine choices, each with a stored key and display label; unknown or null keys resolve to AUTO.
 */
package com.torbeno.iptvplayer.core

/** 播放引擎择优：自动(按记忆/优选) / 强制 ExoPlayer / 强制 VLC。 */
enum class PlayEngine(val key: String, val label: String) {
    AUTO("auto", "自动"),
    EXO("exo", "ExoPlayer"),
    VLC("vlc", "VLC");

    companion object {
        fun of(key: String?): PlayEngine = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
