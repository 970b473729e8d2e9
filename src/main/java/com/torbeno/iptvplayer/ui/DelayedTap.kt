/*
 * Cancelling the job that runs this during the delay means onTap never fires.
 */
package com.torbeno.iptvplayer.ui

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/** Waits out the double-tap window, then reports a single tap at [pos]. */
internal suspend fun delayedTap(doubleTapMs: Long, onTap: (Offset) -> Unit, pos: Offset) {
    delay(doubleTapMs)
    onTap(pos)
}
