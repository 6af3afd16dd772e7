/*
 * Drives the app's note-style screens through the Compose UI under Robolectric: access notes per
 * device, Aranda entries, the client and unit admin screen, and maintenance checklist templates
 * and their filled runs. Each test opens its screen from the drawer and acts as the user would. It
 * then checks the results from outside the UI: what UserPreferences holds, the intents the
 * activity started, the clipboard and the latest toast. prepararDatos runs before the activity
 * exists, so its units and its BC-20 template are already on screen when the admin and checklist
 * tests start.
 */
package com.example.reporteservicio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.reporteservicio.data.ChecklistPlantilla
import com.example.reporteservicio.data.UserPreferences
import com.example.reporteservicio.net.SyncManager
import com.example.reporteservicio.ui.Grupo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Claves de equipos, Aranda, administrar clientes y checklists de MP. */
class NotasTest : PruebaApp() {

    /**
     * Two series under the same client and model give administrarClientes one client with two
     * units to rename, edit and trim. The Hospital Luna unit and the three-step BC-20 template are
     * what ejecutarChecklist fills, with Lubricar as the step it leaves unmarked.
     */
    override fun prepararDatos(context: Context) {
        val p = UserPreferences(context)
        p.addEquipo("Clínica Sol", "XN-1000", "SN-777")
        p.addEquipo("Clínica Sol", "XN-1000", "SN-888")
        p.addEquipo("Hospital Luna", "BC-20", "SN-BC1")
        p.savePlantilla(ChecklistPlantilla("BC-20", listOf("Limpiar", "Lubricar", "Calibrar")))
    }


