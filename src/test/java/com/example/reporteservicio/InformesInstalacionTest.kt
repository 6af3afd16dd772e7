/*
 * Drives the installation-report screens end to end through Compose test finders, and checks the
 * results in the reports read back from prefs, in the list cards, in toasts and in started
 * intents. Each test builds its own state. It either fills the form from an empty list or seeds
 * two reports with informe(), and the order of those additions fixes the card order: the list
 * shows the newest first while prefs keeps insertion order. The PDF test reads bytes written to
 * the cache and counts coloured pixels to tell a draft from a finished report. The signing test
 * relies on sincronizar() giving reports a positive id before any server action is accepted.
 */
package com.example.reporteservicio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.InformeInstalacion
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Installation reports: list, form, copy, delete, PDF, signing on the server. */
class InformesInstalacionTest : PruebaApp() {
    /**
     * Builds a fully filled report with one captioned photo and a signature, varying only client
     * and state, so the list, PDF and signing tests start from complete data.
     */
    private fun informe(cliente: String, estado: String) = InformeInstalacion(
        responsable = "Ana Pérez", fecha = "10/03/2025", cliente = cliente, marca = "Sysmex", modelo = "XN-1000",
        serie = "S-77", trabajos = "Montaje\nPruebas", conclusiones = "Quedó operativo", estado = estado,
        fotos = listOf(FotoInforme(imagenB64(), "Equipo instalado")), firma = imagenB64(),
    )

    /**
     * Opens a new form by clicking the last clickable node, which the test takes to be the
     * floating button; the title check fails fast if some other node came last.
     */
    private fun nuevo() {
        compose.onAllNodes(hasClickAction()).onLast().performClick() // the FAB
        compose.onNodeWithText("Nuevo informe").assertExists()
    }

    @Test
    fun escribeUnInformeCompleto() {
        abrirMenu("Informes de instalación")
        // The empty-state text proves no report exists yet, so the single() read later can only
        // find the one saved here.
        compose.onNodeWithText("No hay informes de instalación", substring = true).assertExists()
        nuevo()
        // An empty report is not stored, and the form says so.
        compose.onNodeWithText("Guardar borrador", substring = true).performScrollTo().performClick()
        // The toast text is read with !!, so a save that shows no toast fails with an exception
        // rather than a failed assertion.
        assertTrue(ShadowToast.getTextOfLatestToast()!!.contains("vacío"))
        assertEquals(0, prefs.getInformesInstalacion().size)

        // Responsible, client, brand and model are compared later as one list in this same order.
        compose.onNodeWithText("Responsable").performTextInput("Ana Pérez")
        elegir("Cliente", "Clínica Sur")
        elegir("Marca", "Sysmex")
        elegir("Modelo", "XN-1000")
        // Typed works, then the standard ones added at the end.
        compose.onNodeWithText("Una actividad por línea", substring = true).performScrollTo().performTextInput("Retiro del equipo anterior")
        compose.onNodeWithText("Generar trabajos estándar").performScrollTo().performClick()
        compose.onNodeWithText("Agregar al final").performClick()
        // The generated conclusion must start with the chosen brand and model, so it is generated
        // only after both were picked.
        compose.onNodeWithText("Generar conclusión").performScrollTo().performClick()
        // Two photos with captions, the second moved up.
        for ((n, pie) in listOf(1 to "Placa de serie", 2 to "Equipo instalado")) {
            compose.onNodeWithText("Galería").performScrollTo().performClick()
            responderImagen()
            compose.onNodeWithText("Pie de foto (Fig $n)").performScrollTo().performTextInput(pie)
        }
        // Index 1 is the second photo's move-up control; afterwards the stored order is Equipo
        // instalado then Placa de serie, as asserted below.
        compose.onAllNodesWithContentDescription("Subir foto")[1].performScrollTo().performClick()
        compose.onNodeWithText("Firmar", substring = true).performScrollTo().performClick()
        trazarFirma()
        // Choosing Finalizado before saving makes the stored state FINALIZADO and the card show
        // it.
        compose.onNodeWithText("Finalizado").performScrollTo().performClick()
        compose.onNodeWithText("Guardar informe", substring = true).performScrollTo().performClick()

        // single() also fails if the earlier empty save had stored anything.
        val inf = prefs.getInformesInstalacion().single()
        assertEquals(listOf("Ana Pérez", "Clínica Sur", "Sysmex", "XN-1000"), listOf(inf.responsable, inf.cliente, inf.marca, inf.modelo))
        val trabajos = inf.trabajos.lines()
        assertEquals("Retiro del equipo anterior", trabajos[0])
        assertTrue(trabajos.size > 3)
        assertTrue(inf.conclusiones.startsWith("Se realizó la instalación del equipo Sysmex XN-1000"))
        assertEquals(listOf("Equipo instalado", "Placa de serie"), inf.fotos.map { it.pie })
        assertTrue(inf.firma.isNotBlank())
        assertEquals("FINALIZADO", inf.estado)
        compose.onNodeWithText("Clínica Sur").assertExists()
        compose.onNodeWithText("FINALIZADO").assertExists()
    }

