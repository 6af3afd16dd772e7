/*
 * Shared harness for the app's Robolectric UI tests. An outer rule prepares the keystore, the
 * FileProvider cache, the server, the session and the data, and only then lets the Compose rule
 * launch MainActivity; after the test it stops the server. Subclasses choose usuario and
 * prepararDatos, then use the helpers to drive the UI as a user does and to answer pending
 * pickers. The helpers also read the clipboard and started intents, wait while the main looper
 * runs, and measure the pages of a written PDF by sampling pixels.
 */
package com.example.reporteservicio

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.example.keystore.AlmacenClavesAndroid
import com.example.reporteservicio.data.SyncPrefs
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import com.example.servidor.ServidorSync
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Base of the app's tests: MainActivity started under Robolectric as a device starts it
 * (androidx.startup's provider first, which initialises WorkManager). Before that, a fresh
 * stand-in server is started on 127.0.0.1 ([servidor]), the user of [usuario] logs in to it
 * through the app's SyncManager (none when [usuario] is null: the app opens on LOGIN), and
 * [prepararDatos] stores what the test needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PruebaApp {
    /**
     * This is not a rule by itself: reglas wraps it, so the activity is launched only after
     * before() has finished.
     */
    val compose = createAndroidComposeRule<MainActivity>()
    lateinit var servidor: ServidorSync

    /** E-mail and password of the stand-in's data file; admin has every module. */
    open val usuario: Pair<String, String>? = "admin@example.com" to "admin789"

    /**
     * RuleChain orders the setup: the outer resource's before() runs ahead of the Compose rule's
     * launch, and its after() runs once the Compose rule has torn down.
     */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            // The device's keystore, which Robolectric lacks (stubs/keystore).
            AlmacenClavesAndroid.instalar()
            // FileProvider keeps the first test's folders in a static; each Robolectric test has its own cache.
            FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
                .let { (it.get(null) as HashMap<*, *>).clear() }
            // The server's address comes from url() wherever it is needed, so nothing here depends
            // on a fixed port.
            servidor = ServidorSync.iniciar(0)
            // A failed login stops the setup through check, so no test runs without the session it
            // expects.
            usuario?.let { (email, clave) ->
                check(runBlocking { SyncManager.login(context, servidor.url(), email, clave) }.ok)
                // As if just synced, so coming to the dashboard starts no sync of its own.
                SyncPrefs(context).ultimaSyncMillis = System.currentTimeMillis()
            }
            // Data is written before the startup provider runs, so whatever the app reads at
            // start-up already sees it.
            prepararDatos(context)
            Robolectric.setupContentProvider(
                InitializationProvider::class.java, "com.example.reporteservicio.androidx-startup"
            )
        }

        override fun after() = servidor.detener()
    }).around(compose)

    /** Runs before the activity starts. */
    open fun prepararDatos(context: Context) {}

    /** Opens a screen from the dashboard's drawer, as the user does. */
    fun abrirMenu(item: String) {
        compose.onNodeWithContentDescription("Menú").performClick()
        // The pinned items ("Sincronizar") sit outside the drawer's scrolling list.
        clic(item)
        // Waiting for idle lets the new screen compose before the caller looks for its nodes.
        compose.waitForIdle()
    }

    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = UserPreferences(ctx)
    /**
     * The activity's shadow, through which tests take started intents and answer results.
     */
    val sa get() = shadowOf(compose.activity)

    /** A small blue PNG (80x60), as a photo or signature. */
    fun imagen(): ByteArray {
        val bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
    /**
     * NO_WRAP keeps the Base64 text on one line.
     */
    fun imagenB64(): String = Base64.encodeToString(imagen(), Base64.NO_WRAP)

    /** Clicks a text, scrolling to it first when it sits in a scrolling list. */
    fun clic(texto: String) = compose.onNodeWithText(texto).apply { runCatching { performScrollTo() } }.performClick()
    /** The text field labelled [etiqueta]: escribir types into it (scrolled to when it can be), reescribir replaces its text. */
    fun campo(etiqueta: String) = compose.onNode(hasText(etiqueta) and hasSetTextAction())
    /**
     * runCatching drops the failure of performScrollTo on a node outside any scrolling container,
     * so the same helper serves plain and scrolling screens; clic does the same before its click.
     */
    fun escribir(etiqueta: String, texto: String) = campo(etiqueta).apply { runCatching { performScrollTo() } }.performTextInput(texto)
    /**
     * Clearing first means the new text replaces the old instead of adding to it.
     */
    fun reescribir(etiqueta: String, texto: String) = campo(etiqueta).apply { performTextClearance(); performTextInput(texto) }

    /** The intent a chooser wraps (or the intent itself). */
    fun elegido(intent: Intent): Intent = intent.getParcelableExtra(Intent.EXTRA_INTENT) ?: intent

    /**
     * The !! fails with a NullPointerException when nothing has been copied yet.
     */
    fun portapapeles() =
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * runBlocking makes the sync finish before the test goes on, and check turns a failed result
     * into an IllegalStateException.
     */
    fun sincronizar() = check(runBlocking { SyncManager.sync(ctx) }.ok)

    /** Picks [valor] in a searchable field's dialog, as typed text. */
    fun elegir(campo: String, valor: String) {
        compose.onNodeWithText(campo).performScrollTo().performClick()
        // The dialog's search box is found by a hint containing "o escribir", and "Usar texto"
        // then accepts what was typed as the value.
        compose.onNode(hasText("o escribir", substring = true)).performTextInput(valor)
        compose.onNodeWithText("Usar texto").performClick()
    }

    /** Answers the pending image request (camera / gallery) with [imagen]. */
    fun responderImagen() {
        // The PNG bytes go into a file named .jpg; the answer carries only the file's Uri.
        responder(File(ctx.cacheDir, "prueba.jpg").apply { writeBytes(imagen()) })
        compose.waitForIdle()
    }

    /** Answers the pending activity-for-result (file pickers, CreateDocument) with [archivo]. */
    fun responder(archivo: File) =
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))

    /** Signs: a stroke across the signature pad, then "Listo". */
    fun trazarFirma() {
        // A swipe from the pad's left edge to its right edge at mid-height draws one horizontal
        // stroke.
        compose.onNodeWithContentDescription("Área de firma").performTouchInput { swipe(centerLeft, centerRight) }
        compose.onNodeWithText("Listo").performClick()
    }

    /** The back key, as the user presses it. */
    fun volver() {
        compose.waitForIdle()
        // The back dispatcher is called on the UI thread. Idling before lets pending work finish,
        // and idling after lets the previous screen compose.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * tarjeta indexes the PDF buttons in screen order; the chosen option is then clicked in the
     * menu that opens.
     */
    fun menuPdf(tarjeta: Int, opcion: String) {
        compose.onAllNodesWithContentDescription("PDF")[tarjeta].performClick()
        compose.onNodeWithText(opcion).performClick()
        compose.waitForIdle()
    }

    /** Server calls answer on the main looper: run it while waiting. */
    fun esperar(condicion: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condicion() }

    /** The pages of a written PDF, each drawn as one image. */
    fun paginasPdf(pdf: ByteArray): List<BufferedImage> = Loader.loadPDF(pdf).use { doc ->
        doc.pages.map { p -> p.resources.let { (it.getXObject(it.xObjectNames.first()) as PDImageXObject).image } }
    }

    /** Pixels of [img], every [paso]-th row and column, whose (r, g, b) meet [cumple]. */
    fun pixeles(img: BufferedImage, paso: Int, cumple: (Int, Int, Int) -> Boolean): Int {
        // One pixel is read per paso in each direction: paso 3 on the 80x60 image gives 27x20 =
        // 540 samples.
        var n = 0
        for (y in 0 until img.height step paso) for (x in 0 until img.width step paso) {
            // getRGB packs ARGB into one Int. Shifting by 16 and masking gives red, shifting by 8
            // gives green, and the low byte is blue, so 0xFF3366CC yields (0x33, 0x66, 0xCC).
            val c = img.getRGB(x, y)
            if (cumple(c shr 16 and 0xff, c shr 8 and 0xff, c and 0xff)) n++
        }
        return n
    }

    /** Pages with ink (over 100 dark pixels). */
    fun paginasConTinta(pdf: ByteArray) = paginasPdf(pdf).count { pixeles(it, 3) { _, _, b -> b < 128 } > 100 }

    /** Pixels of the BORRADOR watermark (light red) on the first page. */
    fun pixelesRojos(pdf: ByteArray) = pixeles(paginasPdf(pdf)[0], 2) { r, g, _ -> r - g > 20 }
}
