/*
 * Holds one user-facing playback problem and derives display text from it: a category from the
 * code and stage, an engine-switch hint, and the code with any HTTP status appended.
 */
package com.torbeno.iptvplayer.player

/**
 * 一条需要告知用户的播放问题：错误码、说明、所处阶段、第几次尝试，以及可选的建议与 HTTP 状态码。
 */
data class PlaybackIssue(
    val code: String,
    val message: String,
    val stage: Stage,
    val attempt: Int,
    val hint: String = "",
    val http: Int? = null,
) {
    enum class Stage { RETRYING, GAVE_UP, STALL_RECOVER }

    /** 人话类别：网络/源 · 解码器 · 卡顿 · 播放。 */
    val kind: String
        get() = when {
            // Code checks run before the stage check, so IO_TIMEOUT at STALL_RECOVER shows as
            // network/source, not stall.
            code.contains("DECODER", true) -> "解码器"
            code.contains("IO", true) || code.contains("NETWORK", true) -> "网络/源"
            stage == Stage.STALL_RECOVER -> "卡顿"
            else -> "播放"
        }

    /** 已放弃重试、且不是 IO_ 类错误时，切换引擎可能有帮助。 */
    val switchEngineMayHelp: Boolean
        get() = stage == Stage.GAVE_UP && !code.contains("IO_", true)

    /** 「错误码 (HTTP 状态码)」，没有状态码时只有错误码。 */
    val codeText: String
        get() = if (http != null) "$code (HTTP $http)" else code
}
