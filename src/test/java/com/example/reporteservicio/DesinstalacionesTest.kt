/*
 * Runs the uninstall-sheet screen end to end against two seeded sheets. The tests cover the
 * required-field check, then a full new sheet with peripherals, checklist answers, two signatures
 * and a gallery photo. They also cover copy, edit and delete across syncs, the three PDF actions,
 * and the rule that Excel export needs a synced sheet. Each test opens the screen through abrir,
 * which also empties the queues of started activities, so later intent assertions only see what
 * the test itself triggered. Results are checked through the stored list in prefs, not only on
 * screen.
 */
package com.example.reporteservicio

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.reporteservicio.data.Desinstalacion
import com.example.reporteservicio.data.DesinstalacionItem
import com.example.reporteservicio.data.Responsable
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Hojas de desinstalación (FM-IDE-010): formulario, copia, borrado, PDF y Excel. */
class DesinstalacionesTest : PruebaApp() {
    // Lista guardada: índice 0 Clínica Norte (ya con id del servidor), índice 1 Hospital Sur (id 0).
    override fun prepararDatos(context: Context) {
        val p = UserPreferences(context)
        p.addDesinstalacion(
            Desinstalacion(
                fecha = "01/02/2025", cliente = "Clínica Norte", modelo = "XN-1000", serie = "S-1",
                perifericos = listOf(DesinstalacionItem("Monitor", "BUENO", "1", "LG")),
                checklist = mapOf(Desinstalacion.PASOS_CHECKLIST[0] to "SI"),
                responsableCliente = Responsable("Ana", imagenB64()), fotos = listOf(imagenB64()), id = 77L
            )
        )
        // Only the basic fields are set, so this sheet relies on defaults for peripherals,
        // checklist, signatures and photos.
        p.addDesinstalacion(Desinstalacion(fecha = "03/02/2025", cliente = "Hospital Sur", modelo = "BC-20"))
    }

    /** Abre la pantalla y descarta lo que el dashboard lanzó antes (p. ej. el permiso de notificaciones). */
    private fun abrir() {
        abrirMenu("Desinstalaciones")
        // The loop body is empty: each call in the condition takes one queued activity, and the
        // loop ends when the queue returns null.
        while (sa.nextStartedActivityForResult != null) Unit
        while (sa.nextStartedActivity != null) Unit
    }

    private fun firmar() {
        // This always clicks the first matching button. Called twice in the new-sheet test, it
        // leaves the client and technician signatures filled and logistics blank, as the
        // assertions there expect.
        compose.onAllNodesWithText(" Firmar")[0].performScrollTo().performClick()
        trazarFirma()
        // Waits until the signature is committed before the next step touches the form.
        compose.waitForIdle()
    }

    @Test
    fun hojaNuevaConTablasChecklistFirmasYFoto() {
        abrir()
        compose.onNodeWithText("Clínica Norte").assertExists()
        compose.onNodeWithText("Hospital Sur").assertExists()
        compose.onNodeWithContentDescription("Nueva desinstalación").performClick()

        // Sin cliente no se guarda y el formulario lo dice.
        clic("Guardar")
        // The size check that follows shows the rejected save stored nothing: still only the two
        // seeded sheets.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Nombre del cliente *"))
        assertEquals(2, prefs.getDesinstalaciones().size)

        clic("Nombre del cliente *")
        // A name typed into the search box is kept as free text through "Usar texto" rather than
        // picked from a list.
        compose.onNodeWithText("Buscar o escribir libre").performTextInput("Centro Médico")
        compose.onNodeWithText("Usar texto").performClick()
        clic(" Agregar periférico")
        clic(" Agregar periférico")
        compose.onAllNodesWithText("Periférico")[0].performTextInput("Teclado")
        compose.onAllNodesWithText("Periférico")[1].performTextInput("Mouse")
        // Index 0 of "SI" and index 1 of "NO APLICA" map to checklist steps 0 and 1, which the
        // assertions on checklist later read back.
        compose.onAllNodesWithText("SI")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("NO APLICA")[1].performScrollTo().performClick()
        firmar()
        firmar()

        val foto = File(ctx.cacheDir, "galeria.png")
        // The image is written to cache first so it can be handed back as the gallery picker's
        // answer.
        foto.writeBytes(imagen())
        clic("Elegir de galería")
        responder(foto)
        compose.waitForIdle()
        clic("Guardar")

        compose.onNodeWithText("Centro Médico").assertExists()
        // A new sheet is appended, so last() is the one just saved.
        val d = prefs.getDesinstalaciones().last()
        assertEquals("Centro Médico", d.cliente)
        assertEquals(listOf("Teclado", "Mouse"), d.perifericos.map { it.nombre })
        assertEquals("SI", d.checklist[Desinstalacion.PASOS_CHECKLIST[0]])
        assertEquals("NO APLICA", d.checklist[Desinstalacion.PASOS_CHECKLIST[1]])
        assertTrue(d.responsableCliente.firma.isNotBlank() && d.responsableTecnico.firma.isNotBlank())
        assertTrue(d.responsableLogistica.firma.isBlank())
        assertEquals(1, d.fotos.size)
    }

