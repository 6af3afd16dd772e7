/*
 * Builds the FM-IDE-010 equipment-removal sheet as a PDF. generarPdfDesinstalacion walks a
 * Desinstalacion record section by section and passes each block to a HojaPdfDes. All of that
 * class's drawing methods share the canvas and the vertical cursor y inherited from HojasPdf. Each
 * block first works out its own height, calls espacio with it, draws relative to y and then moves
 * y down by that height, so blocks must be drawn top to bottom. nuevaPagina comes before the first
 * block, and terminar comes last and returns the bytes.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.example.reporteservicio.data.Desinstalacion
import com.example.reporteservicio.data.DesinstalacionItem
import com.example.reporteservicio.data.Responsable

// ── PDF de la hoja de manejo de equipo y periféricos (FM-IDE-010) ────────────
// Página A4 (595 x 842 pt) dibujada con Canvas y escrita con PdfDocument.

/** Dibuja la hoja completa y devuelve los bytes del PDF. */
internal fun generarPdfDesinstalacion(context: Context, d: Desinstalacion): ByteArray {
    val h = HojaPdfDes()
    h.nuevaPagina()

    h.seccion("MOTIVO Y CABECERA")
    h.campos(
        listOf(
            "Fecha" to d.fecha, "Hora" to d.hora,
            "Motivo" to d.motivo, "Estado contractual" to d.estadoContractual,
            "Destino final" to d.destinoFinal, "Cliente" to d.cliente
        )
    )
    h.seccion("EQUIPO USADO A RETIRAR")
    h.campos(
        listOf(
            "Marca" to d.marca, "Modelo" to d.modelo,
            "Número de serie" to d.serie, "Año fabricación" to d.anioFabricacion,
            "Código SIMED" to d.codigoSimed, "Estado del equipo" to d.estadoEquipo,
            "Entrega a logística" to d.fechaEntregaLogistica, "Retiro por logística" to d.fechaRetiroLogistica
        )
    )
    h.seccion("PERIFÉRICOS")
    h.tablaItems(d.perifericos)
    h.seccion("ACCESORIOS")
    h.tablaItems(d.accesorios)
    h.seccion("CABLES")
    h.tablaItems(d.cables)

    h.seccion("DIAGNÓSTICO ACTUAL")
    h.campos(
        listOf(
            "Fecha último mantenimiento" to d.fechaUltimoMantenimiento, "Estado físico" to d.estadoFisico,
            "Estado pintura interna y externa" to d.estadoPintura, "Estado general" to d.estadoGeneral
        )
    )
    h.seccion("PREPARATIVOS PREVIOS")
    h.tabla(
        listOf("Tarea", "Respuesta"), listOf(0.75f, 0.25f),
        Desinstalacion.PASOS_CHECKLIST.map { listOf(it, d.checklist[it] ?: "") }
    )
    h.seccion("REPUESTOS")
    h.tablaItems(d.repuestos)

    // The 130f reserve covers the signature block that follows, which is about 106 pt for one
    // title line and no notes.
    h.seccion("RESPONSABLES", 130f)
    h.firmas(
        listOf(
            "Usuario" to d.responsableCliente,
            "Servicio técnico Acme (entrega)" to d.responsableTecnico,
            "Logística Acme (recibe)" to d.responsableLogistica
        )
    )
    h.seccion("OBSERVACIONES DE COORDINACIÓN")
    // Blank coordination notes print a dash instead of an empty block.
    h.renglones(d.observacionesCoordinacion.ifBlank { "—" })

    // The photo section, with its title, appears only when there are photos; the 150f reserve
    // keeps the title together with at least part of the first row.
    if (d.fotos.isNotEmpty()) {
        h.seccion("FOTOS", 150f)
        h.fotos(d.fotos)
    }
    return h.terminar()
}

