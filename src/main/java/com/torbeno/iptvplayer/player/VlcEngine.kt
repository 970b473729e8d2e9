/*
 * Wraps a single libvlc MediaPlayer behind play, pause, stop and release, rendering into its own
 * VLCVideoLayout. Construction tries a tuned option set, then an empty one, and records failure in
 * initError instead of throwing. play() starts media only once the layout is in a window. Until
 * then the channel waits in pending and is started by the attach listener or a 100 ms polling loop
 * on the main looper. Each start arms a 15-second watchdog, cancelled by a Playing or Vout event,
 * and all feedback goes through onError and onStarted.
 */
package com.torbeno.iptvplayer.player

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View

import com.torbeno.iptvplayer.core.Channel

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * 把 libvlc 封装成单路播放器：
 *  - 自带 [VLCVideoLayout] 作渲染面，初始化只建 LibVLC + MediaPlayer，不触碰视图；
 *  - 视图由 [view] 的挂载回调显式 attach，保证 Surface 就绪后才开播；
 *  - 启动带 `--avcodec-hw=any` 硬解 + `--network-caching=1000` 缓存；
 *  - 起播 15 秒看门狗：没出画面就主动报错，避免「永远卡在转圈」。
 */
class VlcEngine(context: Context) {

    private val appContext = context.applicationContext
    /**
     * The attach polling loop and the watchdog are both posted here, so removeCallbacks can cancel
     * what was posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Both stay null when every constructor attempt failed and are nulled again by release();
     * public calls treat null as not ready.
     */
    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set once attachViews succeeds and cleared only by release(), so the layout is attached to
     * the player once.
     */
    private var viewsAttached = false
    /**
     * Latest channel waiting for the surface; a later play() overwrites it, and it is cleared
     * before being started.
     */
    private var pending: Channel? = null
    /**
     * Kept so cancelWatchdog removes exactly the runnable that armWatchdog posted.
     */
    private var startWatchdog: Runnable? = null

    /** 渲染面。 */
    val view: VLCVideoLayout = VLCVideoLayout(appContext).apply {
        keepScreenOn = true
        isFocusable = false
    }

    /** 非空时为初始化或画面挂载失败的原因，供调用方展示。 */
    var initError: String = ""
        private set

    /**
     * Receives init, attach, decode, start and timeout failures as ready-made text.
     */
    var onError: (String) -> Unit = {}
    /** 画面真正出来了（Vout 出图）。 */
    var onStarted: () -> Unit = {}

