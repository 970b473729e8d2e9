package com.torbeno.iptvplayer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.ui.PlayerView
import com.torbeno.iptvplayer.core.PlaybackPrefs
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Drives MainActivity the way a user does: reads the screen's texts, clicks, types, waits. */
class Ui(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    companion object {
        /** Starts the app with its update URL on [updateUrl] (never the default hosts). */
        fun start(updateUrl: String = "http://127.0.0.1:9/update.json"): Ui {
            PlaybackPrefs(RuntimeEnvironment.getApplication()).updateUrl = updateUrl
            return Ui(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.idle() }
        }

        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    }

    /** Moves the clock and lets the screen lay out, as the device's frames would. */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
        views(activity.window.decorView).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
        ShadowLooper.idleMainLooper()
    }

    fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).joinToString("") { it.text }

    /** The texts inside the focused node. */
    fun focused(): List<String> {
        fun desc(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::desc)
        return nodes().filter { it.config.getOrNull(SemanticsProperties.Focused) == true }.flatMap { desc(it) }.map { it.text() }.filter { it.isNotEmpty() }
    }

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun has(part: String) = texts().any { it.contains(part) }

    /** Waits, moving the clock, until [cond] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            idle(100)
        }
    }

    fun waitText(part: String) = waitFor("\"$part\"") { has(part) }

    /** Clicks the nearest clickable node holding a text that equals (or, failing that, contains) [text]. */
    fun click(text: String) {
        val all = nodes()
        var n: SemanticsNode? = all.firstOrNull { it.text() == text } ?: all.firstOrNull { it.text().contains(text) }
            ?: fail("no \"$text\" on screen: ${texts()}").let { null }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the [button] that stands in the same row as a text starting with [row]. */
    fun clickIn(row: String, button: String) {
        fun desc(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::desc)
        var n: SemanticsNode? = nodes().firstOrNull { it.text().startsWith(row) } ?: fail("no row \"$row\": ${texts()}").let { null }
        while (n != null) {
            desc(n).firstOrNull { it.text() == button }?.let { b ->
                var c: SemanticsNode? = b
                while (c!!.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
                c.config[SemanticsActions.OnClick].action!!.invoke()
                idle()
                return
            }
            n = n.parent
        }
        fail("no \"$button\" by \"$row\"")
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                generateSequence(listOf(n)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten().any { it.text() == label }
        }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun key(code: Int) {
        activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code))
        idle()
    }

    /** The ExoPlayer of the player surface. */
    fun player() = views(activity.window.decorView).filterIsInstance<PlayerView>().firstOrNull()?.player

    /** The URL the ExoPlayer of the player surface was last given. */
    fun playingUrl(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()
}