/** Hoja FM-IDE-010: encabezado en cada página y número de página al pie. */
private class HojaPdfDes : HojasPdf(margen = 36f, tamanoTexto = 9f, cortarPalabras = true) {
    /**
     * Dark gray 8 pt copy of texto, used for field labels, signature notes and the page footer.
     */
    val gris = Paint(texto).apply { color = Color.DKGRAY; textSize = 8f }
    val titulo = Paint(negrita).apply { textSize = 13f }
    val borde = Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = 0.6f }
    /**
     * Light blue fill shared by the section bars and the table header cells.
     */
    val fondo = Paint().apply { color = Color.rgb(0xDD, 0xE8, 0xF5); style = Paint.Style.FILL }
    private val interlinea = 11f

    /**
     * Overrides the HojasPdf page-opening hook. It paints the page white, puts the title on the
     * left and the code right-aligned against the 595 pt width, and draws a rule at margen+20. It
     * then sets the cursor 10 pt below the rule so content starts under the header.
     */
    override fun alAbrir(c: Canvas) {
        c.drawColor(Color.WHITE)
        // Encabezado de cada página.
        c.drawText("HOJA DE MANEJO DE EQUIPO Y PERIFÉRICOS", margen, margen + 12f, titulo)
        val codigo = "FM-IDE-010"
        c.drawText(codigo, 595 - margen - titulo.measureText(codigo), margen + 12f, titulo)
        c.drawLine(margen, margen + 20f, 595 - margen, margen + 20f, borde)
        y = margen + 30f
    }

    override fun alCerrar(c: Canvas) {
        val pie = "Página $numero"
        // The page number is right-aligned 18 pt above the 842 pt bottom edge.
        c.drawText(pie, 595 - margen - gris.measureText(pie), 842 - 18f, gris)
    }

    /** Título de sección; [siguiente] = alto de lo que sigue, para no dejar el título solo al pie. */
    fun seccion(t: String, siguiente: Float = 30f) {
        // Reserves space for the bar (22 pt) and the expected next block together, so the title is
        // not left alone at the foot of a page.
        espacio(22f + siguiente)
        // A 6 pt gap, then a 16 pt bar with its text baseline 12 pt down; y moves 28 pt in total.
        y += 6f
        canvas.drawRect(margen, y, 595 - margen, y + 16f, fondo)
        canvas.drawText(t, margen + 4f, y + 12f, negrita)
        y += 22f
    }

    fun renglones(s: String) {
        // Each wrapped line reserves its own 11 pt, so long text can carry on to a later page line
        // by line; 4 pt of space follows the block.
        envolver(s, texto, ancho).forEach {
            espacio(interlinea)
            canvas.drawText(it, margen, y + 8f, texto)
            y += interlinea
        }
        y += 4f
    }

    /** Pares etiqueta/valor en dos columnas. */
    fun campos(pares: List<Pair<String, String>>) {
        val col = ancho / 2
        // Pairs are laid out two per row; an odd count leaves the last row with only a left-hand
        // cell.
        pares.chunked(2).forEach { fila ->
            val celdas = fila.map { (etq, v) -> envolver(v.ifBlank { "—" }, texto, col - 8f) to etq }
            // Row height is 10 pt for the label, plus 11 pt per line of the taller value, plus 4
            // pt padding. A value wrapped to 3 lines gives 10 + 33 + 4 = 47 pt.
            val altoFila = 10f + celdas.maxOf { it.first.size } * interlinea + 4f
            espacio(altoFila)
            celdas.forEachIndexed { i, (lineas, etq) ->
                val x = margen + i * col
                canvas.drawText(etq, x, y + 8f, gris)
                lineas.forEachIndexed { j, l -> canvas.drawText(l, x, y + 18f + j * interlinea, texto) }
            }
            y += altoFila
        }
    }

    /** Tabla con bordes; [proporciones] reparte el ancho útil entre las columnas. */
    fun tabla(columnas: List<String>, proporciones: List<Float>, filas: List<List<String>>) {
        // Proportions are fractions of ancho; both callers pass values that sum to 1 (0.75+0.25
        // and 0.32+0.2+0.1+0.38).
        val anchos = proporciones.map { it * ancho }
        fun fila(celdas: List<String>, paint: Paint, conFondo: Boolean) {
            val lineas = celdas.mapIndexed { i, c -> envolver(c, paint, anchos[i] - 6f) }
            // Row height comes from the cell with the most wrapped lines, plus 6 pt, so two lines
            // give 28 pt. Every cell in the row uses this height so the borders line up.
            val altoFila = lineas.maxOf { it.size } * interlinea + 6f
            espacio(altoFila)
            var x = margen
            lineas.forEachIndexed { i, ls ->
                val rect = RectF(x, y, x + anchos[i], y + altoFila)
                if (conFondo) canvas.drawRect(rect, fondo)
                canvas.drawRect(rect, borde)
                ls.forEachIndexed { j, l -> canvas.drawText(l, x + 3f, y + 11f + j * interlinea, paint) }
                x += anchos[i]
            }
            y += altoFila
        }
        // The header row is drawn in bold on the shaded fill, followed by the data rows in plain
        // text.
        fila(columnas, negrita, true)
        filas.forEach { fila(it, texto, false) }
        y += 6f
    }

    fun tablaItems(items: List<DesinstalacionItem>) {
        // An empty list prints one text line instead of a table with only a header.
        if (items.isEmpty()) {
            renglones("Sin registros")
            return
        }
        tabla(
            listOf("Nombre", "Estado", "Cant.", "Detalle"), listOf(0.32f, 0.2f, 0.1f, 0.38f),
            items.map { listOf(it.nombre, it.estado, it.cantidad, it.detalle) }
        )
    }

    /** Los tres responsables lado a lado: cargo, firma, nombre y observaciones. */
    fun firmas(responsables: List<Pair<String, Responsable>>) {
        val hueco = 10f
        // Columns share the width minus 10 pt gaps between them, so three signers get (ancho − 20)
        // / 3 each.
        val col = (ancho - hueco * (responsables.size - 1)) / responsables.size
        // Note lines that are blank after wrapping are dropped, so they take no height.
        val bloques = responsables.map { (etq, r) ->
            Triple(envolver(etq, negrita, col), r, envolver(r.observaciones, texto, col).filter { it.isNotBlank() })
        }
        val altoCaja = 70f
        // Block height comes from the tallest column: (title lines + note lines + 1 name line) ×
        // 11, plus the 70 pt box and 14 pt of spacing. One title line and no notes give 22 + 84 =
        // 106 pt.
        val altoBloque = bloques.maxOf { (t, _, obs) -> (t.size + obs.size + 1) * interlinea } + altoCaja + 14f
        espacio(altoBloque)
        bloques.forEachIndexed { i, (etq, r, obs) ->
            val x = margen + i * (col + hueco)
            var yy = y
            etq.forEach { canvas.drawText(it, x, yy + 8f, negrita); yy += interlinea }
            val caja = RectF(x, yy + 2f, x + col, yy + 2f + altoCaja)
            canvas.drawRect(caja, borde)
            // A signature that decodes to no bitmap leaves its box empty.
            base64ToBitmap(r.firma)?.let { dibujarAjustada(it, caja) }
            yy += altoCaja + 4f
            canvas.drawText("Nombre: " + r.nombre.ifBlank { "—" }, x, yy + 8f, texto)
            yy += interlinea
            obs.forEach { canvas.drawText(it, x, yy + 8f, gris); yy += interlinea }
        }
        y += altoBloque
    }

    /** Fotos de dos en dos por fila, manteniendo la proporción. */
    fun fotos(lista: List<String>) {
        val hueco = 10f
        val col = (ancho - hueco) / 2
        // Strings that fail to decode are dropped before pairing, so the next photo moves up to
        // fill the gap.
        lista.mapNotNull { base64ToBitmap(it) }.chunked(2).forEach { fila ->
            val altoFila = fila.maxOf { minOf(col * it.height / it.width.coerceAtLeast(1), 260f) }
            espacio(altoFila + 8f)
            fila.forEachIndexed { i, bmp ->
                val x = margen + i * (col + hueco)
                dibujarAjustada(bmp, RectF(x, y, x + col, y + altoFila))
            }
            y += altoFila + 8f
        }
    }

    /** Dibuja la imagen centrada dentro de [caja] sin deformarla. */
    fun dibujarAjustada(bmp: Bitmap, caja: RectF) {
        // The smaller of the two ratios makes the image fit on both sides, and the leftover space
        // is split evenly. A 400×100 bitmap in a 100×70 box scales by 0.25 to 100×25 and sits 22.5
        // pt below the top of the box.
        val escala = minOf(caja.width() / bmp.width, caja.height() / bmp.height)
        val w = bmp.width * escala
        val h = bmp.height * escala
        val left = caja.left + (caja.width() - w) / 2
        val top = caja.top + (caja.height() - h) / 2
        // A null source rect draws the whole bitmap, and a null paint uses the default settings.
        canvas.drawBitmap(bmp, null, RectF(left, top, left + w, top + h), null)
    }
}