    @Test
    fun clavesDeEquipos() {
        abrirMenu("Claves de equipos")
        // Nota para todos, con foto elegida de la galería.
        compose.onNodeWithContentDescription("Nueva clave").performClick()
        escribir("Equipo", "Router Lab"); escribir("Usuario", "admin"); escribir("Clave", "secreto1")
        // The photo button starts an activity for result. A real 60x40 red PNG is written to the
        // cache and returned through responder, and the button then reads " Cambiar foto".
        clic(" Agregar foto")
        val png = File(ctx.cacheDir, "foto.png")
        png.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        responder(png)
        compose.onNodeWithText(" Cambiar foto").assertExists()
        clic("Guardar")
        // Nota personal.
        compose.onNodeWithContentDescription("Nueva clave").performClick()
        clic("Personal")
        escribir("Equipo", "Mi PC"); escribir("Usuario", "yo"); escribir("Clave", "pc123")
        clic("Guardar")
        assertEquals(setOf("todos", "personal"), prefs.getNotas().map { it.alcance }.toSet())

        // Pestañas y búsqueda.
        compose.onNodeWithText("Router Lab").assertExists(); compose.onNodeWithText("Mi PC").assertDoesNotExist()
        // Each tab lists one scope only. This one shows the personal note and hides the shared
        // one, while "Notas cliente" does the opposite.
        clic("Emails cliente")
        compose.onNodeWithText("Mi PC").assertExists(); compose.onNodeWithText("Router Lab").assertDoesNotExist()
        clic("Notas cliente")
        escribir("Buscar por equipo o usuario", "zzz")
        compose.onNodeWithText("Router Lab").assertDoesNotExist()
        // "zzz" matched nothing, while "ADMIN" finds the note whose usuario is "admin", so the
        // search ignores case.
        reescribir("Buscar por equipo o usuario", "ADMIN")
        compose.onNodeWithText("Router Lab").assertExists()

        // Editar.
        compose.onNodeWithContentDescription("Editar").performClick()
        reescribir("Usuario", "root")
        clic("Guardar")
        assertEquals("root", prefs.getNotas().first { it.equipo == "Router Lab" }.usuario)
        // After the edit the user is "root", which "ADMIN" no longer matches. Searching "router"
        // matches the equipo instead and keeps the card visible for the buttons below.
        reescribir("Buscar por equipo o usuario", "router")

        // Copiar.
        compose.onNodeWithContentDescription("Copiar usuario y clave").performClick()
        assertEquals("Usuario: root\nClave: secreto1", portapapeles())

        // WhatsApp con imagen y solo texto.
        compose.onNodeWithContentDescription("Enviar por WhatsApp").performClick()
        // "Con imagenes" sends one intent to the messaging app's package. Its text marks each
        // label with asterisks, and its stream points at a copy of the photo named
        // clave_equipo.jpg under cache/compartir, which must be non-empty.
        clic("Con imagenes")
        val conImg = sa.nextStartedActivity
        assertEquals("com.whatsapp", conImg.`package`)
        assertTrue(conImg.getStringExtra(Intent.EXTRA_TEXT)!!.contains("*Clave:* secreto1"))
        val uri = conImg.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("clave_equipo.jpg", uri.lastPathSegment)
        assertTrue(File(File(ctx.cacheDir, "compartir"), "clave_equipo.jpg").length() > 0)
        compose.onNodeWithContentDescription("Enviar por WhatsApp").performClick()
        clic("Solo texto")
        assertNull(sa.nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Ver la foto en grande y cerrarla.
        compose.onNodeWithContentDescription("Foto adjunta (toca para ampliar)").performClick()
        compose.onNodeWithContentDescription("Imagen de la clave").performClick()
        compose.onNodeWithContentDescription("Imagen de la clave").assertDoesNotExist()

        // Borrar, tras confirmar.
        compose.onNodeWithContentDescription("Eliminar").performClick()
        // The row's Eliminar icon only opens a confirmation. This second Eliminar, the dialog's
        // button, deletes the note, leaving the personal one and one entry in getNotasEliminadas.
        clic("Eliminar")
        assertEquals(listOf("Mi PC"), prefs.getNotas().map { it.equipo })
        assertEquals(1, prefs.getNotasEliminadas().length())
    }

    @Test
    fun aranda() {
        abrirMenu("Aranda")
        compose.onNodeWithContentDescription("Nueva entrada").performClick()
        // Guardar stays disabled while Cliente * is empty or blank: neither a Modelo alone nor
        // three spaces enable it.
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        escribir("Modelo", "XN-1000")
        escribir("Cliente *", "   ")
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        reescribir("Cliente *", "Clínica Sol"); escribir("Contacto", "Ana")
        compose.onNodeWithText("Guardar").assertIsEnabled().performClick()
        compose.onNodeWithContentDescription("Nueva entrada").performClick()
        escribir("Cliente *", "Hospital Luna"); escribir("Correo", "luna@example.com")
        clic("Guardar")
        compose.onNodeWithText("Hospital Luna").assertExists()

        // Entries are listed in the order they were added, so Editar[0] opens Clínica Sol and
        // Eliminar[1] below removes Hospital Luna.
        compose.onAllNodesWithContentDescription("Editar")[0].performClick()
        escribir("Teléfono", "555-1234")
        clic("Guardar")
        compose.onNodeWithText("Teléfono: 555-1234").assertExists()

        compose.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        clic("Eliminar")
        // The edit added telefono and kept the modelo typed at creation, and the deleted entry is
        // gone from getArandas.
        val quedan = prefs.getArandas()
        assertEquals(listOf("Clínica Sol"), quedan.map { it.cliente })
        assertEquals("555-1234", quedan[0].telefono)
        assertEquals("XN-1000", quedan[0].modelo)
    }

    @Test
    fun administrarClientes() {
        abrirMenu("Administrar clientes")
        escribir("Buscar por cliente, modelo o serie", "SN-777")
        compose.onNodeWithText("Clínica Sol").assertExists()
        compose.onNodeWithText("Hospital Luna").assertDoesNotExist()

        // The first ✎ edits the client itself. The rename carries both series over to the new
        // name, in their order.
        compose.onAllNodesWithText("✎")[0].performClick()
        reescribir("Nombre del cliente", "Clínica Sol Norte")
        clic("Guardar")
        assertTrue("Clínica Sol Norte" in prefs.getClientes())
        assertEquals(listOf("SN-777", "SN-888"), prefs.getSeries("Clínica Sol Norte", "XN-1000"))

        // The second ✎ belongs to the first unit, SN-777, and its new serie takes the same place
        // in the list.
        compose.onAllNodesWithText("✎")[1].performClick()
        reescribir("Serie", "SN-779")
        clic("Guardar")
        // The filter still says SN-777, which the renamed unit no longer matches. "Sol" keeps all
        // of the client's rows on screen, so 🗑[2] lands on the SN-888 unit.
        reescribir("Buscar por cliente, modelo o serie", "Sol")
        assertEquals(listOf("SN-779", "SN-888"), prefs.getSeries("Clínica Sol Norte", "XN-1000"))

        // Borrar una unidad quita solo esa serie.
        compose.onAllNodesWithText("🗑")[2].performClick()
        clic("Eliminar")
        assertEquals(listOf("SN-779"), prefs.getSeries("Clínica Sol Norte", "XN-1000"))
    }

    @Test
    fun plantillasDeChecklist() {
        abrirMenu("Checklists de MP")
        // Each "Agregar paso" adds the next numbered field, so the three steps go into Paso 1 to
        // Paso 3.
        clic("Nueva plantilla")
        escribir("Modelo del equipo (ej. SC5-23L, Norwalk)", "XN-1000")
        escribir("Paso 1", "Limpiar sonda")
        clic("Agregar paso"); escribir("Paso 2", "Cambiar filtro")
        clic("Agregar paso"); escribir("Paso 3", "Probar")
        clic("Guardar plantilla")
        assertEquals(3, prefs.getPlantilla("XN-1000")!!.pasos.size)
        compose.onNodeWithText("XN-1000").assertExists()

        // Editar, cambiando el modelo: la plantilla vieja desaparece.
        compose.onAllNodesWithContentDescription("Editar")[1].performClick()
        // Editar[1] is the XN-1000 template, listed after the seeded BC-20. Saving it under
        // XN-2000 removes the XN-1000 key instead of keeping both, and step three's text changes
        // in place.
        reescribir("Modelo del equipo (ej. SC5-23L, Norwalk)", "XN-2000")
        reescribir("Paso 3", "Probar con control")
        clic("Guardar plantilla")
        assertNull(prefs.getPlantilla("XN-1000"))
        assertEquals("Probar con control", prefs.getPlantilla("XN-2000")!!.pasos[2])

        compose.onAllNodesWithContentDescription("Eliminar")[1].performClick()
        clic("Eliminar")
        assertEquals(listOf("BC-20"), prefs.getPlantillas().map { it.modelo })
    }

    @Test
    fun ejecutarChecklist() {
        abrirMenu("Checklists de MP")
        compose.onNodeWithContentDescription("Llenar checklist").performClick()
        compose.onNodeWithText("MP BC-20").assertExists()
        // Sin actividades marcadas no se genera.
        clic("Generar reporte")
        assertEquals("Marca al menos una actividad realizada", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getHistorial().isEmpty())

        escribir("Cliente", "Hospital Luna")
        compose.onNodeWithText("SN-BC1").assertExists() // serie tomada del equipo guardado
        // Marking Limpiar and Calibrar leaves Lubricar, the middle step, unmarked, and the message
        // later shows it with ❌.
        clic("Limpiar"); clic("Calibrar")
        // Generating the report also starts a sync. The value read here is compared after the
        // save, and the wait ends once that sync has updated ultimaSyncVisible.
        val antes = SyncManager.ultimaSyncVisible.value
        clic("Generar reporte")
        compose.onNodeWithText("Mensaje generado").assertExists()
        val r = prefs.getHistorial().single()
        assertEquals(listOf("Hospital Luna", "BC-20", "SN-BC1"), listOf(r.cliente, r.modelo, r.serie))
        assertEquals(listOf(Grupo.PLANIFICADO.label, "PREVENTIVOS", "MANTENIMIENTO PREVENTIVO"), listOf(r.categoria, r.tipoVisita, r.tipoServicio))
        compose.waitUntil(10_000) { SyncManager.ultimaSyncVisible.value != antes }

        clic("Copiar mensaje")
        val texto = portapapeles()
        assertTrue(texto, texto.contains("✅ Limpiar") && texto.contains("❌ Lubricar") && texto.contains("✅ Calibrar"))
        // Each of the two buttons starts an ACTION_SEND for its own package, whose text equals the
        // copied message exactly.
        for ((boton, paquete) in listOf("WhatsApp" to "com.whatsapp", "WhatsApp Business" to "com.whatsapp.w4b")) {
            clic(boton)
            val enviado = sa.nextStartedActivity
            assertEquals(Intent.ACTION_SEND to paquete, enviado.action to enviado.`package`)
            assertEquals(texto, enviado.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
