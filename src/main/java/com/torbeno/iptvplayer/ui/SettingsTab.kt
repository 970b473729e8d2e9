/*
 * The lobby's Settings tab: add a source by hand or from a phone (pairing), the drafts to save, the
 * saved sources with switch / lock / edit / remove, playback settings, online update and
 * diagnostics.
 */
package com.torbeno.iptvplayer.ui

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeno.iptvplayer.core.DecodeMode
import com.torbeno.iptvplayer.core.Diag
import com.torbeno.iptvplayer.core.PairInfo
import com.torbeno.iptvplayer.core.PairingServer
import com.torbeno.iptvplayer.core.PlayEngine
import com.torbeno.iptvplayer.core.QrEncoder
import com.torbeno.iptvplayer.core.Source
import com.torbeno.iptvplayer.core.Trust

@Composable
private fun Title(text: String) = Text(text, color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))

/**
 * Single-line field bound both ways to the given state, so clearing or setting value elsewhere
 * updates the field.
 */
@Composable
private fun Field(label: String, value: MutableState<String>) =
    OutlinedTextField(value.value, { value.value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())

/**
 * Option picker: each option is a text button, and the one equal (==) to selected gets a dot
 * prefix. A tap only reports the option through onPick; the caller must update selected itself.
 */
@Composable
private fun <T> Choice(label: String, options: List<T>, selected: T, text: (T) -> String, onPick: (T) -> Unit) = Row {
    Text(label, color = textDim, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp))
    options.forEach { o -> TextButton(onClick = { onPick(o) }) { Text((if (o == selected) "● " else "") + text(o)) } }
}

/**
 * The name, url and epg fields serve both adding and editing. editing == null means add mode;
 * onEdit loads a source into the fields and switches the form and its buttons to edit mode.
 */
