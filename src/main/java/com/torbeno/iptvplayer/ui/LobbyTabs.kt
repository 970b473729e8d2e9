/*
 * The lobby's Channels tab (group rail and the active source's channels) and Sources tab (a rail of
 * source blocks and every block's channels). D-pad Right on a rail entry and Left on a channel row
 * move focus between the two columns.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeno.iptvplayer.core.Channel
import com.torbeno.iptvplayer.core.ChannelGroup

@Composable
internal fun ChannelsTab(m: AppModel) {
    val source = m.active ?: return Text("还没有订阅源：到「设置」添加", color = Color.White)
    val r = m.results[source.id]
    val age = m.repo.cacheAge(source.id)
    Row {
        Text(
            "${source.name} · ${r?.channels?.size ?: 0} 个频道" + (if (age >= 0) " · ${age / 60_000} 分钟前更新" else "") +
                if (m.refreshing) " · 正在刷新…" else "",
            color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = { m.refresh(source) }) { Text("刷新") }
    }
    r?.epgError?.let { Text("节目单：$it", color = textDim, fontSize = 12.sp) }
    r?.warnings?.forEach { Text(it, color = textDim, fontSize = 12.sp) }
    r ?: return
    val groups: List<ChannelGroup> = r.groups
    val category = remember(source.id) { mutableStateOf(groups.firstOrNull { g -> g.channels.any { it.id == m.playing?.id } }?.name ?: groups.firstOrNull()?.name.orEmpty()) }
    val catFocus = remember { FocusRequester() }
    val chFocus = remember { FocusRequester() }
    val channels = groups.firstOrNull { it.name == category.value }?.channels ?: emptyList()
    val order = remember(r) { HashMap<String, Int>().apply { r.channels.forEachIndexed { i, c -> put(c.id, i + 1) } } }
    val block = ChannelSourceBlock(source, r, isActive = true)
    val currentId = m.playing?.id?.takeIf { m.playingSourceId == source.id }
    val focusTarget = channels.firstOrNull { it.id == currentId }?.id ?: channels.firstOrNull()?.id
    Row {
        LazyColumn(Modifier.width(140.dp).fillMaxHeight().focusRequester(catFocus)) {
            items(
                groups.size,
                key = GroupKeyLookup({ (it as ChannelGroup).name }, groups) as (Int) -> Any,
                contentType = GroupContentTypeLookup(GroupNullContent, groups),
            ) { GroupRailItem(groups, category, chFocus)(this, it) }
        }
        LazyColumn(Modifier.weight(1f).padding(start = 8.dp)) {
            items(
                channels.size,
                key = ChannelItemKey({ it.id }, channels) as (Int) -> Any,
                contentType = ChannelItemContentType(ChannelNullContent, channels),
            ) { ChannelItemContent(channels, focusTarget, order, block, currentId, chFocus, m::pick, catFocus)(this, it) }
        }
    }
}

@Composable
internal fun SourcesTab(m: AppModel, isTv: Boolean) {
    val sources by m.repo.sources.collectAsState()
    LaunchedEffect(sources) {
        for (s in sources) if (m.results[s.id] == null) {
            m.repo.loadCached(s.id)?.let { m.results[s.id] = it } ?: m.refresh(s)
        }
    }
    val blocks = sources.map { ChannelSourceBlock(it, m.results[it.id], it.id == m.active?.id) }
    val catFocus = remember { FocusRequester() }
    val chFocus = remember { FocusRequester() }
    val order = HashMap<String, Int>().apply {
        blocks.forEach { b -> b.result?.channels?.forEachIndexed { i, c -> put("${b.source.id}|${c.id}", i + 1) } }
    }
    val currentId = m.playing?.id
    val first = blocks.firstOrNull { !it.result?.channels.isNullOrEmpty() }
    Row {
        LazyColumn(Modifier.width(150.dp).fillMaxHeight()) {
            items(
                blocks.size,
                key = BlockKeyLookup({ _, b -> (b as ChannelSourceBlock).source.id }, blocks) as (Int) -> Any,
                contentType = BlockNullContent(blocks),
            ) { BlockRailItem(blocks, catFocus, m::switchTo, chFocus)(this, it) }
        }
        LazyColumn(Modifier.weight(1f).padding(start = 8.dp)) {
            for (b in blocks) {
                val chs: List<Channel> = b.result?.channels ?: emptyList()
                item(key = b.source.id) {
                    Column(Modifier.padding(vertical = 6.dp)) {
                        Text(b.source.name + if (b.isActive) " · 使用中" else "", color = accent, fontSize = 15.sp)
                        if (b.result == null) Text("正在读取…", color = textDim, fontSize = 12.sp)
                    }
                }
                items(
                    chs.size,
                    key = ItemKeyLookup({ "${b.source.id}|${(it as Channel).id}" }, chs) as (Int) -> Any,
                    contentType = ItemContentTypeLookup(NoContentType, chs),
                ) {
                    SourceChannelItemContent(
                        chs, isTv, order, b, currentId.takeIf { b.source.id == m.playingSourceId },
                        first?.source?.id, first?.result?.channels?.firstOrNull()?.id, chFocus, m::pick,
                    )(this, it)
                }
            }
        }
    }
}
