package com.example.reporteservicio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.reporteservicio.data.DetallePunto
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Pre-installation reports (jobs 28-30): list, form, copy, delete, PDF, signing on the server. */
class InformesPreinstalacionTest : PruebaApp() {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = UserPreferences(context)

    private fun foto(): String {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }

    private fun informe(cliente: String, estado: String) = InformePreinstalacion(
        responsable = "Ana Pérez", fecha = "10/03/2025", cliente = cliente, marca = "Sysmex", modelo = "XN-1000",
        fichaModelo = "XN-1000", conclusiones = "El área es adecuada", estado = estado,
        puntos = listOf(
            PuntoPreinstalacion(
                titulo = "Accesos y puertas",
                detalles = listOf(DetallePunto("Puerta principal", "114 cm", "permite el ingreso", listOf(FotoInforme(foto(), "Puerta"))))
            ),
            PuntoPreinstalacion(titulo = "Punto de red / LIS")
        )
    )

    private fun sincronizar() = check(runBlocking { SyncManager.sync(context) }.ok)

    /** The drawer item may sit below its scrolling area's edge: scrolled to first, as a user does. */
    private fun elegir(campo: String, valor: String) {
        compose.onNodeWithText(campo).performScrollTo().performClick()
        compose.onNodeWithText("Buscar entre coincidencias o escribir otra").performTextInput(valor)
        compose.onNodeWithText("Usar texto").performClick()
    }

    private fun responderImagen() {
        val archivo = File(context.cacheDir, "prueba.jpg")
        archivo.writeBytes(android.util.Base64.decode(foto(), android.util.Base64.DEFAULT))
        val sa = shadowOf(compose.activity)
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        compose.waitForIdle()
    }

    private fun menuPdf(tarjeta: Int, opcion: String) {
        compose.onAllNodesWithContentDescription("PDF")[tarjeta].performClick()
        compose.onNodeWithText(opcion).performClick()
        compose.waitForIdle()
    }

