/*
 * Downloads playlists and programme guides over one shared OkHttp client, which takes its TLS
 * setup from Trust when init has supplied a context. text buffers a whole response as a UTF-8
 * string under a byte cap. stream hands a capped InputStream to a callback while the response
 * stays open. Both accept only URLs that M3uParser.normalizeSourceUrl accepts.
 */
package com.torbeno.iptvplayer.core

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Bounded text fetcher — subscription playlists are small, so a size cap
 * guards memory on devices with little RAM.
 *
 * The whole app shares ONE [OkHttpClient] (per-host TCP/TLS reuse) whose SSL
 * setup comes from [Trust] when available. EPG uses a derived client with its
 * own timeouts.
 */
object Network {
    /**
     * Default cap for text: 6 MiB.
     */
    private const val MAX_BYTES = 6L * 1024 * 1024

    /** Hard size ceilings for a whole programme guide — far larger than a
     *  playlist. Low-RAM devices get the smaller cap. */
    const val EPG_MAX_BYTES = 32L * 1024 * 1024       // 32 MiB
    const val EPG_MAX_BYTES_LOW_RAM = 20L * 1024 * 1024

    /**
     * Read once, when client is first built, so init must run before the first use of client or
     * the Trust setup never applies.
     */
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * If Trust fails to produce a factory, or OkHttp rejects it, the failure is reported through
     * Trust.markFailed and the platform default TLS is kept.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .also { b ->
                appContext?.let { ctx ->
                    runCatching { Trust.sslSocketFactory(ctx) }
                        .onFailure { Trust.markFailed(it) }
                        .getOrNull()
                        ?.let { (f, tm) -> runCatching { b.sslSocketFactory(f, tm) }.onFailure(Trust::markFailed) }
                }
            }.build()
    }

    /** EPG-dedicated client: shares the main client's connection pool but uses
     *  shorter connect/read timeouts and a whole-call deadline. */
    private val epgClient: OkHttpClient by lazy {
        // newBuilder copies every other setting from client, including its SSL factory.
        client.newBuilder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Accept only http/https URLs; throws [IllegalArgumentException] for
     *  anything else. */
    private fun normalize(url: String): String {
        // Same gate the import path uses (M3uParser.normalizeSourceUrl) — one
        // source of truth for "is this a usable http(s) source".
        return M3uParser.normalizeSourceUrl(url)
            ?: throw IllegalArgumentException("仅支持 http / https 订阅地址")
    }

    @Throws(IOException::class)
    fun text(url: String, maxBytes: Long = MAX_BYTES): String {
        // An unusable URL throws IllegalArgumentException before any request is made.
        val req = Request.Builder().url(normalize(url))
            .header("User-Agent", "IPTVPlayer/0.1 (Android)")
            .header("Accept", "*/*")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("空响应")
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8 * 1024)
            // buffered() reuses an already-buffered stream rather than
            // re-wrapping it.
            body.byteStream().buffered().use { input ->
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // The cap is checked before the write, so at most maxBytes are ever buffered;
                    // the message shows whole MiB, so a 6 MiB cap prints 6.
                    if (total > maxBytes) error("响应超过 ${maxBytes / 1024 / 1024} MB")
                    out.write(buf, 0, n)
                }
            }
            // Always decodes as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8")
        }
    }

    /**
     * Stream a URL into [block] instead of materialising the body as a String,
     * so a large programme guide can be decoded incrementally.
     *
     * A declared Content-Length above [maxBytes] fails fast; the body is also
     * wrapped in a [LimitStream] that hard-caps the bytes actually read.
     *
     * Uses [epgClient]. The InputStream is tied to the open response, so
     * [block] runs *inside* it.
     */
    @Throws(IOException::class)
    fun <T> stream(url: String, maxBytes: Long, block: (InputStream) -> T): T {
        val req = Request.Builder().url(normalize(url))
            .header("User-Agent", "IPTVPlayer/0.1 (Android)")
            .header("Accept", "*/*")
            .build()
        epgClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("空响应")
            // contentLength is -1 when unknown, which passes this check and leaves the cap to
            // LimitStream.
            val contentLength = body.contentLength()
            if (contentLength > maxBytes)
                error("节目单 ${contentLength / 1024 / 1024} MB，超过 ${maxBytes / 1024 / 1024} MB 上限")
            // The return inside use closes both the stream and the response after block finishes,
            // so block must not keep the stream.
            body.byteStream().use { input -> return block(LimitStream(input, maxBytes)) }
        }
    }

    /** Caps bytes read from [inner] at [maxBytes], throwing once exceeded. */
    private class LimitStream(private val inner: InputStream, private val maxBytes: Long) : InputStream() {
        private var total = 0L
        override fun read(): Int {
            val b = inner.read()
            // Counting happens after the read, so the read that crosses the cap throws even though
            // its bytes were already taken from inner.
            if (b >= 0) { total++; check() }
            return b
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val n = inner.read(b, off, len)
            if (n > 0) { total += n; check() }
            return n
        }
        private fun check() {
            if (total > maxBytes) throw IOException("响应超过 ${maxBytes / 1024 / 1024} MB")
        }
        /**
         * Closing the wrapper closes the wrapped response stream.
         */
        override fun close() = inner.close()
    }
}
