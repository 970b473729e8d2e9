/*
 * Drives the player with remote keys and synthetic touches. Up and down switch channels and show a
 * banner with the channel number and current programme. Center opens the settings lobby and back
 * closes it without finishing the activity. Taps, double-taps and vertical drags toggle the lobby,
 * request landscape and change volume or brightness. The touch helper turns a list of points into
 * one gesture in the pixel space set by the screen qualifier.
 */
package com.torbeno.iptvplayer

import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.torbeno.iptvplayer.core.PlaybackPrefs
import com.torbeno.iptvplayer.core.SnapshotStore
import com.torbeno.iptvplayer.core.SourceRepository
import com.torbeno.iptvplayer.core.SourceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class RemoteAndTouchTest {
    /**
     * Sends the points as one gesture sharing a down time: the first is ACTION_DOWN, the last
     * ACTION_UP and any between ACTION_MOVE, each 10 ms after the previous one. Two equal points
     * make a tap. With a single point, index 0 is also the last index, and when picks DOWN because
     * its first branch matches.
     */
    private fun Ui.touch(vararg points: Pair<Float, Float>) {
        val t0 = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10L, action, x, y, 0))
        }
        // Moves the looper clock 20 ms so the gesture is handled before the caller checks the
        // screen.
        idle(20)
    }

    @Test
    fun keysSwitchChannelsWithOsdAndOpenCloseTheLobbyTouchTogglesLobbyFullscreenAndVolume() = TestServer().use { server ->
        val ctx = RuntimeEnvironment.getApplication()
        SourceRepository(SourceStore(ctx), PlaybackPrefs(ctx), SnapshotStore(ctx)).add("Home", Fixtures.serve(server))
        val ui = Ui.start()
        ui.waitText("CCTV-1 综合")
        ui.click("CCTV-1 综合")
        // Picking a channel closes the channel list, so its heading is gone.
        assertFalse(ui.has("频道"))

        // With keyUpNext at its default, down steps back and wraps from channel 1 to the last one,
        // 3.
        ui.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(ui.has("3  Plain"))
        assertEquals(server.url("/plain.ts"), ui.playingUrl())
        // Up steps forward: 3 wraps to 1, then 1 goes to 2.
        ui.key(KeyEvent.KEYCODE_DPAD_UP)
        ui.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(ui.has("2  News & More"))
        assertTrue(ui.has("正在播：Headlines & Weather"))
        // Turning keyUpNext off flips the direction, so up now goes from 2 back to 1; the running
        // activity is expected to see the change.
        PlaybackPrefs(ctx).keyUpNext = false
        ui.key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(ui.has("1  CCTV-1 综合"))
        // The banner hides on its own after a delay, which waitFor reaches by moving the clock.
        ui.waitFor("OSD to hide") { !ui.has("1  CCTV-1 综合") }

        ui.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(ui.has("设置"))
        ui.key(KeyEvent.KEYCODE_BACK)
        assertFalse(ui.has("设置"))
        // Back closes the lobby instead of leaving the activity.
        assertFalse(ui.activity.isFinishing)

        // A tap on the player shows the lobby (after the double-tap window, in real time), a second one hides it.
        ui.touch(1250f to 1200f, 1250f to 1200f)
        ui.waitText("设置")
        ui.touch(1250f to 1200f, 1250f to 1200f)
        ui.waitFor("lobby to hide") { !ui.has("设置") }

        // Two taps at x 600, in quick succession, form a double-tap that requests sensor
        // landscape.
        ui.touch(600f to 1200f, 600f to 1200f)
        ui.touch(600f to 1200f, 600f to 1200f)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ui.activity.requestedOrientation)
        // A real sleep lets the double-tap window pass in wall-clock time. The lobby must still be
        // hidden, so the double-tap did not also count as a single tap.
        Thread.sleep(400)
        ui.idle()
        assertFalse(ui.has("设置"))

        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Volume starts at 2 so an upward drag has room to raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // Thirteen points at x 1250 run from y 1600 up to 880 in 60-pixel steps; this upward drag
        // raises the music volume.
        ui.touch(*(0..12).map { 1250f to 1600f - it * 60f }.toTypedArray())
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2)
        // The same drag at x 100 sets the window brightness above one half instead.
        ui.touch(*(0..12).map { 100f to 1600f - it * 60f }.toTypedArray())
        assertTrue(ui.activity.window.attributes.screenBrightness > 0.5f)
    }
}
