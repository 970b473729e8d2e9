/*
 * Applies player window immersion as a Compose side effect keyed on fullscreen and lockLandscape,
 * so changing either value disposes the previous setup and applies the new one. Disposal restores
 * decor fitting and the system bars but never touches orientation.
 */
package com.torbeno.iptvplayer.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 全屏副作用：fullscreen 时沉浸并隐藏系统栏；退出时恢复。
 * 横屏锁定由 [lockLandscape] 单独控制：开启时全屏强制横屏、退出全屏时解除方向锁定。
 *
 * 离开时恢复 `setDecorFitsSystemWindows(window, true)` 并重新显示系统栏。
 */
@Composable
fun FullscreenEffect(fullscreen: Boolean, lockLandscape: Boolean) {
    val view = LocalView.current
    // Without an Activity context nothing is applied.
    val activity = view.context as? Activity ?: return
    DisposableEffect(fullscreen, lockLandscape) {
        val window = activity.window
        val c = WindowInsetsControllerCompat(window, view)
        if (fullscreen) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Bars revealed by a swipe show only transiently.
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
            if (lockLandscape) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            c.show(WindowInsetsCompat.Type.systemBars())
            if (lockLandscape) {
                // Orientation is unlocked only when lockLandscape is on; otherwise it stays as it
                // is.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // Runs on a key change before the next setup, and when leaving composition.
        onDispose {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            WindowInsetsControllerCompat(window, view).show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
