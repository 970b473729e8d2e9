/*
 * The app screen: the player surface (ExoPlayer's view, or VLC's while that engine plays) with its
 * gestures, problem line and channel OSD, and the lobby over it. Remote keys come in through the
 * KeyBridge; the lifecycle pauses and resumes playback, and leaving releases the engines.
 */
package com.torbeno.iptvplayer.ui

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.torbeno.iptvplayer.core.PlayEngine
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.core.UpdateChecker
import com.torbeno.iptvplayer.player.PlaybackIssue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

@Composable
fun IptvApp(repo: SourceRepository, keys: KeyBridge, isTv: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val m = remember { AppModel(context, repo, scope) }
    val owner = LocalLifecycleOwner.current

    LaunchedEffect(Unit) {
        m.active?.let { m.open(it, resume = true) }
        announceUpdate(context, m)
    }
    DisposableEffect(Unit) { VlcReleaseEffect(m.vlc, m.controller) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) m.pause()
            if (e == Lifecycle.Event.ON_START) m.resumePlayback()
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverRemoval(owner, observer)
    }
    DisposableEffect(keys) {
        keys.onKey = { code -> onKey(m, code) }
        KeyBridgeClearEffect(keys)
    }
    FullscreenEffect(m.fullscreen, lockLandscape = !isTv)

    MaterialTheme(colorScheme = darkColorScheme(primary = accent)) { Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlayerSurface(m)
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            m.issue?.let { i ->
                Text("${i.kind} · ${i.codeText}：${i.message}", color = Color(0xFFF87171), fontSize = 14.sp)
                if (i.hint.isNotBlank()) Text(i.hint, color = textDim, fontSize = 12.sp)
                val stage = when (i.stage) {
                    PlaybackIssue.Stage.RETRYING -> "第 ${i.attempt} 次重试…"
                    PlaybackIssue.Stage.STALL_RECOVER -> "卡顿恢复（第 ${i.attempt} 次）"
                    PlaybackIssue.Stage.GAVE_UP -> "已放弃（重试 ${i.attempt} 次）"
                }
                Text(stage, color = textDim, fontSize = 12.sp)
                if (i.switchEngineMayHelp) Text("可以在设置里切换播放引擎再试", color = accent, fontSize = 12.sp)
            }
            m.vlcError?.let { Text("VLC：$it", color = Color(0xFFF87171), fontSize = 14.sp) }
        }
        m.osd?.let { o ->
            LaunchedEffect(o) { delay(3000); m.osd = null }
            Column(Modifier.align(Alignment.TopEnd).padding(24.dp).background(Color(0xCC0B132B)).padding(16.dp)) {
                Text("${o.index}  ${o.channel.name}", color = Color.White, fontSize = 22.sp)
                if (o.channel.current.isNotEmpty()) Text("正在播：${o.channel.current}", color = textDim, fontSize = 13.sp)
                if (o.channel.next.isNotEmpty()) Text("下一个：${o.channel.next}", color = textDim, fontSize = 13.sp)
            }
        }
        if (m.panel == Panel.Lobby) Lobby(m, isTv)
    } }
}

/** 播放器在前：上下换台（方向看「上键=下一个」），OK/菜单打开大厅；大厅打开时返回键关闭它。 */
private fun onKey(m: AppModel, code: Int): Boolean = when {
    m.panel != null -> code == KeyEvent.KEYCODE_BACK && m.active != null && run { m.panel = null; true }
    code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN -> {
        m.step(if ((code == KeyEvent.KEYCODE_DPAD_UP) == m.prefs.keyUpNext) 1 else -1)
        true
    }
    code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_MENU -> {
        m.panel = Panel.Lobby
        true
    }
    else -> false
}

/** 启动时发现比上次展示过的更新的版本：只提示一次。 */
private suspend fun announceUpdate(context: Context, m: AppModel) {
    val info = runCatching { UpdateChecker.check(m.prefs.updateUrl).info }.getOrNull() ?: return
    @Suppress("DEPRECATION")
    val mine = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionCode }.getOrDefault(0)
    if (info.versionCode > mine && info.versionCode > m.prefs.lastSeenVersion) {
        m.prefs.lastSeenVersion = info.versionCode
        m.message = "发现新版本 v${info.versionName}，可在「设置 · 在线更新」安装"
    }
}

@Composable
private fun PlayerSurface(m: AppModel) {
    val activity = LocalContext.current as? Activity
    val audio = remember { activity?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
    val vlcView = m.vlc.engine?.view
    AndroidView(
        factory = { m.controller.view },
        modifier = Modifier.fillMaxSize(),
    )
    if (m.engine == PlayEngine.VLC && vlcView != null) AndroidView(factory = { vlcView }, modifier = Modifier.fillMaxSize())
    val lastTapAt = remember { Ref.LongRef() }
    val pendingTap = remember { Ref.ObjectRef<Job?>() }
    Box(Modifier.fillMaxSize().pointerInput(Unit) {
        coroutineScope {
            val gestureScope = this
            var start = 0f
            var moved = 0f
            awaitEachGesture {
                awaitPlayerGestures(
                    onDragStart = { region ->
                        moved = 0f
                        start = when (region) {
                            0 -> activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0 } ?: 0.5f
                            else -> audio?.let { it.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / it.getStreamMaxVolume(AudioManager.STREAM_MUSIC) } ?: 0f
                        }
                    },
                    onDrag = { region, d ->
                        moved -= d
                        val v = (start + moved).coerceIn(0.01f, 1f)
                        if (region == 0) activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = v } }
                        if (region == 2) audio?.let { a ->
                            a.setStreamVolume(AudioManager.STREAM_MUSIC, (v * a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).toInt(), 0)
                        }
                    },
                    onDragEnd = {},
                    lastTapAt = lastTapAt,
                    doubleTapMs = 300L,
                    pendingTap = pendingTap,
                    onDoubleTap = { m.fullscreen = !m.fullscreen },
                    coroutineScope = gestureScope,
                    onTap = { m.panel = if (m.panel == null) Panel.Lobby else null },
                )
            }
        }
    })
}

@Composable
private fun Lobby(m: AppModel, isTv: Boolean) {
    val tabs = LobbyTab.entries
    val tabFocus = remember { FocusRequester() }
    Row(Modifier.fillMaxHeight().fillMaxWidth(0.85f).background(Color(0xE60B132B)).padding(12.dp)) {
        LazyColumn(Modifier.width(if (isTv) 150.dp else 110.dp).fillMaxHeight()) {
            items(
                tabs.size,
                key = TabKeyLookup({ (it as LobbyTab).name }, tabs) as (Int) -> Any,
                contentType = TabContentTypeLookup(TabNullContent, tabs),
            ) { i -> RailItem(tabs[i].label, m.tab == tabs[i], if (i == 0) tabFocus else null, { false }) { m.tab = tabs[i] } }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            m.message?.let { Text(it, color = accent, fontSize = 13.sp, modifier = Modifier.padding(bottom = 6.dp)) }
            when (m.tab) {
                LobbyTab.Channels -> ChannelsTab(m)
                LobbyTab.Sources -> SourcesTab(m, isTv)
                LobbyTab.Settings -> SettingsTab(m, isTv)
            }
        }
    }
}
