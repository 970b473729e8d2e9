/*
 * Queues a paired source as a draft, then sets both the status message and the toast.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 扫码配对收到源：**不入库也不切换，只加入暂存列表**，确认后点「保存」。
 */
internal fun onSourcePaired(pending: SnapshotStateList<DraftSource>, name: String, url: String, epg: String, message: MutableState<String?>, toast: MutableState<String?>) {
    // Repeated pairings append duplicate drafts; nothing here checks the list.
    pending.add(DraftSource(name, url, epg))
    message.value = "已收到「$name」，确认后点保存"
    toast.value = "收到新源：$name"
}
