/*
 * Renders an online-update panel that checks an update URL for a newer build, downloads its APK
 * with a progress bar and hands the file to the system installer. Two coroutine flows, check() and
 * downloadAndInstall(), run in the composition's scope and share the checking flag, so only one
 * runs at a time and both buttons are disabled while it is set. check() sets info only when the
 * remote versionCode is higher than the installed one, and a non-null info is what shows the
 * install card whose button feeds that same info to downloadAndInstall(). The status string is
 * both the message shown and, through its prefix, the signal for red colouring. The large flag
 * changes only text sizes and whether the URL can be edited.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeno.iptvplayer.core.ApkInstaller
import com.torbeno.iptvplayer.core.Trust
import com.torbeno.iptvplayer.core.UpdateChecker
import com.torbeno.iptvplayer.core.UpdateInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 在线更新 UI。两种形态：
 * - [large] = true：大电视的设置页，更大字号，显示“更新地址”只读（不弹键盘）。
 * - large = false：浮层（手机），更新地址走一个紧凑输入框。
 */
@Composable
fun UpdateSection(
    large: Boolean,
    url: String,
    onUrlChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Scope is bound to this composition, so leaving the screen cancels any check or download
    // still running.
    val scope = rememberCoroutineScope()

    // checking=检查或下载进行中：期间"检查更新"和"下载并安装"都禁用。
    var checking by remember { mutableStateOf(false) }
    // An empty status hides the status line entirely; "以后再说" relies on this to clear it.
    var status by remember { mutableStateOf("") }
    // Non-null only while a strictly newer version is on offer; it drives the install card.
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    // Values from 0 up to but not including 1 show the bar; -1 before a download or after a
    // failed one and 1 after success hide it.
    var progress by remember { mutableStateOf(-1f) } // -1 不显示进度

    // 正在编辑的更新地址；外部 url 变化时重置。检查时用它。
    var editUrl by remember(url) { mutableStateOf(url) }

    // 签名证书兜底状态，每次检查后刷新。
    var certStatus by remember { mutableStateOf(Trust.status) }

    // 上次检查实际命中的清单来源。
    var lastSource by remember { mutableStateOf("") }

    // 版本比较用 versionCode，不用 versionName。
    val packageInfo = remember {
        // A failed package lookup gives null, so versionCode falls back to 0 and the name to "?".
        // With 0, any remote versionCode above zero counts as newer.
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
    }
    val versionCode = packageInfo?.versionCode ?: 0
    val currentName = packageInfo?.versionName ?: "?"

    // Three text tiers, each 2sp larger on the large layout, e.g. body 13sp versus 11sp.
    val titleSize = if (large) 15.sp else 13.sp
    val bodySize = if (large) 13.sp else 11.sp
    val mutedSize = if (large) 11.sp else 9.sp

    // Returns early if a flow is already running, because a click can land before recomposition
    // disables the button.
    fun check() {
        if (checking) return
        scope.launch {
            checking = true
            info = null
            progress = -1f
            status = "正在检查…"
            // Checks editUrl, not url, so text typed into the phone field is used even before the
            // caller stores it.
            runCatching { UpdateChecker.check(editUrl) }
                .onSuccess {
                    // Example: installed versionCode 12, remote 13 sets info and builds the "new
                    // version" message; remote 12 or lower leaves info null and reports up to
                    // date.
                    status = if (it.info.versionCode > versionCode) {
                        info = it.info
                        buildString {
                            append("发现新版本 v${it.info.versionName}（当前 v$currentName）")
                            // skipped and verified come from the checker result and only add
                            // suffixes to the message.
                            if (it.skipped > 0) {
                                append(" · 跳过 ${it.skipped} 个不可用地址")
                            }
                            if (!it.verified) {
                                append(" · 证书已降级，下载后会校验哈希")
                            }
                        }
                    } else {
                        "已是最新：v$currentName"
                    }
                    // Updated on every successful check, newer or not; a failed check keeps the
                    // previous source.
                    lastSource = it.source
                }
                .onFailure { status = "检查失败：${it.message ?: it.javaClass.simpleName}" }
            // Runs after both success and failure, so the certificate line always reflects the
            // latest attempt.
            certStatus = Trust.status // 刷新签名证书兜底状态
            // Cleared last, so the buttons come back only once status holds its final text.
            checking = false
        }
    }

    fun downloadAndInstall(update: UpdateInfo) {
        if (checking) return
        scope.launch {
            checking = true
            progress = 0f
            status = "正在下载 ${update.versionName}…"
            // The file name is keyed by versionCode, e.g. 13 gives iptv-13.apk, so a repeated
            // download of the same version writes to the same path.
            val dest = File(ApkInstaller.dir(context), "iptv-${update.versionCode}.apk")
            runCatching {
                // The expected sha256 and fallback URLs go to the downloader. Each progress value
                // is posted as its own coroutine on the main dispatcher, so the state write
                // happens on the main thread.
                UpdateChecker.download(update.apkUrl, dest, update.sha256, update.apkFallbacks) { p ->
                    scope.launch(Dispatchers.Main) { progress = p }
                }
            }
                .onSuccess { apk ->
                    progress = 1f
                    // 离线签名校验：本机签名 vs APK 签名。
                    val sig = ApkInstaller.checkSignature(context, apk)
                    // 只拒绝"确定不一致"（签名换过=真攻击/错包）。UNKNOWN（本机读不出自己签名）
                    // 不拒绝——下载时已核对 sha256，签名交给系统包安装器兜底校验。
                    if (sig == ApkInstaller.SigCheck.MISMATCH) {
                        // On a definite mismatch nothing is installed. The message has no failure
                        // prefix, so it is shown in accent, not red.
                        status = "安装包签名与本机不一致，已拒绝安装（可能被篡改，或下错了包）"
                    } else {
                        // 未授权"安装未知应用"则先引导授权，授权回来再点一次即可。
                        if (!ApkInstaller.canInstall(context)) {
                            // Set before opening settings and replaced only when the settings
                            // screen could not be opened. info stays set, so the user can tap
                            // again after granting.
                            status = "还需要允许「安装未知应用」：已打开系统设置，允许后回来再点一次下载"
                            if (!ApkInstaller.openUnknownSourcesSettings(context)) {
                                status = "请到系统设置里允许本应用安装未知应用，再重试"
                            }
                        } else if (!ApkInstaller.install(context, apk)) {
                            // The APK path is shown so the already downloaded file can still be
                            // installed by hand.
                            status = "系统安装器没能打开。安装包已存到：${apk.absolutePath}"
                        } else if (sig == ApkInstaller.SigCheck.UNKNOWN) {
                            // UNKNOWN is reported only after the installer has actually been
                            // launched.
                            status = "本机读不出包签名，已交给系统安装器判断（下载哈希已核对过）"
                        } else {
                            status = "已调起安装器，按提示覆盖安装即可（数据会保留）"
                        }
                    }
                }
                .onFailure { progress = -1f; status = "下载失败：${it.message ?: it.javaClass.simpleName}" }
            // info is not cleared here, so the install card stays available for a retry.
            checking = false
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // 标题行：在线更新 + 当前版本号。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("在线更新", color = Color.White, fontSize = titleSize, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(10.dp))
            Text("当前 v$currentName", color = textDim, fontSize = bodySize)
        }

        Spacer(Modifier.height(8.dp))

        // 检查按钮 + 下载进度条。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = { check() },
                enabled = !checking,
            ) { Text(if (checking) "请稍候" else "检查更新", fontSize = bodySize) }

            // 进度条 + 百分比（仅下载中显示）。
            if (progress in 0f..1f && progress < 1f) {
                // The bar shows only while downloading, e.g. progress 0.42 fills 42% of the track
                // and prints "42%".
                Spacer(Modifier.width(14.dp))
                Box(
                    Modifier
                        .width(if (large) 220.dp else 120.dp)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF1E293B)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .height(8.dp)
                            .background(accent, RoundedCornerShape(4.dp)),
                    )
                }
                Spacer(Modifier.width(10.dp))
                // toInt truncates, so 0.999 reads as 99%.
                Text("${(progress * 100).toInt()}%", color = textDim, fontSize = bodySize)
            }
        }

        if (status.isNotBlank()) {
            // 只有"检查失败/下载失败"才红，其它用 accent。
            val statusFail = status.startsWith("检查失败") || status.startsWith("下载失败")
            // Only the two onFailure message prefixes turn red; every other message, the signature
            // rejection included, uses accent.
            val statusColor = when {
                statusFail -> Color(0xFFF87171)
                else -> accent
            }
            Text(status, color = statusColor, fontSize = bodySize, modifier = Modifier.padding(top = 6.dp))
        }

        // 显示从哪个渠道拿的清单。
        if (lastSource.isNotBlank()) {
            Text(
                "清单来源：$lastSource",
                color = Color(0xFF64748B),
                fontSize = mutedSize,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // 有新版本才呈现：文案 + "下载并安装"按钮就地加在下面。
        info?.let { update ->
            Column(
                Modifier
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF16223A))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "新版本 v${update.versionName}",
                    color = Color.White,
                    fontSize = titleSize,
                    fontWeight = FontWeight.SemiBold,
                )
                // Release notes are omitted when blank, leaving just the title and buttons.
                if (update.notes.isNotBlank()) {
                    Text(update.notes, color = textDim, fontSize = bodySize)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The lambda captures the info shown in this card, so the download always
                    // matches the version on screen.
                    Button(
                        onClick = { downloadAndInstall(update) },
                        enabled = !checking,
                    ) { Text("下载并安装", fontSize = bodySize) }
                    Spacer(Modifier.width(10.dp))
                    // "以后再说"：收起更新面板（info=null），状态文案也清空。
                    TextButton(
                        onClick = {
                            info = null
                            status = ""
                        },
                    ) { Text("以后再说", fontSize = bodySize) }
                }
            }
        }

        // The large layout shows editUrl read-only. Since it cannot be edited there, it always
        // equals the url passed in.
        if (large) {
            // 大电视的设置页：只读显示当前更新地址，不弹键盘。
            Text(
                "更新地址：" + editUrl.ifBlank { "未配置（请用手机端填写）" },
                color = Color(0xFF64748B),
                fontSize = mutedSize,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else {
            // 更新地址输入框：修改时同时回传给 onUrlChange。
            OutlinedTextField(
                value = editUrl,
                onValueChange = {
                    editUrl = it
                    onUrlChange(it)
                },
                label = { Text("更新地址") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }

        // 签名证书兜底状态（小字），失败时标红。
        Text(
            "证书兜底：$certStatus",
            color = if (certStatus.startsWith("失败")) Color(0xFFF87171) else Color(0xFF64748B),
            fontSize = mutedSize,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
