/*
 * Builds a TLS socket factory whose trust manager accepts both the device's system CAs and two
 * certificates bundled as raw resources. sslSocketFactory gets a keystore-backed X509TrustManager
 * from mergedTrustManager, installs it in a TLS SSLContext, and returns the factory paired with
 * that same manager. A volatile status string holds the latest outcome: a successful merge sets it
 * with certificate counts, and markFailed replaces it with an error message.
 */
package com.torbeno.iptvplayer.core

import android.content.Context
import com.torbeno.iptvplayer.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A unified trust manager: the phone's own system CAs merged with certificates
 * bundled as raw resources (Certum root, TrustAsia cross-signed root).
 */
object Trust {

    /**
     * Volatile so a status written on one thread is seen by readers on others.
     */
    @Volatile
    var status: String = "未初始化"
        private set

    fun sslSocketFactory(context: Context): Pair<SSLSocketFactory, X509TrustManager> {
        val trustManager = mergedTrustManager(context)
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trustManager), null)
        return ctx.socketFactory to trustManager
    }

    private fun mergedTrustManager(context: Context): X509TrustManager {
        // Start from an empty keystore and seed it with the system CAs.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

        // Counts copied system certificates and also gives each one a unique alias, so three
        // certificates become sys-0, sys-1 and sys-2.
        var systemCount = 0
        // If AndroidCAStore fails to load or read, the failure is swallowed and any certificates
        // copied before it are kept.
        runCatching {
            val system = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
            for (alias in system.aliases()) {
                val cert = system.getCertificate(alias) ?: continue
                keyStore.setCertificateEntry("sys-$systemCount", cert)
                systemCount++
            }
        }

        val factory = CertificateFactory.getInstance("X.509")
        val bundled = listOf("extra-certum-root" to CA_CERTUM, "extra-trustasia-cross" to CA_TRUSTASIA)
        var extraCount = 0
        for ((alias, resId) in bundled) {
            // Each bundled certificate loads on its own, so a missing or unparsable resource is
            // skipped without raising extraCount.
            runCatching {
                context.resources.openRawResource(resId).use { input ->
                    keyStore.setCertificateEntry(alias, factory.generateCertificate(input))
                }
                extraCount++
            }
        }

        val tmf = TrustManagerFactory.getInstance("X509")
        tmf.init(keyStore)
        // first() throws if the factory yields no X509TrustManager, and status then keeps its
        // previous value.
        val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        status = "已启用（系统 CA $systemCount 张 + 内置 $extraCount 张）"
        return tm
    }

    fun markFailed(error: Throwable) {
        // Uses the exception's class name when it has no message.
        status = "失败：${error.message ?: error.javaClass.simpleName}"
    }

    private val CA_CERTUM = R.raw.certum_trusted_network_ca
    private val CA_TRUSTASIA = R.raw.trustasia_tls_rsa_root_ca
}
