package com.obsafen.writer.nat

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not a test: `mvn test` leaves it out). Robolectric is the app's host:
 * this does the host's part and no more. With the replacement server (stubs/server) started and the
 * native engine's stand-in on java.library.path, it launches [MainActivity], lets Compose lay out,
 * prints the texts on screen and writes a screenshot drawn by Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppRunner {
    @Test
    fun start() {
        val app = AppDriver.start()
        app.idle(1000)
        println("Replacement server for the outside APIs: ${AppDriver.api}")
        println("Native engine: ${NativeEngine.describe()}")
        println("On screen:")
        app.texts().forEach { println("  $it") }
        val view = app.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File(System.getProperty("screenshot", "build/screenshot.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        app.finish()
    }
}
