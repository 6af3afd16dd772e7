package com.example.reporteservicio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.example.reporteservicio.data.Desinstalacion
import com.example.reporteservicio.data.DesinstalacionItem
import com.example.reporteservicio.data.Responsable
import java.io.ByteArrayOutputStream

// ── PDF de la hoja de manejo de equipo y periféricos (FM-IDE-010) ────────────
// Página A4 (595 x 842 pt) dibujada con Canvas y escrita con PdfDocument.

/** Dibuja la hoja completa y devuelve los bytes del PDF. */
internal fun generarPdfDesinstalacion(context: Context, d: Desinstalacion): ByteArray {
    val doc = PdfDocument()
    try {
        val h = HojaPdfDes(doc)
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

        h.seccion("RESPONSABLES", 130f)
        h.firmas(
            listOf(
                "Usuario" to d.responsableCliente,
                "Servicio técnico Acme (entrega)" to d.responsableTecnico,
                "Logística Acme (recibe)" to d.responsableLogistica
            )
        )
        h.seccion("OBSERVACIONES DE COORDINACIÓN")
        h.parrafo(d.observacionesCoordinacion.ifBlank { "—" })

        if (d.fotos.isNotEmpty()) {
            h.seccion("FOTOS", 150f)
            h.fotos(d.fotos)
        }
        h.terminar()

        val salida = ByteArrayOutputStream()
        doc.writeTo(salida)
        return salida.toByteArray()
    } finally {
        doc.close()
    }
}

/** Lleva la página en curso y la posición vertical; abre otra página cuando no cabe lo siguiente. */
private class HojaPdfDes(private val doc: PdfDocument) {
    val ancho = 595
    val alto = 842
    val margen = 36f
    val util = ancho - 2 * margen
    private var pagina: PdfDocument.Page? = null
    private var numero = 0
    lateinit var canvas: Canvas
    var y = 0f

    val texto = Paint().apply { color = Color.BLACK; textSize = 9f; isAntiAlias = true }
    val negrita = Paint(texto).apply { typeface = Typeface.DEFAULT_BOLD }
    val gris = Paint(texto).apply { color = Color.DKGRAY; textSize = 8f }
    val titulo = Paint(negrita).apply { textSize = 13f }
    val borde = Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = 0.6f }
    val fondo = Paint().apply { color = Color.rgb(0xDD, 0xE8, 0xF5); style = Paint.Style.FILL }
    private val interlinea = 11f

    fun nuevaPagina() {
        terminar()
        numero++
        val p = doc.startPage(PdfDocument.PageInfo.Builder(ancho, alto, numero).create())
        pagina = p
        canvas = p.canvas
        canvas.drawColor(Color.WHITE)
        // Encabezado de cada página.
        canvas.drawText("HOJA DE MANEJO DE EQUIPO Y PERIFÉRICOS", margen, margen + 12f, titulo)
        val codigo = "FM-IDE-010"
        canvas.drawText(codigo, ancho - margen - titulo.measureText(codigo), margen + 12f, titulo)
        canvas.drawLine(margen, margen + 20f, ancho - margen, margen + 20f, borde)
        y = margen + 30f
    }

    fun terminar() {
        pagina?.let {
            val pie = "Página $numero"
            canvas.drawText(pie, ancho - margen - gris.measureText(pie), alto - 18f, gris)
            doc.finishPage(it)
        }
        pagina = null
    }

    /** Asegura [alto] puntos libres; si no, pasa a la página siguiente. */
    fun espacio(altoNecesario: Float) {
        if (y + altoNecesario > alto - margen) nuevaPagina()
    }

    fun envolver(s: String, paint: Paint, anchoMax: Float): List<String> {
        val lineas = ArrayList<String>()
        s.split("\n").forEach { parrafo ->
            var actual = ""
            parrafo.split(" ").forEach { palabra ->
                val prueba = if (actual.isEmpty()) palabra else "$actual $palabra"
                if (paint.measureText(prueba) <= anchoMax || actual.isEmpty()) {
                    actual = prueba
                } else {
                    lineas.add(actual)
                    actual = palabra
                }
                // Palabra más ancha que la columna: se corta.
                while (paint.measureText(actual) > anchoMax && actual.length > 1) {
                    var n = actual.length - 1
                    while (n > 1 && paint.measureText(actual.substring(0, n)) > anchoMax) n--
                    lineas.add(actual.substring(0, n))
                    actual = actual.substring(n)
                }
            }
            lineas.add(actual)
        }
        return lineas
    }

    /** Título de sección; [siguiente] = alto de lo que sigue, para no dejar el título solo al pie. */
    fun seccion(t: String, siguiente: Float = 30f) {
        espacio(22f + siguiente)
        y += 6f
        canvas.drawRect(margen, y, ancho - margen, y + 16f, fondo)
        canvas.drawText(t, margen + 4f, y + 12f, negrita)
        y += 22f
    }

    fun parrafo(s: String) {
        envolver(s, texto, util).forEach {
            espacio(interlinea)
            canvas.drawText(it, margen, y + 8f, texto)
            y += interlinea
        }
        y += 4f
    }

    /** Pares etiqueta/valor en dos columnas. */
    fun campos(pares: List<Pair<String, String>>) {
        val col = util / 2
        pares.chunked(2).forEach { fila ->
            val celdas = fila.map { (etq, v) -> envolver(v.ifBlank { "—" }, texto, col - 8f) to etq }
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
        val anchos = proporciones.map { it * util }
        fun fila(celdas: List<String>, paint: Paint, conFondo: Boolean) {
            val lineas = celdas.mapIndexed { i, c -> envolver(c, paint, anchos[i] - 6f) }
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
        fila(columnas, negrita, true)
        filas.forEach { fila(it, texto, false) }
        y += 6f
    }

    fun tablaItems(items: List<DesinstalacionItem>) {
        if (items.isEmpty()) {
            parrafo("Sin registros")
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
        val col = (util - hueco * (responsables.size - 1)) / responsables.size
        val bloques = responsables.map { (etq, r) ->
            Triple(envolver(etq, negrita, col), r, envolver(r.observaciones, texto, col).filter { it.isNotBlank() })
        }
        val altoCaja = 70f
        val altoBloque = bloques.maxOf { (t, _, obs) -> (t.size + obs.size + 1) * interlinea } + altoCaja + 14f
        espacio(altoBloque)
        bloques.forEachIndexed { i, (etq, r, obs) ->
            val x = margen + i * (col + hueco)
            var yy = y
            etq.forEach { canvas.drawText(it, x, yy + 8f, negrita); yy += interlinea }
            val caja = RectF(x, yy + 2f, x + col, yy + 2f + altoCaja)
            canvas.drawRect(caja, borde)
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
        val col = (util - hueco) / 2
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
        val escala = minOf(caja.width() / bmp.width, caja.height() / bmp.height)
        val w = bmp.width * escala
        val h = bmp.height * escala
        val left = caja.left + (caja.width() - w) / 2
        val top = caja.top + (caja.height() - h) / 2
        canvas.drawBitmap(bmp, null, RectF(left, top, left + w, top + h), null)
    }
}
