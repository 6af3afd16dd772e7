/*
 * Drives the app's screens on Robolectric through the Compose test rule to check the new-request
 * form and the request history end to end. prepararDatos seeds a one-client catalog that
 * autocompletion reads. Each test then types, picks and clicks, and checks both what the screen
 * shows and the records read back through prefs. Sync is checked by advancing the paused main
 * looper past the auto-sync delay and then waiting for SyncManager.ultimaSyncVisible to change.
 * Sending is checked on the started intents: a chooser and a direct intent to a fixed package,
 * both carrying the clipboard text.
 */
package com.example.reporteservicio

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import com.example.reporteservicio.data.ServicioRegistro
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import com.example.reporteservicio.ui.fechaActual
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Nueva solicitud (MAIN) e historial de solicitudes (HISTORIAL). */
class SolicitudesTest : PruebaApp() {

    /**
     * The catalog holds one client, one model and a single serial. The first test relies on that
     * single serial to see S-1 filled in without typing it.
     */
    override fun prepararDatos(context: Context) {
        val p = UserPreferences(context)
        p.addCliente("Clínica Norte")
        p.addEquipo("Clínica Norte", "XN-1000", "S-1")
    }

    /**
     * onNodeWithText needs exactly one node with this exact text, so the click fails if a dropdown
     * entry is missing or repeated.
     */
    private fun tocar(texto: String) = compose.onNodeWithText(texto).performClick()
    /**
     * Called right after a click to get the intent that click launched.
     */
    private fun enviado(): Intent = sa.nextStartedActivity

    @Test
    fun nuevaSolicitudGeneraMensajeHistorialYSync() {
        abrirMenu("Nueva solicitud")
        // Autocompletado: cliente y modelo del catálogo; el modelo con una sola serie la completa.
        escribir("Cliente", "clín")
        tocar("Clínica Norte")
        escribir("Modelo del equipo", "XN")
        tocar("XN-1000")
        compose.onNodeWithText("S-1").assertExists()
        // Categoría CORRECTIVO: visita y servicio pasan a los de ese grupo.
        clic("PLANIFICADO")
        tocar("CORRECTIVO")
        compose.onNodeWithText("ATENCIÓN PERIFÉRICOS").assertExists()
        clic("ATENCIÓN PERIFÉRICOS")
        tocar("SOPORTE TELEFÓNICO")
        escribir("Descripción del problema", "No enciende")
        // Fecha con el calendario: el día 15 del mes mostrado.
        compose.onNodeWithContentDescription("Abrir calendario").performScrollTo()
        // The date field starts on today's date, so clicking that text opens the calendar.
        compose.onNodeWithText(fechaActual()).performClick()
        // The day cell reads "…, 15, …"; the time field ("03:15") is left out.
        compose.onAllNodes(hasText("15", substring = true) and hasClickAction() and !hasText(":", substring = true)).onFirst().performClick()
        tocar("Aceptar")
        // Keeps all but the first three characters of today's date and puts day 15 in front. For
        // example "07/03/2025" gives "15/03/2025", which assumes a two-digit day and one
        // separator.
        val fecha = "15/" + fechaActual().substring(3)
        compose.onNodeWithText(fecha).assertExists()

        // Taken before saving, so the wait below can only pass on a sync that runs after Generar.
        val antes = SyncManager.ultimaSyncVisible.value
        clic("Generar")
        compose.onNodeWithText("Mensaje generado").assertExists()
        // single() throws unless Generar stored exactly one record, so a missing or duplicated
        // save fails here.
        val r = prefs.getHistorial().single()
        assertEquals(
            listOf("Clínica Norte", "XN-1000", "S-1", "CORRECTIVO", "CORRECTIVO", "SOPORTE TELEFÓNICO", "No enciende", fecha),
            listOf(r.cliente, r.modelo, r.serie, r.categoria, r.tipoVisita, r.tipoServicio, r.descripcion, r.fecha)
        )
        // AutoSync sincroniza 8 s después de guardar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // The looper advance runs the delayed sync. waitUntil then allows up to 10 s for the
        // visible sync value to move, and fails the test if it does not.
        compose.waitUntil(10_000) { SyncManager.ultimaSyncVisible.value != antes }

        clic("Copiar")
        val texto = portapapeles()
        // The hour comes from the stored record, which ties the copied message to the saved
        // request and not just to the form fields.
        for (v in listOf("Clínica Norte", "XN-1000", "S-1", "CORRECTIVO", "SOPORTE TELEFÓNICO", "No enciende", fecha, r.hora, "Carla Rojas"))
            assertTrue("$v en $texto", texto.contains(v))
        clic("Enviar a...")
        val elegir = enviado()
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        // The chooser's wrapped intent must carry the same text as the clipboard, so both send
        // paths share one message.
        assertEquals(texto, elegido(elegir).getStringExtra(Intent.EXTRA_TEXT))
        clic("Enviar al técnico")
        val directo = enviado()
        // Unlike Enviar a..., this button targets a fixed package directly, with no chooser.
        assertEquals("com.whatsapp", directo.`package`)
        assertEquals(texto, directo.getStringExtra(Intent.EXTRA_TEXT))

        clic("Nuevo Reporte")
        compose.onNodeWithText("Mensaje generado").assertDoesNotExist()
        // The client text is gone as well, so Nuevo Reporte resets the form and not just the
        // generated message.
        compose.onNodeWithText("Clínica Norte").assertDoesNotExist()
    }