    init {
        buildEngine()
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Lets a queued channel start as soon as the window attaches instead of waiting
                // for the next poll.
                if (attachViewsIfPossible()) {
                    pending?.let {
                        pending = null
                        playNow(it)
                    }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    private fun buildEngine() {
        // 库加载不起来时 new LibVLC 会抛异常；这里吞掉、把原因记到 initError。
        var loadError: Throwable? = null
        // A failed preload is recorded and keeps the LibVLC constructors below from running: their
        // own loader exits the whole process when the native library is missing.
        try {
            System.loadLibrary("vlcjni")
        } catch (t: Throwable) {
            // 预加载失败不影响尝试 new LibVLC，原因一并供诊断。
            loadError = t
        }
        var lastError: Throwable? = null
        // The first option set that builds both LibVLC and MediaPlayer wins; if the tuned set
        // throws, the empty set is tried.
        for (options in listOf(
            // 硬解优先。
            arrayListOf(
                "--avcodec-hw=any",
                "--network-caching=$CACHE_MS",
                "--live-caching=$CACHE_MS",
                "--no-sub-autodetect-file",
            ),
            // 首选配置构造失败时的兜底：不带任何参数。
            arrayListOf<String>(),
        )) {
            try {
                loadError?.let { throw it }
                val lib = LibVLC(appContext, ArrayList(options))
                val mp = MediaPlayer(lib)
                mp.volume = 100
                // Playing or Vout cancels the watchdog, Vout also reports onStarted, and
                // EncounteredError cancels it too and reports a decode failure.
                mp.setEventListener { event ->
                    when (event.type) {
                        MediaPlayer.Event.Vout -> {
                            cancelWatchdog()
                            onStarted()
                        }
                        MediaPlayer.Event.EncounteredError -> {
                            cancelWatchdog()
                            onError("VLC 无法解码该码流（编码或地址不受支持）")
                        }
                        MediaPlayer.Event.Playing -> cancelWatchdog()
                    }
                }
                libVlc = lib
                mediaPlayer = mp
                // Cleared so nothing is left over from a failed earlier attempt.
                initError = ""
                return
            } catch (t: Throwable) {
                lastError = t
            }
        }
        // Reached only when both option sets threw: it gives the last constructor error, plus the
        // preload error and supported ABIs if the preload failed.
        initError = buildString {
            append(describe(lastError))
            if (loadError != null) {
                append(" · 原生库加载失败：")
                append(describe(loadError))
                append("（当前 ABI：")
                append(Build.SUPPORTED_ABIS.joinToString(","))
                append("）")
            }
        }
    }

    /** 产出异常的「类名 + 因果链」供 UI 诊断，最多四层。 */
    private fun describe(t: Throwable?): String {
        if (t == null) return "未知错误"
        val chain = StringBuilder()
        var cur: Throwable? = t
        var depth = 0
        // Follows at most four causes and clips each message to 160 characters, e.g.
        // "IllegalStateException: x ← UnsatisfiedLinkError: y".
        while (cur != null && depth < 4) {
            if (depth > 0) chain.append(" ← ")
            chain.append(cur.javaClass.simpleName)
            cur.message?.takeIf { it.isNotBlank() }?.let {
                chain.append(": ").append(it.take(160))
            }
            cur = cur.cause
            depth++
        }
        return chain.toString()
    }

    /** 仅在视图已附着、渲染面就绪后挂接；没就绪返回 false 让调用方稍后重试。 */
    private fun attachViewsIfPossible(): Boolean {
        // A missing player counts as not ready, so queued plays keep polling until retries run
        // out.
        val mp = mediaPlayer ?: return false
        if (viewsAttached) return true
        if (!view.isAttachedToWindow) return false
        return try {
            mp.attachViews(view, null, false, false)
            viewsAttached = true
            true
        } catch (t: Throwable) {
            // A throw leaves viewsAttached false, so every later play() tries again and overwrites
            // this message.
            initError = "画面组件挂载失败：${describe(t)}"
            false
        }
    }

    /** 播放 [channel]。渲染面未就绪时排队等待挂载。 */
    fun play(channel: Channel) {
        val mp = mediaPlayer
        if (mp == null) {
            onError("VLC 引擎未就绪：${initError.ifBlank { "初始化失败" }}")
            return
        }
        // 40 retries at 100 ms give the layout about four seconds to enter a window before giving
        // up.
        if (!attachViewsIfPossible()) {
            pending = channel
            awaitAttach(channel, retries = 40)
            return
        }
        playNow(channel)
    }

    private fun awaitAttach(channel: Channel, retries: Int) {
        // A newer play(), stop() or release() replaced or cleared pending: this loop ends quietly.
        if (pending !== channel) return
        if (attachViewsIfPossible()) {
            pending?.let { pending = null; playNow(it) }
            return
        }
        // Dropping pending means a window attach after this does not start the abandoned channel.
        if (retries <= 0) {
            pending = null
            onError("VLC 画面组件挂载失败：${initError.ifBlank { "视图未进入窗口" }}")
            return
        }
        mainHandler.postDelayed({ awaitAttach(channel, retries - 1) }, 100)
    }

    /**
     * Returns silently when the engine was never built or has been released.
     */
    private fun playNow(channel: Channel) {
        val lib = libVlc ?: return
        val mp = mediaPlayer ?: return
        val media = Media(lib, Uri.parse(channel.url))
        // 开启硬解，但不强制。
        media.setHWDecoderEnabled(true, false)
        // A blank user agent falls back to DEFAULT_UA; a referrer is sent only when non-blank.
        media.addOption(":http-user-agent=" + channel.userAgent.ifBlank { DEFAULT_UA })
        if (channel.referrer.isNotBlank()) {
            media.addOption(":http-referrer=" + channel.referrer)
        }
        // Per-media caching options also apply when the engine was built from the empty fallback
        // set.
        media.addOption(":network-caching=$CACHE_MS")
        media.addOption(":live-caching=$CACHE_MS")
        try {
            mp.setMedia(media)
            media.release()
            mp.play()
        } catch (t: Throwable) {
            onError("VLC 起播异常：${describe(t)}")
            return
        }
        armWatchdog()
    }

    /** 起播后 15 秒仍没出图就报错，避免死等。 */
    private fun armWatchdog() {
        // Cancelling first keeps only one timeout pending when channels are switched quickly.
        cancelWatchdog()
        val r = Runnable { onError("VLC 起播超时：15 秒没有画面，多为源地址不可用或码流异常") }
        startWatchdog = r
        mainHandler.postDelayed(r, WATCHDOG_MS)
    }

    private fun cancelWatchdog() {
        startWatchdog?.let { mainHandler.removeCallbacks(it) }
        startWatchdog = null
    }

    /**
     * Pausing cancels the watchdog so a paused start is not reported as a timeout; resume does not
     * re-arm it.
     */
    fun pause() { cancelWatchdog(); runCatching { mediaPlayer?.pause() } }
    fun resume() { runCatching { mediaPlayer?.play() } }

    /** 停播但保留内核可再用。 */
    fun stop() { cancelWatchdog(); pending = null; runCatching { mediaPlayer?.stop() } }

    /** 彻底释放：摘渲染面、停内核、释放 LibVLC。 */
    fun release() {
        // Watchdog and pending are cleared first so neither starts or reports anything on the
        // engine being torn down.
        cancelWatchdog()
        pending = null
        // The listener is removed before stopping so teardown events reach no callbacks.
        runCatching { mediaPlayer?.setEventListener(null) }
        runCatching { mediaPlayer?.stop() }
        // Detaches only if attach succeeded; the flag is then reset for any later attach check.
        if (viewsAttached) runCatching { mediaPlayer?.detachViews() }
        viewsAttached = false
        // The player is released before the LibVLC instance it was built from.
        runCatching { mediaPlayer?.release() }
        runCatching { libVlc?.release() }
        mediaPlayer = null
        libVlc = null
    }

    private companion object {
        const val CACHE_MS = 1000
        const val DEFAULT_UA = "IPTVPlayer/0.1 (Android)"
        /** 起播看门狗：15 秒。 */
        const val WATCHDOG_MS = 15_000L
    }
}