    /** Server calls end on the main thread, which is the test's: its queue is run while waiting. */
    private fun bucle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    /** The intent inside the next chooser started (the app's start also asks for a permission). */
    private fun elegido(): Intent? {
        val sa = shadowOf(compose.activity)
        while (true) {
            val i = sa.nextStartedActivity ?: return null
            if (i.action == Intent.ACTION_CHOOSER) return i.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    private fun volver() {
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun escribeUnInformeCompleto() {
        sincronizar() // brings the fichas técnicas
        abrirMenu("Informes de preinstalación")
        compose.onNodeWithText("No hay informes de preinstalación", substring = true).assertExists()
        // A new report left untouched is not stored.
        compose.onNodeWithContentDescription("Nuevo informe").performClick()
        volver()
        assertEquals(0, prefs.getInformesPreinstalacion().size)

        compose.onNodeWithContentDescription("Nuevo informe").performClick()
        elegir("Cliente", "Clínica Sur")
        elegir("Modelo", "XN-1000")
        elegir("Ficha técnica del equipo (opcional)", "XN-1000")
        compose.onNodeWithText("Sysmex XN-1000").assertExists()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val medida = "Medida / valor (114 cm, 124.9 V, 23 °C...)"
        for ((titulo, valor) in listOf("Punto 4 · Voltajes de tomacorrientes (línea 110 V)" to "124.9 V",
                "Punto 5 · Voltajes de tomacorrientes (línea 220 V)" to "221 V")) {
            compose.onNodeWithText(titulo).performScrollTo().performClick()
            compose.onAllNodesWithText(medida)[0].performScrollTo().performTextInput(valor)
            compose.onAllNodesWithText("Galería")[0].performScrollTo().performClick()
            responderImagen()
            compose.onNodeWithText(titulo).performScrollTo().performClick()
        }
        compose.onNodeWithText("Generar conclusiones vinculadas al reporte (editables)").performScrollTo().performClick()
        compose.onNodeWithText("Firmar", substring = true).performScrollTo().performClick()
        compose.onNodeWithContentDescription("Área de firma").performTouchInput { swipe(centerLeft, centerRight) }
        compose.onNodeWithText("Listo").performClick()
        compose.onNodeWithText("Finalizado").performScrollTo().performClick()
        compose.onNodeWithText("Guardar informe", substring = true).performScrollTo().performClick()

        val inf = prefs.getInformesPreinstalacion().single()
        assertEquals("Clínica Sur", inf.cliente)
        assertEquals("XN-1000", inf.fichaModelo)
        assertEquals("FINALIZADO", inf.estado)
        val medidos = inf.puntos.filter { it.tieneContenido() }
        assertEquals(listOf("124.9 V", "221 V"), medidos.map { it.detalles[0].medida })
        assertTrue(medidos.all { it.detalles[0].fotos.size == 1 })
        assertTrue(inf.conclusiones.startsWith("Se verificaron 2 puntos"))
        assertTrue(inf.firma.isNotBlank())
        compose.onNodeWithText("Clínica Sur").assertExists()
        compose.onNodeWithText("FINALIZADO").assertExists()
    }

    @Test
    fun listaCopiaEdicionYBorrado() {
        prefs.addInformePreinstalacion(informe("Hospital Norte", "FINALIZADO"))
        prefs.addInformePreinstalacion(informe("Clínica Sur", "BORRADOR"))
        sincronizar()
        abrirMenu("Informes de preinstalación")
        compose.onNodeWithText("BORRADOR").assertExists()
        compose.onNodeWithText("FINALIZADO").assertExists()
        val original = prefs.getInformesPreinstalacion()[0]
        assertTrue(original.id > 0)
        // Newest first: card 1 is Hospital Norte. Its copy is a new draft with no server id or photos.
        compose.onAllNodesWithContentDescription("Copiar")[1].performClick()
        compose.onNodeWithText("Editar informe").assertExists()
        elegir("Cliente", "Hospital Norte 2")
        compose.onNodeWithText("Guardar borrador", substring = true).performScrollTo().performClick()
        val lista = prefs.getInformesPreinstalacion()
        assertEquals(3, lista.size)
        val copia = lista[2]
        assertEquals(0L, copia.id)
        assertEquals("Hospital Norte 2", copia.cliente)
        assertEquals("BORRADOR", copia.estado)
        assertEquals("114 cm", copia.puntos[0].detalles[0].medida)
        assertTrue(copia.puntos[0].detalles[0].fotos.isEmpty())
        assertEquals("Hospital Norte", lista[0].cliente)

        // Delete asks first; cancelling keeps the report.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals(3, prefs.getInformesPreinstalacion().size)
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(listOf("Hospital Norte", "Clínica Sur"), prefs.getInformesPreinstalacion().map { it.cliente })
    }

    /** Pixels of the BORRADOR watermark (light red) on the PDF's first page. */
    private fun pixelesRojos(pdf: ByteArray): Int = Loader.loadPDF(pdf).use { doc ->
        val res = doc.getPage(0).resources
        val img = (res.getXObject(res.xObjectNames.first()) as PDImageXObject).image
        var n = 0
        for (y in 0 until img.height step 2) for (x in 0 until img.width step 2) {
            val c = img.getRGB(x, y)
            if (((c shr 16) and 0xff) - ((c shr 8) and 0xff) > 20) n++
        }
        n
    }

    @Test
    fun pdfVerGuardarYCompartir() {
        prefs.addInformePreinstalacion(informe("Hospital Norte", "FINALIZADO"))
        prefs.addInformePreinstalacion(informe("Clínica Sur", "BORRADOR"))
        abrirMenu("Informes de preinstalación")
        val sa = shadowOf(compose.activity)
        // Card 0 is the draft (Clínica Sur), card 1 the finished report.
        menuPdf(0, "Ver PDF sin firma")
        val ver = elegido()!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        val borrador = File(File(context.cacheDir, "compartir"), ver.data!!.lastPathSegment!!).readBytes()
        assertTrue(pixelesRojos(borrador) > 500)

        val destino = File(context.cacheDir, "guardado.pdf")
        menuPdf(1, "Guardar PDF sin firma")
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destino)))
        compose.waitForIdle()
        val final = destino.readBytes()
        assertTrue(Loader.loadPDF(final).use { it.numberOfPages } >= 1)
        assertEquals(0, pixelesRojos(final))

        menuPdf(1, "Compartir PDF sin firma")
        val enviar = elegido()!!
        assertEquals(Intent.ACTION_SEND, enviar.action)
        assertTrue(enviar.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    @Test
    fun firmaEnElServidor() {
        prefs.addInformePreinstalacion(informe("Hospital Norte", "FINALIZADO"))
        abrirMenu("Informes de preinstalación")
        // Never synced: refused.
        menuPdf(0, "Firmar Web")
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)
        menuPdf(0, "Ver PDF Firmado")
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)

        sincronizar()
        compose.waitForIdle()
        assertTrue(prefs.getInformesPreinstalacion()[0].id > 0)
        menuPdf(0, "Firmar Web")
        compose.waitUntil(10_000) { bucle(); ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza") == false }
        val aviso = ShadowToast.getTextOfLatestToast()
        assertTrue(aviso, aviso.startsWith("Firmado por"))
        menuPdf(0, "Ver PDF Firmado")
        var ver: Intent? = null
        compose.waitUntil(10_000) { bucle(); ver = elegido(); ver != null }
        assertEquals(Intent.ACTION_VIEW, ver!!.action)
    }
}