    @Test
    fun listaCopiaEdicionYBorrado() {
        // Seeded in this order, Hospital Norte is prefs index 0 but the second card; sincronizar
        // gives the reports a server id, which is checked on the original below.
        prefs.addInformeInstalacion(informe("Hospital Norte", "FINALIZADO"))
        prefs.addInformeInstalacion(informe("Clínica Sur", "BORRADOR"))
        sincronizar()
        abrirMenu("Informes de instalación")
        compose.onNodeWithText("BORRADOR").assertExists()
        compose.onNodeWithText("FINALIZADO").assertExists()
        val original = prefs.getInformesInstalacion()[0]
        assertTrue(original.id > 0)
        // Newest first: card 1 is Hospital Norte. Its copy is a new draft with no server id, photos or signature.
        compose.onAllNodesWithContentDescription("Duplicar")[1].performClick()
        compose.onNodeWithText("Editar informe").assertExists()
        elegir("Cliente", "Hospital Norte 2")
        compose.onNodeWithText("Guardar borrador", substring = true).performScrollTo().performClick()
        val lista = prefs.getInformesInstalacion()
        assertEquals(3, lista.size)
        val copia = lista[2]
        // The photo count is turned into a Long so that one list compares the id (0, never synced)
        // and the count (0, photos dropped) at once.
        assertEquals(listOf(0L, 0), listOf(copia.id, copia.fotos.size.toLong()))
        assertEquals(listOf("Hospital Norte 2", "BORRADOR", ""), listOf(copia.cliente, copia.estado, copia.firma))
        assertEquals(listOf(original.id, original.cliente), listOf(lista[0].id, lista[0].cliente))

        // Editing keeps the server id and the creation time.
        val clinica = lista[1]
        // With the copy on top, the cards run copia, Clínica Sur, Hospital Norte, so edit index 1
        // opens Clínica Sur, which is prefs index 1.
        compose.onAllNodesWithContentDescription("Editar")[1].performClick()
        // The field is cleared first so the typed name replaces the old one instead of being
        // appended to it.
        compose.onNodeWithText("Responsable").performTextClearance()
        compose.onNodeWithText("Responsable").performTextInput("Luis Gómez")
        compose.onNodeWithText("Guardar borrador", substring = true).performScrollTo().performClick()
        val editado = prefs.getInformesInstalacion()[1]
        assertEquals("Luis Gómez", editado.responsable)
        // id and creadoEn are compared together: an edit must update the entry in place, not store
        // a new one.
        assertEquals(listOf(clinica.id, clinica.creadoEn), listOf(editado.id, editado.creadoEn))

        // Delete asks first; cancelling keeps the report.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        // Cancelling the confirmation must leave all three reports.
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals(3, prefs.getInformesInstalacion().size)
        // Card 0 is the copy, the newest, so confirming removes it and leaves the two seeded
        // reports in their original order.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        // onNodeWithText matches text, not content description, so this finds the dialog's button
        // rather than the card icons.
        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(listOf("Hospital Norte", "Clínica Sur"), prefs.getInformesInstalacion().map { it.cliente })
    }

