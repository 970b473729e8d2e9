/*
 * Finds and fetches app updates. check walks the sources from candidates, fetches each update.json
 * through UpdateTransport and returns the first one that parse turns into a valid UpdateInfo.
 * download then tries apkUrl and its fallbacks in turn, writing into a .part file that replaces
 * dest only after the transfer and the optional SHA-256 check pass. When every source fails, each
 * attempt's host and shortened reason from hostOf and brief are joined into one IOException.
 */
package com.torbeno.iptvplayer.core

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * OTA：三路镜像拉 update.json，拿到 APK 候选下载。
 */
object UpdateChecker {
    /** 默认主源；镜像按序回退。 */
    const val DEFAULT_URL =
        "https://updates.example/app/release/update.json"

    /** APK 下载体积上限：200 MB。 */
    private const val MAX_APK = 200L * 1024 * 1024

    val MIRRORS = listOf(
        "https://updates.example/app/release/update.json",
        "https://mirror-a.example/app/release/update.json",
        "https://mirror-b.example/app/release/update.json"
    )

    /** 空地址或默认地址时返回全部镜像，否则只用自定义 url。 */
    fun candidates(url: String): List<String> {
        val u = url.trim()
        if (u.isEmpty()) return MIRRORS
        // 默认地址不可达时自动回退到其余镜像。
        return if (u == DEFAULT_URL) MIRRORS else listOf(u)
    }

    /** 逐镜像拉 update.json；首个成功即返回。 */
    suspend fun check(url: String): UpdateCheck = withContext(Dispatchers.IO) {
        val cands = candidates(url)
        val errors = mutableListOf<String>()
        for (u in cands) {
            // A mirror whose reply does not parse as update.json fails like an unreachable one.
            val r = runCatching {
                // Replies are capped at 256 KiB. The last argument is the number of mirrors that
                // failed before this one, for example 1 when only the primary failed.
                UpdateTransport.text(u, 256L * 1024L).let { t -> UpdateCheck(parse(t.text, u), u, t.verified, errors.size) }
            }
            val c = r.getOrNull()
            if (c != null) {
                return@withContext c
            }
            errors += "${hostOf(u)} → ${brief(r.exceptionOrNull())}"
        }
        // Reached only when every candidate failed.
        throw IOException("所有更新地址都失败：${errors.joinToString("；")}")
    }

    /** 解析 update.json；apk 可为相对路径（相对 json 所在目录）。 */
    fun parse(raw: String, baseUrl: String): UpdateInfo {
        // Whitespace and a leading byte order mark are stripped so that a file saved with a BOM
        // still parses.
        val o = JSONObject(raw.trim().removePrefix("\uFEFF"))
        // versionCode may be a number or a numeric string. Anything else becomes 0 and is rejected
        // below.
        val vc = o.opt("versionCode")?.toString()?.trim()?.toIntOrNull() ?: 0
        val vn = o.optString("versionName").ifBlank { "未知版本" }
        val apkRaw = o.optString("apk").ifBlank { o.optString("url") }.trim()
        var apkUrl = apkRaw
        if (apkUrl.startsWith("./")) apkUrl = apkUrl.removePrefix("./")
        if (apkUrl.isNotEmpty() && !apkUrl.startsWith("http://") && !apkUrl.startsWith("https://")) {
            apkUrl = baseUrl.substringBeforeLast('/') + "/" + apkUrl
        }
        if (vc <= 0 || apkUrl.isBlank()) {
            throw IllegalStateException("update.json 缺少 versionCode 或 apk 字段")
        }
        val fb = mutableListOf<String>()
        // Either key is accepted, holding a single string or an array. Entries not starting with
        // http are dropped.
        val fallbackRaw = o.opt("apkFallback") ?: o.opt("apkFallbacks")
        when (fallbackRaw) {
            is JSONArray -> for (i in 0 until fallbackRaw.length()) fallbackRaw.optString(i)?.trim()?.let { if (it.startsWith("http")) fb += it }
            is String -> fallbackRaw.trim().let { if (it.startsWith("http")) fb += it }
            else -> {}
        }
        return UpdateInfo(
            versionCode = vc,
            versionName = vn,
            apkUrl = apkUrl,
            notes = o.optString("notes"),
            sha256 = o.optString("sha256").trim(),
            apkFallbacks = fb
        )
    }

    /**
     * 下载 APK 到 [dest]（先 .part 后 rename）。
     * 逐源尝试（apkUrl + [fallbacks]），换源从头写。
     * [sha256] 非空时校验，不符删除并换源。
     */
    suspend fun download(
        apkUrl: String,
        dest: File,
        sha256: String = "",
        fallbacks: List<String> = emptyList(),
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        dest.parentFile?.mkdirs()
        val part = File(dest.absolutePath + ".part")
        // apkUrl stays first, and duplicates and non-http entries are removed.
        val candidates = (listOf(apkUrl) + fallbacks)
            .mapNotNull { it.trim().takeIf { s -> s.startsWith("http") } }
            .distinct()
        val errors = mutableListOf<String>()
        for (url in candidates) {
            // 每个源都从头写。
            part.delete()
            // MAX_APK caps each transfer at 200 MB.
            val ok = runCatching { UpdateTransport.copyTo(url, part, MAX_APK, onProgress) }
            if (ok.isFailure) {
                errors += "${hostOf(url)} → ${brief(ok.exceptionOrNull())}"
                continue
            }
            if (sha256.isNotBlank()) {
                val got = sha256Of(part)
                // The comparison ignores case and any spaces around the expected value.
                if (!got.equals(sha256.trim(), ignoreCase = true)) {
                    part.delete()
                    errors += "${hostOf(url)} → 校验不符（应为 ${sha256.take(10)}…，实为 ${got.take(10)}…）"
                    continue
                }
            }
            // A failed rename throws at once instead of moving on to the next source.
            if (dest.exists()) dest.delete()
            if (!part.renameTo(dest)) throw IOException("保存安装包失败")
            return@withContext dest
        }
        throw IOException("下载失败：${errors.joinToString("；")}")
    }

    /** 流式 SHA-256（十六进制小写）。 */
    private fun sha256Of(f: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().buffered().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val r = ins.read(buf)
                if (r < 0) break
                md.update(buf, 0, r)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Falls back to the whole url when it cannot be parsed or has no host.
     */
    private fun hostOf(u: String): String =
        runCatching { java.net.URI(u).host }.getOrNull() ?: u

    private fun brief(t: Throwable?): String {
        if (t == null) return "未知错误"
        if (UpdateTransport.isSslFailure(t)) return "证书校验失败"
        // Uses the class name when the message is blank, cut to 60 characters to keep the joined
        // error short.
        return (t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName).take(60)
    }
}
