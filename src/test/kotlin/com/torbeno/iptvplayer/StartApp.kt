package com.torbeno.iptvplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher would (README: `mvn -B test -Dtest=StartApp`): builds MainActivity
 * under Robolectric, lets it run for a few seconds, prints the texts on screen and saves a
 * screenshot to target/start.png. Not a test; surefire's default pattern leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        val ui = Ui.start(System.getProperty("update.url") ?: "http://127.0.0.1:9/update.json")
        repeat(30) { ui.idle(100) }
        ui.texts().forEach(::println)
        screenshot(ui, File("target/start.png"))
    }

    companion object {
        fun screenshot(ui: Ui, file: File) {
            val v = ui.activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        }
    }
}
