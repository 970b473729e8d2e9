/*
 * The list rows and rail entries that the lobby's item classes draw, the shared colours, and the
 * focus helper that the focus-request callbacks use. Every row is a focusable, clickable block; a
 * D-pad Left or Right on it goes to the given callback first, which moves focus between rail and
 * list.
 */
package com.torbeno.iptvplayer.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeno.iptvplayer.core.Channel
import com.torbeno.iptvplayer.core.LogoLoader
import com.torbeno.iptvplayer.core.Source
import java.text.DateFormat
import java.util.Date

/**
 * Highlight colour: full strength for the text of selected or playing entries, and at 35% alpha as
 * the background of selected rows. Unselected rows get a faint white fill instead.
 */
val accent = Color(0xFF5BC0FF)
/**
 * Secondary colour for numbers, addresses, programme lines and dimmed names.
 */
val textDim = Color(0xFF94A3B8)

/** 请求焦点；目标还没进入界面时返回 false。 */
fun requestFocus(requester: FocusRequester): Boolean = runCatching { requester.requestFocus() }.isSuccess

/** 可聚焦、可点击的行；[key] 为 D-pad 左/右键的处理（返回是否消费）。 */
private fun Modifier.row(selected: Boolean, key: Key?, onKey: () -> Boolean, onClick: () -> Unit): Modifier =
    fillMaxWidth()
        .padding(vertical = 2.dp)
        .onPreviewKeyEvent { key != null && it.type == KeyEventType.KeyDown && it.key == key && onKey() }
        .clip(RoundedCornerShape(8.dp))
        .background(if (selected) accent.copy(alpha = 0.35f) else Color(0x22FFFFFF))
        .clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp)

/**
 * The rail entry is the Text itself, made focusable and clickable by the row modifier. Only D-pad
 * Right goes to onRight; when onRight returns false the key event is not consumed, so focus moves
 * as it would without the handler. The focus requester, when given, is attached before the row
 * modifier so it targets this entry.
 */
@Composable
internal fun RailItem(name: String, selected: Boolean, focusRequester: FocusRequester?, onRight: () -> Boolean, onClick: () -> Unit) {
    Text(
        name, color = if (selected) accent else Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .row(selected, Key.DirectionRight, onRight, onClick),
    )
}

/**
 * Draws a 40 dp logo slot between two 8 dp gaps. When there is no bitmap yet, or the load gives
 * none, an empty box of the same size keeps the name columns of all rows aligned.
 */
@Composable
private fun Logo(url: String, px: Int) {
    // The producer starts from null and runs again whenever url changes. It stores whatever
    // LogoLoader.load returns for the requested pixel size.
    val bmp by produceState<Bitmap?>(null, url) { value = LogoLoader.load(url, px) }
    Spacer(Modifier.width(8.dp))
    bmp?.let { Image(it.asImageBitmap(), null, Modifier.size(40.dp)) } ?: Spacer(Modifier.size(40.dp))
    Spacer(Modifier.width(8.dp))
}

/**
 * Lobby list row. now both highlights the row and prefixes the name with a play mark. Only D-pad
 * Left goes to onLeft, which can send focus back to the rail. The caller's modifier comes first,
 * so anything it carries, such as a focus requester, applies to the whole row.
 */
@Composable
internal fun LobbyChannelRow(number: Int, channel: Channel, now: Boolean, modifier: Modifier, onLeft: () -> Boolean, onClick: () -> Unit) {
    Row(modifier.row(now, Key.DirectionLeft, onLeft, onClick), verticalAlignment = Alignment.CenterVertically) {
        Text("$number", color = textDim, fontSize = 14.sp, modifier = Modifier.width(40.dp))
        Logo(channel.logo, 80)
        Column(Modifier.weight(1f)) {
            Text((if (now) "▶ " else "") + channel.name, color = if (now) accent else Color.White, fontSize = 16.sp, maxLines = 1)
            // The current and next programme lines appear only when the channel carries non-empty
            // text, so a channel without guide data keeps a single-line row.
            if (channel.current.isNotEmpty()) Text("正在播：${channel.current}", color = textDim, fontSize = 12.sp, maxLines = 1)
            if (channel.next.isNotEmpty()) Text("下一个：${channel.next}", color = textDim, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Plain list row with no key interception: key is null, so the preview check stops at the null
 * test and the { false } callback is never called. isTv only enlarges the number and name fonts.
 */
@Composable
internal fun ChannelRow(isTv: Boolean, index: Int, channel: Channel, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Row(modifier.row(selected, null, { false }, onClick), verticalAlignment = Alignment.CenterVertically) {
        Text("$index", color = textDim, fontSize = if (isTv) 16.sp else 14.sp, modifier = Modifier.width(44.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = if (selected) accent else Color.White, fontSize = if (isTv) 18.sp else 15.sp, maxLines = 1)
            if (channel.current.isNotEmpty()) Text(channel.current, color = textDim, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Source card: a tap on the card and a tap on the first button both call onSwitch, while lock and
 * edit go only through their buttons. isDimmed greys just the name line.
 */
@Composable
internal fun SourceRow(
    isTv: Boolean, isDimmed: Boolean, source: Source, isActive: Boolean, isLocked: Boolean, online: Boolean?,
    onSwitch: () -> Unit, onLock: () -> Unit, onEdit: () -> Unit,
) {
    val size = if (isTv) 17.sp else 15.sp
    Column(Modifier.row(isActive, null, { false }, onSwitch)) {
        // Marks are joined after the name with a middle dot. For example, active, unlocked and
        // online == false gives name + " · 使用中 · 离线". online == null adds no reachability mark.
        val marks = listOfNotNull("使用中".takeIf { isActive }, "已锁定".takeIf { isLocked }, online?.let { if (it) "在线" else "离线" })
        Text(source.name + marks.joinToString("") { " · $it" }, color = if (isDimmed) textDim else Color.White, fontSize = size)
        Text(source.url, color = textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // lastOk is read as epoch milliseconds and formatted with the default locale's date-time
        // format. Zero or any negative value shows the never-refreshed text instead.
        val ok = if (source.lastOk > 0) DateFormat.getDateTimeInstance().format(Date(source.lastOk)) else "从未"
        Text("${source.channelCount} 个频道 · 上次刷新 $ok", color = textDim, fontSize = 12.sp)
        Row {
            TextButton(onClick = onSwitch) { Text("切换") }
            TextButton(onClick = onLock) { Text(if (isLocked) "解锁" else "锁定") }
            TextButton(onClick = onEdit) { Text("编辑") }
        }
    }
}

/**
 * Pending-draft card: it is never drawn as selected. A tap on the card saves the draft just like
 * the save button does.
 */
@Composable
internal fun DraftRow(isTv: Boolean, draft: DraftSource, onSaveDraft: () -> Unit, onDropDraft: () -> Unit) {
    Column(Modifier.row(false, null, { false }, onSaveDraft)) {
        Text("待保存：${draft.name}", color = Color.White, fontSize = if (isTv) 17.sp else 15.sp)
        Text(draft.url, color = textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The guide address line is skipped when the draft's epg is blank or only whitespace.
        if (draft.epg.isNotBlank()) Text("节目单：${draft.epg}", color = textDim, fontSize = 12.sp, maxLines = 1)
        Row {
            TextButton(onClick = onSaveDraft) { Text("保存") }
            TextButton(onClick = onDropDraft) { Text("丢弃") }
        }
    }
}