    /** Pixels of the first page that are light red (BORRADOR watermark) and blue (the photo). */
    private fun pixeles(pdf: ByteArray) = pixelesRojos(pdf) to pixeles(paginasPdf(pdf)[0], 2) { r, _, b -> b - r > 150 }

    @Test
    fun pdfVerGuardarYCompartir() {
        // Same seeding order as the list test but without sincronizar, so the PDF actions here run
        // on unsynced reports.
        prefs.addInformeInstalacion(informe("Hospital Norte", "FINALIZADO"))
        prefs.addInformeInstalacion(informe("Clínica Sur", "BORRADOR"))
        abrirMenu("Informes de instalación")
        // Card 0 is the draft (Clínica Sur), card 1 the finished report.
        menuPdf(0, "Ver PDF")
        // The started activity wraps the viewer intent under EXTRA_INTENT; the last segment of its
        // data URI names the file written under the cache's compartir folder.
        val ver = sa.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        val borrador = File(File(ctx.cacheDir, "compartir"), ver.data!!.lastPathSegment!!).readBytes()
        // A copy is kept under target for inspection; the assertions use the bytes in memory.
        File("target/informe-instalacion.pdf").writeBytes(borrador)
        val (rojosBorrador, azulesBorrador) = pixeles(borrador)
        // More than 500 light-red pixels mark the draft watermark, and more than 100 blue ones the
        // seeded photo, as counted by pixeles above.
        assertTrue(rojosBorrador > 500)
        assertTrue(azulesBorrador > 100)

        val destino = File(ctx.cacheDir, "guardado.pdf")
        // Saving goes through a picker answered with destino, and waitForIdle lets the write
        // finish before the bytes are read.
        menuPdf(1, "Guardar PDF")
        responder(destino)
        compose.waitForIdle()
        val final = destino.readBytes()
        assertTrue(Loader.loadPDF(final).use { it.numberOfPages } >= 1)
        // Zero red pixels: the finished report carries no watermark.
        assertEquals(0, pixeles(final).first)

        menuPdf(1, "Compartir PDF")
        val enviar = sa.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, enviar.action)
        assertTrue(enviar.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    @Test
    fun firmaEnElServidor() {
        // One finished report that has never been synced, so the server actions must be refused
        // with a toast.
        prefs.addInformeInstalacion(informe("Hospital Norte", "FINALIZADO"))
        abrirMenu("Informes de instalación")
        // Never synced: refused.
        menuPdf(0, "Firmar por Web")
        // The safe call plus == true turns a missing toast into a plain false instead of an
        // exception.
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)
        menuPdf(0, "Ver PDF firmado")
        assertTrue(ShadowToast.getTextOfLatestToast()?.startsWith("Sincroniza primero") == true)

        sincronizar()
        compose.waitForIdle()
        assertTrue(prefs.getInformesInstalacion()[0].id > 0)
        menuPdf(0, "Firmar por Web")
        // Signing is asynchronous; esperar keeps polling until the success toast appears.
        esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Firmado por") == true }
        while (sa.nextStartedActivity != null) Unit // the dashboard's permission request
        menuPdf(0, "Ver PDF firmado")
        // Waits until the signed PDF action has started an activity; peek leaves that activity
        // queued for the next line to take.
        esperar { sa.peekNextStartedActivity() != null }
        val ver = sa.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, ver.action)
        menuPdf(0, "Compartir PDF firmado")
        esperar { sa.peekNextStartedActivity() != null }
        val enviar = sa.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, enviar.action)
    }
}
