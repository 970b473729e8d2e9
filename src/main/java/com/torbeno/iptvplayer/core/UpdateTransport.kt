/*
 * Fetches the update manifest and the APK for UpdateChecker over the shared Network client. When
 * TLS verification fails, the same request is repeated once over a client that skips it, and the
 * answer says so (verified = false): the manifest's sha256 is then what vouches for the download.
 */
package com.torbeno.iptvplayer.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object UpdateTransport {
    class Fetched(val text: String, val verified: Boolean)

    /** 证书校验失败时的降级客户端：不校验证书，只用于更新（内容另有 sha256 校验）。 */
    private val unverifiedClient: OkHttpClient by lazy {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        Network.client.newBuilder().sslSocketFactory(ctx.socketFactory, tm).hostnameVerifier { _, _ -> true }.build()
    }

    fun text(url: String, maxBytes: Long): Fetched = open(url) { resp, verified ->
        val out = ByteArrayOutputStream()
        resp.body!!.byteStream().use { copyCapped(it, out, maxBytes, -1) {} }
        Fetched(out.toString("UTF-8"), verified)
    }

    fun copyTo(url: String, file: File, maxBytes: Long, onProgress: (Float) -> Unit) {
        open(url) { resp, _ ->
            val body = resp.body!!
            if (body.contentLength() > maxBytes) throw IOException("安装包超过 ${maxBytes / 1024 / 1024} MB")
            file.outputStream().use { out -> body.byteStream().use { copyCapped(it, out, maxBytes, body.contentLength(), onProgress) } }
        }
    }

    /** 异常链上有 SSL / 证书错误即视为证书校验失败。 */
    fun isSslFailure(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.take(8).any { it is SSLException || it is CertificateException }

    private fun <T> open(url: String, block: (Response, Boolean) -> T): T {
        val req = Request.Builder().url(url).header("User-Agent", "IPTVPlayer/0.1 (Android)").build()
        fun run(client: OkHttpClient, verified: Boolean): T = client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            block(resp, verified)
        }
        return try {
            run(Network.client, true)
        } catch (e: IOException) {
            if (!isSslFailure(e) || !url.startsWith("https://")) throw e
            run(unverifiedClient, false)
        }
    }

    /** Copies at most [maxBytes] to [out], reporting progress when the [total] size is known. */
    private fun copyCapped(input: InputStream, out: OutputStream, maxBytes: Long, total: Long, onProgress: (Float) -> Unit) {
        val buf = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            done += n
            if (done > maxBytes) throw IOException("响应超过 ${maxBytes / 1024 / 1024} MB")
            out.write(buf, 0, n)
            if (total > 0) onProgress((done.toFloat() / total).coerceAtMost(0.99f))
        }
    }
}
