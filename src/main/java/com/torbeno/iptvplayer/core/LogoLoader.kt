/*
 * Fetches logo images over HTTP, downsamples them to roughly the requested size, and keeps decoded
 * bitmaps in a 48-entry memory cache keyed by the trimmed URL. A call checks the cache first, then
 * a per-URL failure timestamp, and only then takes one of three semaphore permits for the network
 * and decode work. Success fills the cache and clears the failure, while any null result records
 * the failure time.
 */
package com.torbeno.iptvplayer.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

/**
 * 台标图片加载：OkHttp 拉取 + BitmapFactory 解码 + 内存 LRU 缓存。
 *
 * - `suspend fun load(url, maxPx)`：在 IO dispatcher 上拉取 → 解码，受 [permits] 限流（最多 [MAX_PARALLEL] 个并发）。
 * - 返回 null 表示不可用（url 空 / 网络失败 / 解码失败 / 文件太大 / 失败后 [FAIL_TTL_MS] 内再次请求）。
 * - 单张超过 [MAX_BYTES] 直接放弃：先按 Content-Length 预判，读取后再校验一次。
 * - inSampleSize 按原始宽高中较大者与 maxPx 计算，最大 8。
 */
object LogoLoader {
    private const val MAX_BYTES = 512 * 1024
    private const val MAX_PARALLEL = 3
    private const val FAIL_TTL_MS = 5 * 60_000L

    private val cache = LruCache<String, Bitmap>(48)
    private val permits = Semaphore(MAX_PARALLEL)
    private val failures = ConcurrentHashMap<String, Long>()

    suspend fun load(url: String, maxPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        val u = url.trim()
        cache.get(u)?.let { return@withContext it }
        val now = System.currentTimeMillis()
        // For example, a URL that failed 2 minutes ago returns null at once, and after 5 minutes
        // it is tried again.
        failures[u]?.let { if (now - it < FAIL_TTL_MS) return@withContext null }
        // 失败记录超过 200 条直接清空，避免无限增长
        if (failures.size > 200) failures.clear()
        permits.withPermit {
            // runCatching turns exceptions from building the request, making the call or decoding
            // into null, which is then recorded as a failure.
            val bmp = runCatching {
                val req = Request.Builder()
                    .url(u)
                    .header("User-Agent", "IPTVPlayer/1.0 (Android)")
                    .build()
                val body = Network.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val rb = resp.body ?: return@use null
                    // 宣称超 MAX_BYTES 不下，但读取后仍再判一次（无 Content-Length 时）
                    if (rb.contentLength() > MAX_BYTES) return@use null
                    val bytes = rb.byteStream().use { readCapped(it, MAX_BYTES) } ?: return@use null
                    if (bytes.isEmpty() || bytes.size > MAX_BYTES) return@use null
                    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                    // A bounds-only decode allocates no pixels. outWidth stays non-positive when
                    // the bytes are not a decodable image.
                    if (opt.outWidth <= 0) return@use null
                    var sample = 1
                    val longest = maxOf(opt.outWidth, opt.outHeight)
                    // For example, a longest side of 1000 with maxPx 100 gives 1000, 500 and 250,
                    // each above 200. The sample therefore grows to 8 and stops at the cap.
                    while (longest / sample > maxPx * 2 && sample < 8) sample *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                }
                body
            }.getOrNull()
            if (bmp != null) {
                cache.put(u, bmp)
                failures.remove(u)
            } else {
                failures[u] = now
            }
            bmp
        }
    }

    /** 读取至多 [limit] 字节；超出时返回 null。 */
    private fun readCapped(input: InputStream, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // The check runs before writing, so a body of exactly limit bytes is kept and one byte
            // more gives null.
            if (out.size() + n > limit) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
