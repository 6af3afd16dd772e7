/*
 * Exercises the Preventivos screen against four entries stored relative to today. It covers month
 * paging in the list and the calendar with each entry's status, adding, editing, marking done and
 * deleting, and importing a schedule from an .xlsx file. The test builds that file itself as a
 * bare zip holding a workbook, its relationships and one sheet per map entry, all cells as inline
 * strings. Results are read from getPreventivos, which keeps insertion order, so the seeded
 * entries sit at indices 0 to 3 and new ones are appended.
 */
package com.example.reporteservicio

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.reporteservicio.data.Preventivo
import com.example.reporteservicio.data.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Preventivos por mes (lista y calendario), alta/edición/realizado/borrado e importación de un cronograma. */
class PreventivosTest : PruebaApp() {
    /**
     * Locale.US keeps the output in ASCII digits whatever the default locale is.
     */
    private fun fecha(c: Calendar) = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.time)
    /**
     * Going to day 1 before adding months means the result never depends on today's day of the
     * month. mes(1, 28) is the 28th of next month and mes(-1, 1) the 1st of last month, and the
     * 28th exists in every month.
     */
    private fun mes(delta: Int, dia: Int) = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, delta); set(Calendar.DAY_OF_MONTH, dia) }
    private val hoy = fecha(Calendar.getInstance())
    /**
     * Every entry shares the model, the serie and the planned-maintenance types; only the client,
     * date, aviso days and done flag vary.
     */
    private fun mp(cliente: String, f: String, dias: Int, hecho: Boolean = false) =
        Preventivo(cliente, "XN-1000", "S1", "PLANIFICADO", "PREVENTIVOS", "MANTENIMIENTO PREVENTIVO", "", f, "", dias, hecho)

    // 0 Pronto (hoy, aviso 3 días), 1 Hecha (hoy), 2 Futura (mes siguiente), 3 Vencida (mes anterior).
    override fun prepararDatos(context: Context) {
        val p = UserPreferences(context)
        p.addPreventivo(mp("Clínica Pronto", hoy, 3))
        p.addPreventivo(mp("Clínica Hecha", hoy, 3, hecho = true))
        p.addPreventivo(mp("Clínica Futura", fecha(mes(1, 28)), 3))
        p.addPreventivo(mp("Clínica Vencida", fecha(mes(-1, 1)), 3))
    }

    private fun hay(texto: String) = compose.onNodeWithText(texto).assertExists()
    private fun noHay(texto: String) = compose.onNodeWithText(texto).assertDoesNotExist()
    /**
     * Finds the control whose sibling carries the client's text. It searches the unmerged tree,
     * where a row's text and its controls stay separate sibling nodes.
     */
    private fun junto(m: SemanticsMatcher, cliente: String) =
        compose.onNode(m and hasAnySibling(hasText(cliente)), useUnmergedTree = true)

    @Test
    fun listaYCalendarioPorMesConEstados() {
        // In the current month, Pronto, dated today with a three-day aviso, reads PRONTO, and
        // Hecha reads REALIZADO. ▶ moves one month ahead, and two ◀ land on the previous month,
        // where the overdue entry reads VENCIDO.
        abrirMenu("Preventivos")
        hay("Clínica Pronto"); hay("PRONTO"); hay("Clínica Hecha"); hay("REALIZADO"); noHay("Clínica Futura")
        compose.onNodeWithText("▶").performClick()
        hay("Clínica Futura"); hay("PROGRAMADO"); noHay("Clínica Pronto")
        compose.onNodeWithText("◀").performClick()
        compose.onNodeWithText("◀").performClick()
        hay("Clínica Vencida"); hay("VENCIDO"); noHay("Clínica Futura")

        // The calendar opens on the month the list last showed, the previous one, and ▶ moves it
        // forward like the list. Its entries sit in a scrolling area, hence the scrolls before
        // checking.
        compose.onNodeWithContentDescription("Ver calendario").performClick()
        hay("X")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Clínica Vencida"))
        compose.onNodeWithText("▶").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Clínica Pronto"))
        hay("PRONTO"); noHay("Clínica Vencida")
    }

    @Test
    fun agregarEditarRealizarYBorrar() {
        abrirMenu("Preventivos")
        compose.onNodeWithContentDescription("Nuevo preventivo").performClick()
        compose.onNodeWithText("Cliente").performTextInput("Hospital Nuevo")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        // The four seeded entries come first, so the new one is at index 4, and a new entry's date
        // defaults to today.
        val nuevo = prefs.getPreventivos()[4]
        assertEquals("Hospital Nuevo" to hoy, nuevo.cliente to nuevo.fecha)
        hay("Hospital Nuevo")

        // Tapping a row opens its edit form. The aviso field is cleared before typing, so 10
        // replaces the old 3 instead of adding to it.
        compose.onNodeWithText("Clínica Pronto").performClick()
        compose.onNodeWithText("Próxima revisión en (días)").performScrollTo().performTextClearance()
        compose.onNodeWithText("Próxima revisión en (días)").performTextInput("10")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitForIdle()
        assertEquals(10, prefs.getPreventivos()[0].diasAviso)

        junto(isToggleable(), "Clínica Pronto").performClick()
        compose.waitForIdle()
        assertTrue(prefs.getPreventivos()[0].realizado)

        // The delete target is the clickable node holding the Eliminar icon in Hecha's row. The
        // dialog's Eliminar then confirms, and the remaining entries keep their order.
        junto(hasClickAction() and hasAnyChild(hasContentDescription("Eliminar")), "Clínica Hecha").performClick()
        compose.onNodeWithText("Eliminar").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Clínica Pronto", "Clínica Futura", "Clínica Vencida", "Hospital Nuevo"), prefs.getPreventivos().map { it.cliente })
        noHay("Clínica Hecha")
    }

    private fun celda(ref: String, v: String) = """<c r="$ref" t="inlineStr"><is><t>$v</t></is></c>"""
    /**
     * Cells are named by column letter plus 1-based row, with 'A' + j giving the letter, so row
     * index 1 and column index 3 become D2. Empty strings write no cell, which keeps later cells
     * in their own columns.
     */
    private fun hoja(filas: List<List<String>>) = "<worksheet><sheetData>" + filas.mapIndexed { i, f ->
        "<row r=\"${i + 1}\">" + f.mapIndexed { j, v -> if (v.isEmpty()) "" else celda("${'A' + j}${i + 1}", v) }.joinToString("") + "</row>"
    }.joinToString("") + "</sheetData></worksheet>"

    /**
     * Sheet i is declared in the workbook with relationship rId(i+1), which the rels entry maps to
     * worksheets/sheet(i+1).xml. Sheets are written in key order, which linkedMapOf at the call
     * keeps.
     */
    private fun xlsx(archivo: File, hojas: Map<String, List<List<String>>>) = ZipOutputStream(archivo.outputStream()).use { z ->
        fun entrada(n: String, s: String) { z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()); z.closeEntry() }
        val nombres = hojas.keys.toList()
        entrada("xl/workbook.xml", "<workbook xmlns:r=\"r\"><sheets>" + nombres.mapIndexed { i, n ->
            "<sheet name=\"$n\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"/>" }.joinToString("") + "</sheets></workbook>")
        entrada("xl/_rels/workbook.xml.rels", "<Relationships>" + nombres.indices.joinToString("") {
            "<Relationship Id=\"rId${it + 1}\" Target=\"worksheets/sheet${it + 1}.xml\"/>" } + "</Relationships>")
        nombres.forEachIndexed { i, n -> entrada("xl/worksheets/sheet${i + 1}.xml", hoja(hojas.getValue(n))) }
    }

    // El resultado del parseo vuelve al hilo principal: se deja correr su cola mientras se espera.

    private fun importar(archivo: File) {
        compose.onNodeWithContentDescription("Más opciones").performClick()
        compose.onNodeWithText("Importar cronograma (.xlsx)").performClick()
        responder(archivo)
    }

    @Test
    fun importarCronogramaDeUnaHojaEIngeniero() {
        abrirMenu("Preventivos")
        // A text file with an .xlsx name fails to parse. The wait runs the main looper until the
        // failure toast appears, and nothing is added.
        val malo = File(ctx.cacheDir, "notas.xlsx").apply { writeText("esto no es un excel") }
        importar(malo)
        esperar { ShadowToast.getTextOfLatestToast()?.contains("No se pudo importar") == true }
        assertEquals(4, prefs.getPreventivos().size)

        val cab = listOf("MARCA", "MODELO", "SERIE", "CLIENTE", "ASIGNADO A", "FECHA")
        val archivo = File(ctx.cacheDir, "cronograma.xlsx")
        // ENERO has its header in row 1, and FEBRERO has it one row lower under a title. Clínica
        // Cuatro is assigned to a different engineer, so choosing the first engineer leaves it
        // out.
        xlsx(archivo, linkedMapOf(
            "ENERO" to listOf(cab, listOf("Sysmex", "XN-1000", "E1", "Clínica Enero", "Juan Pérez", "")),
            "FEBRERO" to listOf(
                listOf("CRONOGRAMA MP"), cab,
                listOf("Sysmex", "XN-1000", "A1", "Clínica Uno", "Juan Pérez", ""),
                listOf("Sysmex", "XN-1000", "A2", "Clínica Dos", "Juan Pérez", "10/02/2025"),
                listOf("Mindray", "BC-20", "A3", "Clínica Tres", "Juan Pérez", ""),
                listOf("Mindray", "BC-20", "A4", "Clínica Cuatro", "Ana Ruiz", "")
            )
        ))
        importar(archivo)
        esperar { compose.onAllNodes(hasText("Importar cronograma")).fetchSemanticsNodes().isNotEmpty() }
        // The engineer choices are listed in lower case, so that spelling is clicked.
        compose.onNodeWithText("Mes (hoja del Excel)").performClick()
        compose.onNodeWithText("FEBRERO").performClick()
        compose.onNodeWithText("Ingeniero (ASIGNADO A)").performClick()
        compose.onNodeWithText("juan pérez").performClick()
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        // Filas que quedan: Clínica Uno, Clínica Tres (la realizada se omite).
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and hasAnyAncestor(isDialog()))[1].performScrollTo().performClick()
        // Checkbox[1] inside the dialog is Clínica Tres, the second row left. Unchecking it leaves
        // Clínica Uno as the only row imported.
        compose.onNodeWithText("Importar").performClick()
        compose.waitForIdle()

        val importados = prefs.getPreventivos().drop(4)
        assertEquals(1, importados.size)
        val p = importados[0]
        assertEquals(listOf("Clínica Uno", "XN-1000", "A1", "28/02/2025", "PLANIFICADO", "MANTENIMIENTO PREVENTIVO"),
            listOf(p.cliente, p.modelo, p.serie, p.fecha, p.categoria, p.tipoServicio))
        assertEquals(7 to false, p.diasAviso to p.realizado)
        hay("Febrero 2025"); hay("Clínica Uno")
    }
}
