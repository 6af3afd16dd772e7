/*
 * Checks the peripheral-movement screens for PM-ST-013: a new movement with peripherals, photos
 * and a signature, then copying, editing and deleting, then the PDF actions. prepararDatos seeds
 * an equipment record with its brand plus two saved movements before the app starts. Each test
 * therefore opens a list of two cards, newest first, over a prefs list kept in insertion order.
 * PDF bytes are judged by revisar, which counts the inked pages and the red watermark pixels.
 */
package com.example.reporteservicio

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.reporteservicio.data.EquipoDatos
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.MovimientoPerifericos
import com.example.reporteservicio.data.PerifericoMovimiento
import com.example.reporteservicio.data.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Movimientos de periféricos (PM-ST-013): formulario, copia, edición, borrado y PDF. */
class MovimientosTest : PruebaApp() {
    // Guardados: 0 Hospital Sur (BORRADOR, id 55), 1 Clínica Norte (FINALIZADO, con foto y firma).
    override fun prepararDatos(context: Context) {
        // Seeds through its own UserPreferences on the given context. The equipment data gives
        // brand Sysmex, which the saved peripheral row for XN-1000 is later expected to carry.
        val p = UserPreferences(context)
        p.addEquipo("Clínica Andes", "XN-1000", "S1")
        p.saveEquipoDatos(EquipoDatos("Clínica Andes", "XN-1000", "S1", "", "", marca = "Sysmex"))
        // Hospital Sur is a draft with the fixed id 55; Clínica Norte is finished with a photo and
        // a signature, and is added last, so it becomes the first card.
        p.addMovimientoPerifericos(MovimientoPerifericos(cliente = "Hospital Sur", motivo = "Reparación",
            perifericos = listOf(PerifericoMovimiento("BC-20", "GP9", "X1", "Mindray")), fechaMovimiento = "01/02/2025", id = 55L))
        val b64 = imagenB64()
        p.addMovimientoPerifericos(MovimientoPerifericos(cliente = "Clínica Norte", perifericos = listOf(PerifericoMovimiento("XN-1000")),
            fotos = listOf(FotoInforme(b64, "Frente")), firma = b64, ingeniero = "Ing. Ruiz", fechaMovimiento = "02/02/2025", estado = "FINALIZADO"))
    }

    @Test
    fun movimientoNuevoConPerifericosFotosYFirma() {
        abrirMenu("Movimiento de periféricos")
        compose.onNodeWithContentDescription("Nuevo movimiento").performClick()
        clic("Nombre")
        compose.onNodeWithText("Clínica Andes").performClick()
        // Adds two empty peripheral rows: row 0 picks the seeded XN-1000, and row 1 takes free
        // text through Usar texto.
        clic(" Agregar periférico")
        clic(" Agregar periférico")
        compose.onAllNodesWithText("Modelo")[0].performScrollTo().performClick()
        compose.onNodeWithText("XN-1000").performClick()
        compose.onAllNodesWithText("Modelo")[1].performScrollTo().performClick()
        compose.onNodeWithText("Buscar").performTextInput("Monitor LG")
        compose.onNodeWithText("Usar texto").performClick()
        // Only row 0 gets a GP code; row 1 keeps its defaults, so it compares equal to
        // PerifericoMovimiento("Monitor LG").
        compose.onAllNodesWithText("Código GP")[0].performScrollTo().performTextInput("GP-1")
        escribir("Motivo del movimiento", "Traslado a otra sede")
        escribir("Destino / entrega (ej. Entregar en bodega Quito)", "Bodega Quito")
        // Each pass writes a fresh image file to the cache and answers the gallery picker with it;
        // waitForIdle lets the photo load before the next pass.
        repeat(2) { i ->
            val foto = File(ctx.cacheDir, "galeria$i.png").apply { writeBytes(imagen()) }
            clic(" Galería")
            responder(foto)
            compose.waitForIdle()
        }
        escribir("Pie de foto (Fig 1)", "Frente")
        escribir("Pie de foto (Fig 2)", "Placa de serie")
        clic(" Firmar")
        trazarFirma()
        clic("Finalizado")
        clic(" Guardar movimiento")

        // Index 2, because the two seeded movements come first in prefs.
        val m = prefs.getMovimientosPerifericos()[2]
        assertEquals("Clínica Andes", m.cliente)
        assertEquals(listOf(PerifericoMovimiento("XN-1000", "GP-1", "", "Sysmex"), PerifericoMovimiento("Monitor LG")), m.perifericos)
        assertEquals("Traslado a otra sede" to "Bodega Quito", m.motivo to m.destino)
        assertEquals(listOf("Frente", "Placa de serie"), m.fotos.map { it.pie })
        assertTrue(m.firma.isNotBlank())
        assertEquals("FINALIZADO", m.estado)
        compose.onNodeWithText("Clínica Andes").assertExists()
        // The cards now show one draft and two finished movements.
        compose.onNodeWithText("BORRADOR").assertExists()
        assertEquals(2, compose.onAllNodesWithText("FINALIZADO").fetchSemanticsNodes().size)
    }

