/*
 * Maps a playback URL to its warm-up URL by string slicing alone.
 */
package com.torbeno.iptvplayer.player

import com.torbeno.iptvplayer.core.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * 由播放地址推出对应的预热地址：去掉查询串后，取最后一个 `/live/` 或 `/ysp/` 之后的部分
 * （去掉 `.m3u8` 后缀）作 id，拼成 `{前缀}/warm/{id}`；认不出或 id 为空时返回 null。
 */
fun warmUrl(url: String): String? {
    val seg = url.substringBefore('?')
    for (marker in listOf("/live/", "/ysp/")) {
        val idx = seg.lastIndexOf(marker)
        if (idx >= 0) {
            val after = seg.substring(idx + marker.length)
            val base = after.removeSuffix(".m3u8")
            if (base.isBlank()) return null
            return "${seg.substring(0, idx)}/warm/$base"
        }
    }
    return null
}

/**
 * 播放中的频道定时预热：schedule(url) 立即并每分钟请求一次 warmUrl(url)，换台或 schedule(null) 取消。
 */
object Warmer {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null

    @Synchronized
    fun schedule(url: String?) {
        job?.cancel()
        val warm = url?.let(::warmUrl)
        job = warm?.let {
            scope.launch {
                while (isActive) {
                    runCatching { Network.client.newCall(Request.Builder().url(it).build()).execute().close() }
                    delay(60_000L)
                }
            }
        }
    }
}