    @Test
    fun copiarEditarYBorrar() {
        abrir()
        // Tarjetas de la más nueva a la más vieja: Hospital Sur, Clínica Norte.
        compose.onAllNodesWithContentDescription("Copiar")[1].performClick()
        compose.waitForIdle()
        // The copy is stored at once, before the form is closed: it sits at index 2 with id 0, so
        // the server id is not copied. Cancel only closes the form, and the count stays at 3.
        val copia = prefs.getDesinstalaciones()[2]
        assertEquals("Clínica Norte", copia.cliente)
        assertEquals(0L, copia.id)
        assertEquals(1, copia.perifericos.size)
        clic("Cancelar")

        // Ahora: copia (2), Hospital Sur (1), Clínica Norte (0).
        compose.onAllNodesWithContentDescription("Editar")[1].performClick()
        // A sync while the form is open gives Hospital Sur its server id: the save keeps it.
        sincronizar()
        // The sync while the form is open gives the sheet a nonzero id.
        val id = prefs.getDesinstalaciones()[1].id
        assertNotEquals(0L, id)
        compose.onNodeWithText("Hora").performTextClearance()
        compose.onNodeWithText("Hora").performTextInput("10:30")
        clic("Guardar")
        // Checks that the save keeps the edited hour together with the id from that sync.
        assertEquals("10:30" to id, prefs.getDesinstalaciones()[1].let { it.hora to it.id })
        assertEquals(3, prefs.getDesinstalaciones().size)

        // The first delete icon belongs to the newest card, the copy. The text click that follows
        // confirms the dialog.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForIdle()
        assertEquals(listOf(77L to "Clínica Norte", id to "Hospital Sur"), prefs.getDesinstalaciones().map { it.id to it.cliente })
        // The server holds the edited sheet once, under the same id.
        sincronizar()
        // A second sync leaves the list unchanged, so the edit did not create a duplicate entry.
        assertEquals(listOf(77L to "Clínica Norte", id to "Hospital Sur"), prefs.getDesinstalaciones().map { it.id to it.cliente })
    }

    @Test
    fun pdfVerGuardarYCompartir() {
        abrir()
        // Index 1 is the second card, Clínica Norte in newest-first order.
        menuPdf(1, "Ver PDF")
        val ver = elegido(sa.nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("application/pdf", ver.type)
        // single throws unless exactly one PDF was written to the share cache.
        val enCache = File(ctx.cacheDir, "compartir").listFiles()!!.single { it.name.endsWith(".pdf") }
        assertTrue(paginasConTinta(enCache.readBytes()) >= 1)

        menuPdf(1, "Guardar PDF")
        val destino = File(ctx.cacheDir, "guardado.pdf")
        responder(destino)
        compose.waitForIdle()
        assertTrue(paginasConTinta(destino.readBytes()) >= 1)
        // Keeps a copy of the generated PDF under target for inspection outside the test.
        destino.copyTo(File("target/desinstalacion.pdf"), overwrite = true)

        menuPdf(1, "Compartir PDF")
        val compartir = elegido(sa.nextStartedActivity)
        assertEquals(Intent.ACTION_SEND, compartir.action)
        assertTrue(compartir.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(".pdf"))
    }

    @Test
    fun excelSoloTrasSincronizar() {
        abrir()
        fun menuExcel(opcion: String) {
            // Index 0 is the newest card, Hospital Sur, which starts with id 0.
            compose.onAllNodesWithContentDescription("Excel")[0].performClick()
            compose.onNodeWithText(opcion).performClick()
        }
        // Hospital Sur nunca se sincronizó: se rechaza.
        menuExcel("Guardar Excel")
        compose.waitForIdle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Sincroniza primero"))
        // The rejection happens before any save picker is launched.
        assertNull(sa.nextStartedActivityForResult)

        // Syncs directly, outside the UI, and waits for it to finish before checking the new id.
        assertTrue(runBlocking { SyncManager.sync(ctx) }.ok)
        compose.waitForIdle()
        assertNotEquals(0L, prefs.getDesinstalaciones().single { it.cliente == "Hospital Sur" }.id)

        menuExcel("Guardar Excel")
        // Waits up to 10 seconds because the save picker only launches after the workbook is
        // built.
        compose.waitUntil(10_000) { sa.peekNextStartedActivityForResult() != null }
        val destino = File(ctx.cacheDir, "hoja.xlsx")
        responder(destino)
        compose.waitForIdle()
        // An xlsx file is a ZIP archive, so a valid file starts with the ZIP signature "PK".
        assertEquals("PK", String(destino.readBytes().copyOf(2)))
        // Empties the started-activity queue so the peek below only sees the share intent.
        while (sa.nextStartedActivity != null) Unit

        menuExcel("Compartir Excel")
        compose.waitUntil(10_000) { sa.peekNextStartedActivity() != null }
        val compartir = elegido(sa.nextStartedActivity)
        assertEquals(Intent.ACTION_SEND, compartir.action)
        assertTrue(compartir.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(".xlsx"))
    }
}
