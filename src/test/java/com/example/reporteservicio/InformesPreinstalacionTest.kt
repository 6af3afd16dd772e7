/*
 * Exercises the pre-installation report screens through the same harness: form entry, copy, edit,
 * delete, PDF output and server signing. Results are checked in prefs, in toasts, in started
 * intents and in PDF content. Reports hold check points whose details carry a measurement, a note
 * and photos; the seeded report fills one point and leaves another empty. Started intents are read
 * through elegido(), which skips past the permission request the app's start also queues. PDF
 * checks count red watermark pixels and, for the signed copy, extract text with PDFTextStripper to
 * confirm which ficha técnica it names.
 */
package com.example.reporteservicio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.reporteservicio.data.DetallePunto
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.InformePreinstalacion
import com.example.reporteservicio.data.PuntoPreinstalacion
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Pre-installation reports: list, form, copy, delete, PDF, signing on the server. */
class InformesPreinstalacionTest : PruebaApp() {
    /**
     * fichaModelo equals modelo here; the signing test changes only modelo to show that the ficha
     * follows fichaModelo. Point one has a detail with a measurement, a note and a photo; point
     * two has only a title.
     */
    private fun informe(cliente: String, estado: String) = InformePreinstalacion(
        responsable = "Ana Pérez", fecha = "10/03/2025", cliente = cliente, marca = "Sysmex", modelo = "XN-1000",
        fichaModelo = "XN-1000", conclusiones = "El área es adecuada", estado = estado,
        puntos = listOf(
            PuntoPreinstalacion(
                titulo = "Accesos y puertas",
                detalles = listOf(DetallePunto("Puerta principal", "114 cm", "permite el ingreso", listOf(FotoInforme(imagenB64(), "Puerta"))))
            ),
            PuntoPreinstalacion(titulo = "Punto de red / LIS")
        )
    )

    /** The intent inside the next chooser started (the app's start also asks for a permission). */
    private fun elegido(): Intent? {
        // Consumes started activities until it finds a chooser and returns the chooser's wrapped
        // intent; every other activity is discarded, and null comes back once the queue is empty.
        while (true) {
            val i = sa.nextStartedActivity ?: return null
            if (i.action == Intent.ACTION_CHOOSER) return i.getParcelableExtra(Intent.EXTRA_INTENT)
        }
    }

    @Test
    fun escribeUnInformeCompleto() {
        // Synced first so the ficha list offers XN-1000 below.
        sincronizar() // brings the fichas técnicas
        abrirMenu("Informes de preinstalación")
        compose.onNodeWithText("No hay informes de preinstalación", substring = true).assertExists()
        // A new report left untouched is not stored.
        compose.onNodeWithContentDescription("Nuevo informe").performClick()
        // Opening a form and leaving it untouched must store nothing.
        volver()
        assertEquals(0, prefs.getInformesPreinstalacion().size)

        compose.onNodeWithContentDescription("Nuevo informe").performClick()
        elegir("Cliente", "Clínica Sur")
        elegir("Modelo", "XN-1000")
        elegir("Ficha técnica del equipo (opcional)", "XN-1000")
        // Picking the ficha shows its brand and model, confirming that the fichas arrived with the
        // sync.
        compose.onNodeWithText("Sysmex XN-1000").assertExists()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val medida = "Medida / valor (114 cm, 124.9 V, 23 °C...)"
        // For points 4 and 5 in turn: open the section by its title, type into the first
        // measurement field, add one gallery photo, then click the title again before the next
        // pass, so that index 0 of each finder is taken to be the open point's field.
        for ((titulo, valor) in listOf("Punto 4 · Voltajes de tomacorrientes (línea 110 V)" to "124.9 V",
                "Punto 5 · Voltajes de tomacorrientes (línea 220 V)" to "221 V")) {
            compose.onNodeWithText(titulo).performScrollTo().performClick()
            compose.onAllNodesWithText(medida)[0].performScrollTo().performTextInput(valor)
            compose.onAllNodesWithText("Galería")[0].performScrollTo().performClick()
            responderImagen()
            compose.onNodeWithText(titulo).performScrollTo().performClick()
        }
        // Generated after both measurements, so the text counts the two filled points and starts
        // with Se verificaron 2 puntos.
        compose.onNodeWithText("Generar conclusiones vinculadas al reporte (editables)").performScrollTo().performClick()
        compose.onNodeWithText("Firmar", substring = true).performScrollTo().performClick()
        trazarFirma()
        compose.onNodeWithText("Finalizado").performScrollTo().performClick()
        compose.onNodeWithText("Guardar informe", substring = true).performScrollTo().performClick()

        val inf = prefs.getInformesPreinstalacion().single()
        assertEquals("Clínica Sur", inf.cliente)
        assertEquals("XN-1000", inf.fichaModelo)
        assertEquals("FINALIZADO", inf.estado)
        // Only points with content are kept; their first detail must hold the typed values in
        // point order and exactly one photo each.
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
        // Same order and sync as the installation list test: prefs index 0 is Hospital Norte,
        // shown as card 1.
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
        // Cancelling the confirmation must leave all three reports.
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals(3, prefs.getInformesPreinstalacion().size)
        // Card 0 is the newest, the copy, so confirming leaves only the two seeded reports.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(listOf("Hospital Norte", "Clínica Sur"), prefs.getInformesPreinstalacion().map { it.cliente })
    }

