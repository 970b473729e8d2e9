/*
 * Records uncaught exceptions with device details to a size-capped crash.log in the app's files
 * directory, returns the latest entry for display, and collects cold-start timings. install wraps
 * the previous default handler so logging runs first and the original crash behaviour still
 * follows. BootTiming holds volatile one-shot values: markStart must come before markFirstFrame,
 * and summary can be read at any time.
 */
package com.torbeno.iptvplayer.core

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本机诊断：把未捕获异常的堆栈与机型信息记到 crash.log，
 * 并通过 BootTiming 记录启动各阶段耗时。
 */
object Diag {
    private const val FILE = "crash.log"
    private const val MAX_BYTES = 256 * 1024

    // ---------- 崩溃记录 ----------

    /** 安装全局未捕获异常处理器：记录堆栈后交回原处理器（保留原闪退行为）。 */
    fun install(context: Context) {
        val app = context.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The handler captures the application context rather than the one passed in. runCatching
        // keeps a logging failure from stopping the call to prev.
        Thread.setDefaultUncaughtExceptionHandler { thread, err ->
            runCatching { append(app, thread, err) }
            prev?.uncaughtException(thread, err)
        }
    }

    private fun append(ctx: Context, thread: Thread, err: Throwable) {
        val f = File(ctx.filesDir, FILE)
        // Once the file is over 256 KB it is deleted rather than trimmed, so the next block starts
        // a fresh log.
        if (f.exists() && f.length() > MAX_BYTES) f.delete() // 防无限膨胀
        val block = buildString {
            appendLine("=== ${stamp()} ===")
            appendLine(deviceInfo(ctx))
            appendLine("thread: ${thread.name}")
            appendLine(err.stackTraceToString())
        }
        f.appendText(block)
    }

    // ---------- 设备/运行信息 ----------

    fun deviceInfo(context: Context): String {
        val rt = Runtime.getRuntime()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the service is missing or the call fails, MemoryInfo keeps totalMem at 0 and the RAM
        // part is skipped below.
        val mi = ActivityManager.MemoryInfo().apply { runCatching { am?.getMemoryInfo(this) } }
        return buildString {
            append("model=${Build.MANUFACTURER} ${Build.MODEL}")
            append(" | android=${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})")
            append(" | heapMax=${rt.maxMemory() / 1048576}MB")
            append(" | heapUsed=${(rt.totalMemory() - rt.freeMemory()) / 1048576}MB")
            if (mi.totalMem > 0) append(" | ram=${mi.totalMem / 1048576}MB free=${mi.availMem / 1048576}MB")
            append(" | lowRam=${isLowRam()}")
            append(" | app=${appVersion(context)}")
        }
    }

    /** 堆上限 < 192MB 视为低内存设备。 */
    fun isLowRam(): Boolean = Runtime.getRuntime().maxMemory() < 192L * 1024 * 1024

    fun lastCrash(context: Context): String? {
        val f = File(context.filesDir, FILE)
        if (!f.isFile || f.length() == 0L) return null
        // 只回最近一段（日志本身可能很长）：最后一个 "=== 时间 ===" 头起的内容
        return runCatching {
            var text = f.readText()
            val last = text.lastIndexOf("===")
            // Each header holds an opening and a closing "===". The last match is the closing
            // marker of the newest header, so searching before it finds that header's start. When
            // last is 10 or less, cut stays -1 and the whole text is kept.
            val cut = if (last > 10) text.lastIndexOf("===", last - 1) else -1
            if (cut >= 0) text = text.substring(cut)
            // At most the last 4000 characters are returned, so a long trace loses its beginning.
            text.takeLast(4000)
        }.getOrNull()
    }

    fun clear(context: Context) { runCatching { File(context.filesDir, FILE).delete() } }

    private fun stamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun appVersion(ctx: Context): String = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${pi.versionName}(${pi.versionCode})"
    }.getOrNull() ?: "?"

    // ---------- 启动计时 ----------

    /** 记录冷启动各阶段耗时。 */
    object BootTiming {
        /**
         * A value of 0 means not started and -1 means not recorded. Each mark writes only while
         * its field still holds that sentinel.
         */
        @Volatile private var startMs = 0L
        @Volatile private var cacheMs = -1L
        @Volatile private var refreshMs = -1L
        @Volatile private var firstFrameMs = -1L
        @Volatile private var firstFrameEngine = ""

        fun markStart() { if (startMs == 0L) startMs = SystemClock.elapsedRealtime() }
        fun markCache(ms: Long) { if (cacheMs < 0) cacheMs = ms }
        fun markRefresh(ms: Long) { if (refreshMs < 0) refreshMs = ms }
        /** 记录首帧耗时与所用引擎（只记第一次，且需已 markStart）。 */
        fun markFirstFrame(engine: String) {
            if (firstFrameMs < 0 && startMs != 0L) {
                firstFrameMs = SystemClock.elapsedRealtime() - startMs
                firstFrameEngine = engine
            }
        }

        fun summary(): String {
            // 首帧未到时用"启动至今"的耗时占位
            val firstFrame = when {
                firstFrameMs >= 0 -> firstFrameMs
                // For example, a start 1500 ms ago with no frame yet shows "启动→首帧 1500ms".
                startMs > 0 -> SystemClock.elapsedRealtime() - startMs
                else -> -1L
            }
            return buildString {
                append("启动→首帧 ${fmt(firstFrame)}")
                append(" · 读缓存 ${fmt(cacheMs)}")
                append(" · 拉源 ${fmt(refreshMs)}")
                if (firstFrameEngine.isNotBlank()) append(" · 引擎 $firstFrameEngine")
            }
        }

        private fun fmt(ms: Long) = if (ms < 0) "—" else "${ms}ms"
    }
}