@Composable
internal fun SettingsTab(m: AppModel, isTv: Boolean) {
    val context = LocalContext.current
    // Collected as state so the source cards and the lock mark recompose whenever the repository
    // publishes a new list or locked id.
    val sources by m.repo.sources.collectAsState()
    val lockedId by m.repo.lockedId.collectAsState()
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val epg = remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Source?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Held as Any? and cast back to PairInfo where the QR section is drawn; any other value shows
    // the start button.
    val pairInfo = remember { mutableStateOf<Any?>(null) }
    // Created once for this composition and named after the device. Each phone submission arrives
    // as url, name, epg and is passed on reordered as name, url, epg, with true returned to the
    // server.
    val pairing = remember {
        PairingServer("${Build.MANUFACTURER} ${Build.MODEL}") { u, n, e -> onSourcePaired(m.drafts, n, u, e, message, toast); true }
    }
    // Keyed on the single pairing instance, so the disposal that PairingStopAndClearEffect returns
    // runs when the tab leaves composition.
    DisposableEffect(pairing) { PairingStopAndClearEffect(pairing, pairInfo) }
    // Shows each queued toast once and then resets the state to null. Because of that reset, the
    // same text queued again still changes the key and shows again.
    LaunchedEffect(toast.value) { toast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); toast.value = null } }
    // Local copies of the stored preferences drive the pickers' recomposition; each pick writes to
    // both the copy and m.prefs.
    var decode by remember { mutableStateOf(m.prefs.decodeMode) }
    var engine by remember { mutableStateOf(m.prefs.playEngine) }
    var upNext by remember { mutableStateOf(m.prefs.keyUpNext) }
    var crash by remember { mutableStateOf(Diag.lastCrash(context)) }

    // repo.add returns null for a rejected address; the draft then stays listed and an error
    // message is shown. On success the draft is removed, and it becomes the active source when
    // none is active.
    val onSaveDraft: (DraftSource) -> Unit = { d ->
        val s = m.repo.add(d.name, d.url, d.epg)
        if (s == null) message.value = "「${d.name}」没有保存：地址必须是 http / https 开头的完整网址"
        else {
            m.drafts.remove(d)
            message.value = "已保存「${s.name}」"
            if (m.active == null) m.switchTo(s)
        }
    }
    val onSwitch: (Source) -> Unit = { m.switchTo(it); m.tab = LobbyTab.Channels }
    // Only one id can be locked: tapping the locked source clears the lock, and tapping another
    // moves the lock there.
    val onLock: (Source) -> Unit = { m.repo.setLocked(if (lockedId == it.id) null else it.id) }
    val onEdit: (Source) -> Unit = { editing = it; name.value = it.name; url.value = it.url; epg.value = it.epgUrl }

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            message.value?.let { Text(it, color = accent, fontSize = 13.sp) }
            val e = editing
            Title(if (e == null) "添加订阅源" else "编辑「${e.name}」")
            Field("名称", name)
            Field("M3U 订阅地址", url)
            Field("节目单地址（可选）", epg)
            Row {
                if (e == null) {
                    // Adding only trims the fields and queues a draft, with no address check. The
                    // check happens when the draft is saved through onSaveDraft.
                    Button(onClick = {
                        m.drafts.add(DraftSource(name.value.trim(), url.value.trim(), epg.value.trim()))
                        name.value = ""; url.value = ""; epg.value = ""
                    }) { Text("加入待保存") }
                } else {
                    Button(onClick = {
                        val u = m.repo.update(e.id, name.value, url.value, epg.value)
                        if (u == null) message.value = "没有保存：地址必须是 http / https 开头的完整网址"
                        else {
                            editing = null; message.value = "已更新「${u.name}」"
                            // An edited source that is currently active is reopened with resume =
                            // false so its new address is used at once.
                            if (m.active?.id == u.id) m.open(u, resume = false)
                        }
                    }) { Text("保存修改") }
                    // Deleting also drops the source's cached results. If it was active, the
                    // repository's active source takes over; when there is none, nothing is
                    // active.
                    TextButton(onClick = {
                        m.repo.remove(e.id)
                        m.results.remove(e.id)
                        editing = null; message.value = "已删除「${e.name}」"
                        if (m.active?.id == e.id) m.repo.activeSource()?.let { m.switchTo(it) } ?: run { m.active = null }
                    }) { Text("删除") }
                    TextButton(onClick = { editing = null }) { Text("取消") }
                }
            }
            val info = pairInfo.value as? PairInfo
            if (info == null) {
                // start() returning null leaves pairInfo null and only sets an error message.
                TextButton(onClick = { pairInfo.value = pairing.start() ?: run { message.value = "配对服务启动失败"; null } }) { Text("用手机扫码添加") }
            } else {
                // The disposal from PairingStopEffect runs when info changes or when this first
                // list item leaves composition. In a LazyColumn that also happens when the item is
                // scrolled out of view.
                DisposableEffect(info) { PairingStopEffect(pairing) }
                Row {
                    // The QR bitmap is built once per PairInfo at 256 px and drawn scaled to 160
                    // dp.
                    Image(remember(info) { QrEncoder.bitmap(info.url, 256).asImageBitmap() }, "QR", Modifier.size(160.dp))
                    Column(Modifier.padding(start = 12.dp)) {
                        Text("配对码 ${info.code}", color = Color.White, fontSize = 20.sp)
                        Text("手机扫码，或打开 ${info.url}", color = textDim, fontSize = 12.sp)
                        Text("端口 ${info.port}", color = textDim, fontSize = 12.sp)
                        TextButton(onClick = { pairing.stop(); pairInfo.value = null }) { Text("关闭配对") }
                    }
                }
            }
            if (m.drafts.isNotEmpty()) Title("待保存")
        }
        // Drafts are listed by index. SettingsDraftItem returns a content lambda that is invoked
        // with this item scope and the index.
        items(m.drafts.size) { SettingsDraftItem(m.drafts, isTv, onSaveDraft) { d -> m.drafts.remove(d) }(this, it) }
        item { Title("已保存的源") }
        // Saved sources are keyed by id through SettingsItemKey, so item state follows the source
        // rather than its position. The content type comes from SettingsNullContent, which always
        // yields null.
        items(
            sources.size,
            key = SettingsItemKey({ it.id }, sources) as (Int) -> Any,
            contentType = SettingsItemContentType(SettingsNullContent, sources),
        ) { SettingsSourceItem(sources, isTv, m.active?.id.orEmpty(), lockedId.orEmpty(), onSwitch, onLock, onEdit)(this, it) }
        item {
            Title("播放")
            Choice("解码", DecodeMode.entries, decode, { it.label }) { decode = it; m.prefs.decodeMode = it }
            Choice("引擎", PlayEngine.entries, engine, { it.label }) { engine = it; m.prefs.playEngine = it }
            Choice("上键", listOf(true, false), upNext, { if (it) "下一个频道" else "上一个频道" }) { upNext = it; m.prefs.keyUpNext = it }
            Spacer(Modifier.height(16.dp))
            var updateUrl by remember { mutableStateOf(m.prefs.updateUrl) }
            UpdateSection(large = isTv, url = updateUrl, onUrlChange = { updateUrl = it; m.prefs.updateUrl = it })
            Title("诊断")
            Text(Diag.deviceInfo(context), color = textDim, fontSize = 12.sp)
            Text(Diag.BootTiming.summary(), color = textDim, fontSize = 12.sp)
            Text("证书：${Trust.status}", color = textDim, fontSize = 12.sp)
            // The crash block shows only when a crash record was read; clearing it deletes the
            // record and hides the block.
            crash?.let { c ->
                Text("上次崩溃：", color = Color(0xFFF87171), fontSize = 12.sp)
                Text(c, color = textDim, fontSize = 11.sp, maxLines = 12)
                TextButton(onClick = { Diag.clear(context); crash = null }) { Text("清除崩溃记录") }
            }
        }
    }
}
