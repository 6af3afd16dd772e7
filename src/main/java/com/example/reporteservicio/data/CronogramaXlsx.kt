/*
 * Reads an .xlsx stream as a ZIP archive and keeps only the workbook, its relationships, the
 * shared strings and the worksheet entries in memory. Each sheet listed in the workbook is then
 * turned into a schedule sheet. parseSheetRefs yields (name, rId) pairs, and parseRels maps each
 * rId to a path inside the archive. parseSheet turns that sheet's XML into rows keyed by column
 * letter, resolving shared-string indices along the way. extraerHoja then locates the header row
 * and builds the items. Sheets with an unresolved relationship, missing XML, no header or no data
 * rows are dropped without error.
 */
package com.example.reporteservicio.data

import android.util.Xml
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Calendar
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Lector mínimo de archivos .xlsx. Un .xlsx es un ZIP de XML; de ahí salen solo
 * los pocos XML que se usan: el mapa de hojas, los textos compartidos y las filas
 * de cada hoja.
 *
 * Devuelve las hojas del cronograma que tienen una fila de encabezados reconocible
 * y al menos una fila de datos.
 */
object CronogramaXlsx {

    /** Parsea el .xlsx completo y devuelve todas las hojas reconocidas. */
    fun parse(input: InputStream): List<HojaCronograma> {
        // Entries are buffered first because a ZipInputStream can only be read forward, and every
        // sheet needs the shared strings and relationships, which may come later in the archive.
        val entradas = mutableMapOf<String, ByteArray>()
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val nombre = entry.name
                val necesaria = nombre == "xl/workbook.xml" ||
                    nombre == "xl/_rels/workbook.xml.rels" ||
                    nombre == "xl/sharedStrings.xml" ||
                    nombre.startsWith("xl/worksheets/")
                if (necesaria) {
                    // readBytes consumes only the current entry, up to where the next entry
                    // begins.
                    entradas[nombre] = zip.readBytes()
                }
            }
        }
        // Only workbook.xml is mandatory. A missing sharedStrings gives an empty list, and missing
        // rels gives an empty map, so every sheet is then skipped.
        val workbook = entradas["xl/workbook.xml"]
            ?: throw IllegalArgumentException("No es un archivo .xlsx válido")
        val shared = parseSharedStrings(entradas["xl/sharedStrings.xml"])
        val rels = parseRels(entradas["xl/_rels/workbook.xml.rels"])

        // The result follows the sheet order of workbook.xml.
        return parseSheetRefs(workbook).mapNotNull { (nombre, rId) ->
            val path = rels[rId] ?: return@mapNotNull null
            val xml = entradas[path] ?: return@mapNotNull null
            extraerHoja(nombre, parseSheet(xml, shared))
        }
    }

    private fun newParser(bytes: ByteArray): XmlPullParser =
        Xml.newPullParser().apply { setInput(ByteArrayInputStream(bytes), null) }

    /** Nombre local de un tag (quita el prefijo de namespace). */
    private fun local(name: String): String = name.substringAfterLast(':')

    // ---------- Etapas de parseo ----------

    private fun parseSharedStrings(bytes: ByteArray?): List<String> {
        if (bytes == null) return emptyList()
        val out = ArrayList<String>()
        val p = newParser(bytes)
        // texto is null outside an si element, so t text found outside any si is dropped. Several
        // t runs inside one si are concatenated into a single string.
        var texto: StringBuilder? = null
        var dentroT = false
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (local(p.name)) {
                    "si" -> texto = StringBuilder()
                    "t" -> dentroT = true
                }
                XmlPullParser.TEXT -> if (dentroT) texto?.append(p.text)
                XmlPullParser.END_TAG -> when (local(p.name)) {
                    "t" -> dentroT = false
                    "si" -> {
                        // Every si adds exactly one entry, even an empty one, so list positions
                        // stay aligned with the indices stored in cells of type s.
                        out.add(texto?.toString() ?: "")
                        texto = null
                    }
                }
            }
            event = p.next()
        }
        return out
    }

    private fun parseSheetRefs(bytes: ByteArray): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        val p = newParser(bytes)
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && local(p.name) == "sheet") {
                val nombre = p.getAttributeValue(null, "name") ?: ""
                // The prefixed attribute name r:id is tried first, then plain id. A sheet missing
                // either its name or its id is skipped.
                val rId = p.getAttributeValue(null, "r:id")
                    ?: p.getAttributeValue(null, "id") ?: ""
                if (nombre.isNotEmpty() && rId.isNotEmpty()) out.add(nombre to rId)
            }
            event = p.next()
        }
        return out
    }

    private fun parseRels(bytes: ByteArray?): Map<String, String> {
        if (bytes == null) return emptyMap()
        val out = mutableMapOf<String, String>()
        val p = newParser(bytes)
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && local(p.name) == "Relationship") {
                val id = p.getAttributeValue(null, "Id") ?: ""
                val target = p.getAttributeValue(null, "Target") ?: ""
                // A Target with a leading slash is already rooted at the archive:
                // "/xl/worksheets/sheet2.xml" becomes "xl/worksheets/sheet2.xml".
                if (id.isNotEmpty() && target.isNotEmpty()) {
                    // Target suele ser "worksheets/sheet1.xml" → ruta completa dentro del zip
                    out[id] = if (target.startsWith("/")) target.removePrefix("/") else "xl/$target"
                }
            }
            event = p.next()
        }
        return out
    }

    /** Lee una hoja devolviendo filas como mapa letra-de-columna → valor. */
    private fun parseSheet(bytes: ByteArray, shared: List<String>): List<Map<String, String>> {
        val filas = ArrayList<Map<String, String>>()
        val p = newParser(bytes)
        // filaActual is null between row elements, so a cell end tag outside a row stores nothing.
        var filaActual: MutableMap<String, String>? = null
        var colActual = ""
        var tipo = ""
        // Collects either v text or inline t text for the current cell, and is reset at every c
        // start tag.
        var textoCelda = StringBuilder()
        var enV = false
        var enT = false
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (local(p.name)) {
                    "row" -> filaActual = mutableMapOf()
                    "c" -> {
                        // A cell without an r attribute gets an empty column and is discarded at
                        // its end tag.
                        val ref = p.getAttributeValue(null, "r") ?: ""
                        colActual = letrasDeCelda(ref)
                        tipo = p.getAttributeValue(null, "t") ?: ""
                        textoCelda = StringBuilder()
                    }
                    "v" -> enV = true
                    "t" -> enT = true
                }
                XmlPullParser.TEXT -> if (enV || enT) textoCelda.append(p.text)
                XmlPullParser.END_TAG -> when (local(p.name)) {
                    "v" -> enV = false
                    "t" -> enT = false
                    "c" -> {
                        var valor = textoCelda.toString()
                        if (colActual.isNotEmpty() && valor.isNotEmpty()) {
                            // For type s the text is an index into shared: "3" picks shared[3]. A
                            // non-numeric or out-of-range index yields "", so the cell is omitted.
                            // Other types keep their raw text, which is why dates arrive as serial
                            // numbers.
                            if (tipo == "s") {
                                val idx = valor.trim().toIntOrNull()
                                valor = idx?.let { shared.getOrNull(it) } ?: ""
                            }
                            if (valor.isNotEmpty()) filaActual?.set(colActual, valor)
                        }
                    }
                    "row" -> {
                        // Rows with no non-empty cells are not added, so list positions do not
                        // match sheet row numbers.
                        if (filaActual != null && filaActual.isNotEmpty()) filas.add(filaActual)
                        filaActual = null
                    }
                }
            }
            event = p.next()
        }
        return filas
    }

    /** "B12" → "B"; "BC7" → "BC". */
    private fun letrasDeCelda(ref: String): String {
        val sb = StringBuilder()
        for (ch in ref) {
            // Stops at the first non-letter: "AA10" gives "AA", while a reference starting with a
            // digit gives "".
            if (ch.isLetter()) sb.append(ch) else break
        }
        return sb.toString()
    }

    // ---------- Extracción de la hoja (esquema del cronograma) ----------

    private fun norm(s: String) = s.trim().uppercase().replace(Regex("\\s+"), " ")

    private fun extraerHoja(nombre: String, rows: List<Map<String, String>>): HojaCronograma? {
        // Localiza la fila de encabezados (dentro de las primeras 15 filas).
        val idxHeader = rows.take(15).indexOfFirst { row ->
            val vals = row.values.map { norm(it) }
            // Headers are compared after norm, so " cliente " and "Cliente" both match CLIENTE.
            // All three titles must appear in the same row.
            vals.contains("MARCA") && vals.contains("CLIENTE") && vals.contains("SERIE")
        }
        if (idxHeader < 0) return null
        val header = rows[idxHeader]
        // Returns the column letter of the first header cell whose normalized text equals the
        // title, with duplicates resolved by the map's insertion order.
        fun col(titulo: String) = header.entries.firstOrNull { norm(it.value) == titulo }?.key

        // MODELO, SERIE and CLIENTE are required for the sheet to be kept. The other columns are
        // optional and fall back to "" or null per row.
        val cEquipo = col("MODELO") ?: return null
        val cSerie = col("SERIE") ?: return null
        val cCliente = col("CLIENTE") ?: return null
        val cMarca = col("MARCA")
        val cCiudad = col("CIUDAD")
        val cTecnico = col("ASIGNADO A")
        val cCaso = col("NO. CASO")
        val cObs = col("OBSERVACIONES")
        val cFecha = col("FECHA")

        val items = ArrayList<FilaCronograma>()
        var anio: Int? = null
        for (i in idxHeader + 1 until rows.size) {
            val r = rows[i]
            // Rows with a blank model or a blank client are skipped, which also passes over
            // subtotal or spacer rows.
            val equipo = r[cEquipo]?.trim()?.ifEmpty { null } ?: continue
            val cliente = r[cCliente]?.trim() ?: ""
            if (equipo.isEmpty() || cliente.isEmpty()) continue
            val fecha = cFecha?.let { r[it] }?.let { aFecha(it) }
            if (anio == null && fecha != null) {
                // The year is taken only from the first row that has a parseable date:
                // "05/03/2024" gives 2024. Later rows never change it, and it stays null if no row
                // has a date.
                anio = fecha.takeLast(4).toIntOrNull()
            }
            items.add(
                FilaCronograma(
                    marca = cMarca?.let { r[it] }?.trim() ?: "",
                    modelo = equipo,
                    serie = r[cSerie]?.trim() ?: "",
                    cliente = cliente,
                    ciudad = cCiudad?.let { r[it] }?.trim() ?: "",
                    asignadoA = cTecnico?.let { r[it] }?.trim() ?: "",
                    noCaso = cCaso?.let { r[it] }?.trim() ?: "",
                    observaciones = cObs?.let { r[it] }?.trim() ?: "",
                    fechaRealizado = fecha
                )
            )
        }
        // A recognized header followed by no usable rows still discards the sheet.
        if (items.isEmpty()) return null
        return HojaCronograma(nombre, items, anio)
    }

    /** Convierte el valor de fecha (entero serial de Excel o "dd/MM/yyyy") a "dd/MM/yyyy". */
    private fun aFecha(raw: String): String? {
        val s = raw.trim()
        // Text containing slashes is returned unchanged when it has three parts, so "1/2/2024"
        // stays unpadded.
        if (s.contains('/')) {
            // Ya viene formateada; solo se valida que tenga tres partes.
            return if (s.split('/').size == 3) s else null
        }
        val numero = s.toDoubleOrNull() ?: return null
        // Values outside 1..200000 are treated as non-dates.
        if (numero < 1 || numero > 200000) return null
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(1899, Calendar.DECEMBER, 30) // época del sistema de fechas Excel (1900)
        // toInt drops the time fraction. For example, serial 45292 added to 30/12/1899 gives
        // 01/01/2024.
        cal.add(Calendar.DATE, numero.toInt())
        val dd = cal.get(Calendar.DATE)
        val mm = cal.get(Calendar.MONTH) + 1
        val yyyy = cal.get(Calendar.YEAR)
        return String.format("%02d/%02d/%04d", dd, mm, yyyy)
    }
}
