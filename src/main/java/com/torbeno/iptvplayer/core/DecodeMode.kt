/*
 * Maps a stored key to a decode mode, falling back to AUTO for null or unknown keys.
 */
package com.torbeno.iptvplayer.core

/**
 * 解码策略：自动 / 硬解 / 软解。
 */
enum class DecodeMode(val key: String, val label: String) {
    AUTO("auto", "自动"),
    HARDWARE("hw", "硬解"),
    SOFTWARE("sw", "软解");

    companion object {
        fun of(key: String?): DecodeMode = entries.firstOrNull { it.key == key } ?: AUTO
    }
}
