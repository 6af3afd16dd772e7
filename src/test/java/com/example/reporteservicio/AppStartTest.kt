/*
 * Tests the first launch without a session. It checks that the login screen appears and writes a
 * PNG of the window to target/start.png.
 */
package com.example.reporteservicio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import java.io.File

/** The start command: launches the app with no session and saves a picture of its first screen. */
class AppStartTest : PruebaApp() {
    /**
     * A null user makes the test start logged out, which is why the login button is expected.
     */
    override val usuario: Pair<String, String>? = null

    @Test
    fun arrancaEnElLogin() {
        compose.onNodeWithText("Iniciar sesión").assertExists()
        val vista = compose.activity.window.decorView
        // The bitmap matches the decor view's current size; PNG is lossless, so the quality value
        // 100 has no effect on the output.
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/start.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
