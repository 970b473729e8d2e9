/*
 * Turns raw pointer events into player gestures by following only the first pointer, summing its
 * vertical motion until touch slop, then streaming drag deltas. Tap state lives in the
 * caller-owned lastTapAt and pendingTap refs, so it carries across successive calls, and the
 * delayed single tap runs in coroutineScope after this call returns.
 */
package com.torbeno.iptvplayer.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Handles one pointer gesture on the player surface.
 *
 *  - The region is the horizontal third of the first down: 0 left, 1 center, 2 right.
 *  - A vertical move beyond touch slop is a drag: onDragStart, then onDrag with each delta
 *    as a fraction of the height, then onDragEnd on release.
 *  - A release without a drag is a tap. A second tap within `doubleTapMs` cancels the pending
 *    single tap and calls onDoubleTap(); otherwise onTap fires at the down position after
 *    `doubleTapMs`.
 */
internal suspend fun AwaitPointerEventScope.awaitPlayerGestures(
    onDragStart: (region: Int) -> Unit,
    onDrag: (region: Int, fraction: Float) -> Unit,
    onDragEnd: () -> Unit,
    lastTapAt: Ref.LongRef,
    doubleTapMs: Long,
    pendingTap: Ref.ObjectRef<Job?>,
    onDoubleTap: () -> Unit,
    coroutineScope: CoroutineScope,
    onTap: (Offset) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val region = when {
        down.position.x < size.width / 3f -> 0
        down.position.x < size.width * 2f / 3f -> 1
        else -> 2
    }

    var accumulated = 0f
    var isDrag = false
    var isUp = false
    while (true) {
        val event = awaitPointerEvent()
        // If the first pointer drops out or is consumed elsewhere, the loop ends with isUp false,
        // so no tap follows, though a started drag still ends.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.isConsumed) break
        if (!change.pressed) {
            isUp = !isDrag
            break
        }
        val delta = change.positionChange().y
        if (!isDrag) {
            accumulated += delta
            // Slop is checked on the net vertical sum, so jitter that cancels out never starts a
            // drag.
            if (abs(accumulated) > viewConfiguration.touchSlop) {
                onDragStart(region)
                change.consume()
                isDrag = true
            }
        } else {
            // A 300 px move on a 1200 px surface reports 0.25.
            onDrag(region, delta / size.height)
            change.consume()
        }
    }

    if (isDrag) {
        onDragEnd()
    } else if (isUp) {
        val now = SystemClock.elapsedRealtime()
        val gap = now - lastTapAt.element
        if (gap <= doubleTapMs) {
            pendingTap.element?.cancel()
            pendingTap.element = null
            // This makes the next gap exceed doubleTapMs, so a third tap starts a new single tap.
            lastTapAt.element = -doubleTapMs
            onDoubleTap()
        } else {
            // With doubleTapMs 300, taps at 1000 and 1200 give a gap of 200, cancelling the first
            // tap's job before onTap fires.
            lastTapAt.element = now
            pendingTap.element = coroutineScope.launch {
                delayedTap(doubleTapMs, onTap, down.position)
            }
        }
    }
}
