package com.torbeno.iptvplayer.core

/** update.json 的解析结果。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    /** 可选 SHA-256（update.json 的 sha256 字段），非空时下载后校验。 */
    val sha256: String = "",
    /** 同一安装包的备用直链，逐个下载校验。 */
    val apkFallbacks: List<String> = emptyList()
)