    @Test
    fun pdfVerGuardarYCompartir() {
        prefs.addInformePreinstalacion(informe("Hospital Norte", "FINALIZADO"))
        prefs.addInformePreinstalacion(informe("Clínica Sur", "BORRADOR"))
        abrirMenu("Informes de preinstalación")
        // Card 0 is the draft (Clínica Sur), card 1 the finished report.
        menuPdf(0, "Ver PDF sin firma")
        val ver = elegido()!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        val borrador = File(File(ctx.cacheDir, "compartir"), ver.data!!.lastPathSegment!!).readBytes()
        assertTrue(pixelesRojos(borrador) > 500)

        val destino = File(ctx.cacheDir, "guardado.pdf")
        menuPdf(1, "Guardar PDF sin firma")
        // The save picker is answered with destino; waitForIdle lets the write finish before
        // reading, and the finished report must show no red pixels.
        responder(destino)
        compose.waitForIdle()
        val final = destino.readBytes()
        assertTrue(Loader.loadPDF(final).use { it.numberOfPages } >= 1)
        assertEquals(0, pixelesRojos(final))

        menuPdf(1, "Compartir PDF sin firma")
        // The share chooser must wrap a SEND intent that carries a stream URI.
        val enviar = elegido()!!
        assertEquals(Intent.ACTION_SEND, enviar.action)
        assertTrue(enviar.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    @Test
    fun firmaEnElServidor() {
        // The ficha is the one the report names, not its model's.
        prefs.addInformePreinstalacion(informe("Hospital Norte", "FINALIZADO").copy(modelo = "XN-1000 Plus"))
        abrirMenu("Informes de preinstalación")
        // Never synced: refused.
        menuPdf(0, "Firmar Web")
        // Never synced, so both server actions are refused with the same toast.
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)
        menuPdf(0, "Ver PDF Firmado")
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)

        sincronizar()
        compose.waitForIdle()
        assertTrue(prefs.getInformesPreinstalacion()[0].id > 0)
        menuPdf(0, "Firmar Web")
        // Waits until the latest toast no longer starts with Sincroniza (a null toast keeps the
        // wait going), then asserts the signing result and uses the real text as the failure
        // message.
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza") == false }
        val aviso = ShadowToast.getTextOfLatestToast()
        assertTrue(aviso, aviso.startsWith("Firmado por"))
        menuPdf(0, "Ver PDF Firmado")
        var ver: Intent? = null
        // elegido runs inside esperar, retrying until a chooser appears; ver is a var because the
        // lambda assigns it.
        esperar { ver = elegido(); ver != null }
        assertEquals(Intent.ACTION_VIEW, ver!!.action)
        // Exactly one file ending in _firmado.pdf must exist in the share folder; single fails if
        // there are none or several.
        val firmado = File(ctx.cacheDir, "compartir").listFiles()!!.single { it.name.endsWith("_firmado.pdf") }
        val texto = Loader.loadPDF(firmado).use { PDFTextStripper().getText(it) }
        assertTrue(texto, texto.contains("Ficha técnica: Sysmex XN-1000"))
    }
}
