package com.torbeno.iptvplayer.core

/**
 * The outcome of an update check: the update [info], the [source] that
 * answered, whether it was [verified], and how many sources were [skipped].
 */
data class UpdateCheck(
    val info: UpdateInfo,
    val source: String,
    val verified: Boolean,
    val skipped: Int,
)
