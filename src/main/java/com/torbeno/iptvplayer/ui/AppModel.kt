/*
 * The app's state and its jobs: opening a source (cached snapshot at once, refresh when stale or
 * missing), playing a channel on the engine that PlayEngine picks (AUTO: the remembered engine,
 * else ExoPlayer, then VLC once ExoPlayer gives up), resuming the last channel, and switching
 * channels by key.
 */
package com.torbeno.iptvplayer.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torbeno.iptvplayer.core.Channel
import com.torbeno.iptvplayer.core.Diag
import com.torbeno.iptvplayer.core.PlayEngine
import com.torbeno.iptvplayer.core.RefreshResult
import com.torbeno.iptvplayer.core.Source
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.player.PlaybackIssue
import com.torbeno.iptvplayer.player.PlayerController
import com.torbeno.iptvplayer.player.VlcEngine
import com.torbeno.iptvplayer.player.Warmer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppModel(private val context: Context, val repo: SourceRepository, private val scope: CoroutineScope) {
    val prefs = repo.prefs
    val controller = PlayerController(context)
    val vlc = VlcHolder()

    var active by mutableStateOf(repo.activeSource())
    val results = mutableStateMapOf<String, RefreshResult>()
    var message by mutableStateOf<String?>(null)
    var refreshing by mutableStateOf(false)
    var panel by mutableStateOf<Panel?>(Panel.Lobby)
    var tab by mutableStateOf(if (active == null) LobbyTab.Settings else LobbyTab.Channels)
    var playing by mutableStateOf<Channel?>(null)
    var playingSourceId by mutableStateOf<String?>(null)
    var engine by mutableStateOf(PlayEngine.EXO)
    var issue by mutableStateOf<PlaybackIssue?>(null)
    var vlcError by mutableStateOf<String?>(null)
    var osd by mutableStateOf<ChannelOsd?>(null)
    var fullscreen by mutableStateOf(false)
    val drafts = mutableStateListOf<DraftSource>()

    init {
        controller.onFirstFrame = { started(PlayEngine.EXO) }
        controller.onIssue = { i ->
            val ch = playing
            val sid = playingSourceId
            if (i.stage == PlaybackIssue.Stage.GAVE_UP && ch != null && sid != null) {
                prefs.noteEngineFailure(sid, ch, PlayEngine.EXO)
                if (prefs.playEngine == PlayEngine.AUTO) play(sid, ch, PlayEngine.VLC)
            }
            issue = i
        }
    }

    private fun started(e: PlayEngine) {
        Diag.BootTiming.markFirstFrame(e.label)
        issue = null
        vlcError = null
        val ch = playing ?: return
        prefs.rememberEngine(playingSourceId ?: return, ch, e)
    }

    /** 打开源：先给缓存（零网络），没有缓存或过期再后台刷新；[resume] 时接着播上次的频道。 */
    fun open(source: Source, resume: Boolean) {
        active = source
        scope.launch {
            val t0 = SystemClock.elapsedRealtime()
            val cached = repo.loadCached(source.id)
            if (cached != null) {
                Diag.BootTiming.markCache(SystemClock.elapsedRealtime() - t0)
                results[source.id] = cached
                if (resume) resume(source.id, cached)
            }
            if (cached == null || repo.isStale(source.id)) refresh(source, resume && cached == null)
        }
    }

    fun refresh(source: Source, resume: Boolean = false) {
        scope.launch {
            refreshing = true
            val t0 = SystemClock.elapsedRealtime()
            repo.refresh(source.id)
                .onSuccess {
                    Diag.BootTiming.markRefresh(SystemClock.elapsedRealtime() - t0)
                    results[source.id] = it
                    if (resume) resume(source.id, it)
                }
                .onFailure { message = "「${source.name}」刷新失败：${it.message ?: it.javaClass.simpleName}" }
            refreshing = false
        }
    }

    private fun resume(sourceId: String, r: RefreshResult) {
        if (playing != null) return
        prefs.findLastChannel(sourceId, r.channels)?.let { play(sourceId, it); panel = null }
    }

    /** 换源：记为最近使用并打开。 */
    fun switchTo(source: Source, resume: Boolean = true) {
        repo.markUsed(source.id)
        open(source, resume)
    }

    fun pick(block: ChannelSourceBlock, channel: Channel) {
        if (active?.id != block.source.id) switchTo(block.source, resume = false)
        play(block.source.id, channel)
        panel = null
    }

    fun play(sourceId: String, channel: Channel, forced: PlayEngine? = null) {
        playing = channel
        playingSourceId = sourceId
        issue = null
        vlcError = null
        prefs.setLastChannel(sourceId, channel)
        Warmer.schedule(channel.url)
        val e = forced ?: prefs.playEngine.takeIf { it != PlayEngine.AUTO } ?: prefs.engineOf(sourceId, channel) ?: PlayEngine.EXO
        engine = e
        if (e == PlayEngine.VLC) {
            controller.stop()
            val v = vlc.engine ?: VlcEngine(context).also { v ->
                v.onStarted = { started(PlayEngine.VLC) }
                v.onError = { msg ->
                    vlcError = msg
                    val ch = playing
                    val sid = playingSourceId
                    if (ch != null && sid != null) prefs.noteEngineFailure(sid, ch, PlayEngine.VLC)
                }
                vlc.engine = v
            }
            v.play(channel)
        } else {
            vlc.engine?.stop()
            controller.play(channel, prefs.decodeMode)
        }
    }

    /** 当前列表里的上/下一个频道，并显示 OSD。 */
    fun step(delta: Int) {
        val sid = playingSourceId ?: active?.id ?: return
        val list = results[sid]?.channels ?: return
        if (list.isEmpty()) return
        val idx = (list.indexOfFirst { it.id == playing?.id } + delta).mod(list.size)
        play(sid, list[idx])
        osd = ChannelOsd(idx + 1, list[idx])
    }

    fun pause() { controller.pause(); vlc.engine?.pause() }
    fun resumePlayback() { if (playing != null) { if (engine == PlayEngine.VLC) vlc.engine?.resume() else controller.resume() } }
}