    @Test
    fun descripcionGeneradaPreguntaAntesDeReemplazar() {
        abrirMenu("Nueva solicitud")
        escribir("Cliente", "Clínica Norte")
        escribir("Modelo del equipo", "XN-1000")
        // Vacía: se genera sin preguntar.
        clic("Generar descripci\u00f3n con IA")
        compose.onNodeWithText("Se solicita", substring = true).assertExists()
        // Reads the field's editable text. It must contain the serial S-1 even though only client
        // and model were typed, so the catalog filled it in.
        assertTrue(compose.onNodeWithText("Se solicita", substring = true).fetchSemanticsNode().config[SemanticsProperties.EditableText].text.contains("XN-1000, serie S-1"))
        // Con texto: pregunta; Cancelar lo deja y Reemplazar lo cambia.
        compose.onNodeWithText("Descripción del problema").performTextClearance()
        escribir("Descripción del problema", "Texto mío")
        clic("Generar descripci\u00f3n con IA")
        compose.onNodeWithText("Cancelar").performClick()
        // Cancelar leaves the user's own text untouched.
        compose.onNodeWithText("Texto mío").assertExists()
        clic("Generar descripci\u00f3n con IA")
        compose.onNodeWithText("Reemplazar").performClick()
        // Reemplazar swaps the user's text for a generated one.
        compose.onNodeWithText("Texto mío").assertDoesNotExist()

        // Un registro sin tipo de servicio no se guarda.
        prefs.addServicio(ServicioRegistro("01/01/2025", "10:00", "X", "M", "S", "CORRECTIVO", "CORRECTIVO", ""))
        // History is still empty: generating a description saves nothing, and addServicio refuses
        // the record whose service type is empty.
        assertTrue(prefs.getHistorial().isEmpty())
    }

    @Test
    fun historialListaAbreYBorraLaCorrecta() {
        // Tras el sync del arranque, para que no pise lo guardado aquí.
        compose.waitForIdle()
        runBlocking { SyncManager.sync(ctx) }
        prefs.addServicio(ServicioRegistro("01/02/2025", "09:00", "Clínica Norte", "XN-1000", "S-1", "PLANIFICADO", "PREVENTIVOS", "MANTENIMIENTO PREVENTIVO", "Vieja"))
        prefs.addServicio(ServicioRegistro("03/02/2025", "11:00", "Hospital Sur", "BC-20", "B-9", "CORRECTIVO", "CORRECTIVO", "CORRECTIVO", "Nueva"))
        // The second sync pushes the two records just added and must report success.
        assertTrue(runBlocking { SyncManager.sync(ctx) }.ok)
        abrirMenu("Historial de solicitudes")
        // La más reciente primero.
        val arriba = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(arriba("Hospital Sur") < arriba("Clínica Norte"))

        // Detalle: copiar y reenviar por los dos caminos.
        clic("Hospital Sur")
        compose.onNodeWithContentDescription("Copiar solicitud al portapapeles").performClick()
        val texto = portapapeles()
        assertTrue(texto, texto.contains("Hospital Sur") && texto.contains("B-9") && texto.contains("Nueva"))
        // The detail's share button has neither text nor content description, so it is matched by
        // Role.Button with both absent. onNode fails if more than one such button exists.
        val sinEtiqueta = SemanticsMatcher("botón sin etiqueta") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
                it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }
        compose.onNode(sinEtiqueta).performClick()
        // Solo texto takes the direct path to the fixed package.
        compose.onNodeWithText("Solo texto").performClick()
        val directo = enviado()
        assertEquals("com.whatsapp", directo.`package`)
        assertEquals(texto, directo.getStringExtra(Intent.EXTRA_TEXT))
        compose.onNode(sinEtiqueta).performClick()
        // This entry goes through the chooser instead.
        compose.onNodeWithText("Informe y evidencias (abre selector)").performClick()
        assertEquals(texto, elegido(enviado()).getStringExtra(Intent.EXTRA_TEXT))
        tocar("Cerrar")

        // Borrar la de abajo (la más antigua) deja la nueva.
        compose.onAllNodesWithContentDescription("Eliminar solicitud")[1].performClick()
        // The delete only happens after the confirmation dialog's Eliminar.
        compose.onNodeWithText("Eliminar").performClick()
        assertEquals(listOf("Hospital Sur"), prefs.getHistorial().map { it.cliente })
        compose.onNodeWithText("Clínica Norte").assertDoesNotExist()

        // The delete reaches the server by itself about 8 s later: a new phone gets only the new one.
        val antes = SyncManager.ultimaSyncVisible.value
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        // A longer 15 s window than in the first test; the test fails if no sync follows the
        // delete.
        compose.waitUntil(15_000) { SyncManager.ultimaSyncVisible.value != antes }
        // Wiping local data and logging in again acts as a new phone. Getting only Hospital Sur
        // back proves the delete reached the server.
        prefs.clearAll()
        assertTrue(runBlocking { SyncManager.login(ctx, servidor.url(), "admin@example.com", "admin789") }.ok)
        sincronizar()
        assertEquals(listOf("Hospital Sur"), prefs.getHistorial().map { it.cliente })
    }
}
