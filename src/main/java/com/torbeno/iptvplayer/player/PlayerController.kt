/*
 * Plays one channel at a time with ExoPlayer inside a PlayerView: the channel's User-Agent and
 * Referer go on every request, and the decode mode picks the decoders. A failed start is retried a
 * few times (RETRYING), then given up (GAVE_UP); a stream stuck in buffering after it played is
 * prepared again (STALL_RECOVER). Every problem goes to onIssue, the first rendered frame to
 * onFirstFrame.
 */
package com.torbeno.iptvplayer.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.torbeno.iptvplayer.core.Channel
import com.torbeno.iptvplayer.core.DecodeMode

class PlayerController(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var mode = DecodeMode.AUTO
    private var attempt = 0
    private var played = false

    var onIssue: (PlaybackIssue) -> Unit = {}
    var onFirstFrame: () -> Unit = {}

    /** 解码方式：硬解只要硬件解码器，软解只要软件解码器（都没有时不过滤）。 */
    private val selector = MediaCodecSelector { mime, secure, tunneling ->
        val all = MediaCodecUtil.getDecoderInfos(mime, secure, tunneling)
        when (mode) {
            DecodeMode.HARDWARE -> all.filter { it.hardwareAccelerated }.ifEmpty { all }
            DecodeMode.SOFTWARE -> all.filter { it.softwareOnly }.ifEmpty { all }
            DecodeMode.AUTO -> all
        }
    }

    val player: ExoPlayer = ExoPlayer.Builder(
        context, DefaultRenderersFactory(context).setMediaCodecSelector(selector).setEnableDecoderFallback(true),
    ).build()

    val view: PlayerView = PlayerView(context).apply {
        useController = false
        keepScreenOn = true
        player = this@PlayerController.player
    }

    private val retry = Runnable { player.prepare() }
    private val stall = Runnable {
        attempt++
        onIssue(PlaybackIssue("STALL", "缓冲太久，正在重新连接", PlaybackIssue.Stage.STALL_RECOVER, attempt, "源不稳定或网络较慢"))
        player.seekToDefaultPosition()
        player.prepare()
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                attempt = 0
                onFirstFrame()
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) { played = true; handler.removeCallbacks(stall) }
                if (state == Player.STATE_BUFFERING && played) handler.postDelayed(stall, STALL_MS)
            }

            override fun onPlayerError(error: PlaybackException) {
                handler.removeCallbacks(stall)
                val code = error.errorCodeName.removePrefix("ERROR_CODE_")
                val http = generateSequence(error.cause) { it.cause }
                    .filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
                val message = error.cause?.message ?: error.message ?: code
                if (attempt < MAX_RETRIES) {
                    attempt++
                    onIssue(PlaybackIssue(code, message, PlaybackIssue.Stage.RETRYING, attempt, hint(code, http), http))
                    handler.postDelayed(retry, RETRY_MS * attempt)
                } else {
                    onIssue(PlaybackIssue(code, message, PlaybackIssue.Stage.GAVE_UP, attempt, hint(code, http), http))
                }
            }
        })
    }

    private fun hint(code: String, http: Int?): String = when {
        http == 401 || http == 403 -> "源拒绝访问：可能需要正确的 User-Agent / Referer"
        http == 404 || http == 410 -> "地址已失效：刷新订阅或换一个源"
        http != null -> "服务器返回错误，稍后再试"
        code.contains("DECOD") -> "换一种解码方式（硬解/软解）或切换引擎试试"
        code.contains("IO_") -> "检查网络，或源地址是否可用"
        else -> ""
    }

    fun play(channel: Channel, decodeMode: DecodeMode) {
        handler.removeCallbacks(retry)
        handler.removeCallbacks(stall)
        mode = decodeMode
        attempt = 0
        played = false
        val headers = if (channel.referrer.isNotBlank()) mapOf("Referer" to channel.referrer) else emptyMap()
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(channel.userAgent.ifBlank { "IPTVPlayer/0.1 (Android)" })
            .setDefaultRequestProperties(headers)
            .setAllowCrossProtocolRedirects(true)
        player.setMediaSource(DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(channel.url)))
        player.playWhenReady = true
        player.prepare()
    }

    fun pause() { player.pause() }
    fun resume() { player.play() }

    fun stop() {
        handler.removeCallbacks(retry)
        handler.removeCallbacks(stall)
        player.stop()
    }

    fun release() {
        stop()
        player.release()
    }

    private companion object {
        const val MAX_RETRIES = 3
        const val RETRY_MS = 1000L
        const val STALL_MS = 12_000L
    }
}