    @Test
    fun copiarEditarYBorrar() {
        abrirMenu("Movimiento de periféricos")
        // Tarjetas de la más nueva a la más vieja: Clínica Norte, Hospital Sur.
        compose.onAllNodesWithContentDescription("Copiar")[1].performClick()
        compose.waitForIdle()
        val copia = prefs.getMovimientosPerifericos()[2]
        assertEquals(Triple("Hospital Sur", 0L, "BORRADOR"), Triple(copia.cliente, copia.id, copia.estado))
        assertEquals(listOf("BC-20"), copia.perifericos.map { it.modelo })
        compose.onNodeWithContentDescription("Guardar y volver").performClick()
        // Leaving through Guardar y volver must not add a second entry, so the count stays at
        // three.
        assertEquals(3, prefs.getMovimientosPerifericos().size)

        // Ahora: copia (2), Clínica Norte (1), Hospital Sur (0).
        compose.onAllNodesWithContentDescription("Editar")[2].performClick()
        // Matching both the set-text action and the label makes the clearance hit the editable
        // field and not some other node with that text.
        compose.onNode(hasSetTextAction() and hasText("Motivo del movimiento")).performScrollTo().performTextClearance()
        escribir("Motivo del movimiento", "Cambio de sede")
        clic(" Guardar borrador")
        assertEquals("Cambio de sede" to 55L, prefs.getMovimientosPerifericos()[0].let { it.motivo to it.id })

        // Card 0 is the copy. After confirming, prefs keeps ids 55 and 0: Hospital Sur and Clínica
        // Norte, whose seeded id was never set.
        compose.onAllNodesWithContentDescription("Eliminar")[0].performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForIdle()
        assertEquals(listOf(55L, 0L), prefs.getMovimientosPerifericos().map { it.id })
        assertEquals(listOf("Hospital Sur", "Clínica Norte"), prefs.getMovimientosPerifericos().map { it.cliente })
    }

    /** Páginas con tinta y píxeles de la marca de agua roja "BORRADOR". */
    private fun revisar(bytes: ByteArray) =
        paginasConTinta(bytes) to paginasPdf(bytes).sumOf { pixeles(it, 3) { r, g, b -> r - g > 20 && r - b > 20 } }

    @Test
    fun pdfVerGuardarYCompartirConBorrador() {
        abrirMenu("Movimiento de periféricos")
        // Tarjeta 0: Clínica Norte (finalizado), 1: Hospital Sur (borrador).
        menuPdf(0, "Ver PDF")
        val ver = elegido(sa.nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW to "application/pdf", ver.action to ver.type)
        // The shared file is found by its PM-ST-013_Cl prefix; single fails if more than one file
        // matches.
        val pdf = File(ctx.cacheDir, "compartir").listFiles()!!.single { it.name.startsWith("PM-ST-013_Cl") }
        val (tinta, rojos) = revisar(pdf.readBytes())
        assertTrue(tinta >= 1)
        assertEquals(0, rojos)
        pdf.copyTo(File("target/movimiento.pdf"), overwrite = true)

        // Hospital Sur is a draft exported through the picker to destino; the file must have ink
        // and a red watermark.
        menuPdf(1, "Guardar/Exportar PDF")
        val destino = File(ctx.cacheDir, "guardado.pdf")
        responder(destino)
        compose.waitForIdle()
        val borrador = revisar(destino.readBytes())
        assertTrue(borrador.first >= 1 && borrador.second > 0)

        menuPdf(1, "Compartir PDF")
        val compartir = elegido(sa.nextStartedActivity)
        assertEquals(Intent.ACTION_SEND, compartir.action)
        // The shared stream URI must end in .pdf.
        assertTrue(compartir.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(".pdf"))
    }
}
