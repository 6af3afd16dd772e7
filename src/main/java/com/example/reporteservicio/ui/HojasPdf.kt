/*
 * A page-flow engine for the app's PDF reports. A cursor y moves down the current A4 page as text,
 * titles, images and signatures are drawn, and espacio opens a new page whenever the next block
 * would cross the bottom margin. Pages are opened and closed only through nuevaPagina,
 * cerrarPagina and terminar, with alAbrir and alCerrar as hooks for the fixed parts of each page.
 * Callers finish with terminar, which writes the bytes and closes the document.
 */
package com.example.reporteservicio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.example.reporteservicio.data.FotoInforme
import java.io.ByteArrayOutputStream

// ── Hojas PDF de los informes (preinstalación, instalación, movimientos, desinstalación) ──

/**
 * Páginas A4 (595 × 842 pt) de un PdfDocument que se llenan de arriba abajo. Por defecto cada página
 * lleva "BORRADOR" de fondo si [borrador] y el pie "[pie] · Página n"; los formatos con otro
 * encabezado o pie redefinen [alAbrir] y [alCerrar]. [cortarPalabras]: las palabras más anchas que
 * la columna se parten.
 */
internal open class HojasPdf(
    private val borrador: Boolean = false,
    private val pie: String = "",
    val margen: Float = 40f,
    tamanoTexto: Float = 10f,
    private val cortarPalabras: Boolean = false
) {
    val doc = PdfDocument()
    private var pagina: PdfDocument.Page? = null
    var numero = 0
        private set
    /**
     * Top of the next line to draw, measured in points from the top of the page. A new page sets
     * it to margen before alAbrir runs, and alAbrir may move it further down.
     */
    var y = 0f
    /** Ancho útil entre los márgenes. */
    val ancho = 595f - 2 * margen
    val texto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = tamanoTexto }
    val negrita = Paint(texto).apply { typeface = Typeface.DEFAULT_BOLD }
    private val tituloPaint = Paint(negrita).apply { textSize = 12f; color = 0xFF0D47A1.toInt() }

    /**
     * May be read only while a page is open, that is, after espacio or nuevaPagina and before
     * terminar.
     */
    val canvas: Canvas get() = pagina!!.canvas

    /** Lo fijo de una página recién abierta (y ya vale [margen]). */
    protected open fun alAbrir(c: Canvas) {
        if (borrador) marcaBorrador(c)
        val piePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 8f; color = 0xFF757575.toInt() }
        // The footer sits 20 pt above the bottom edge, inside the band that espacio keeps free of
        // content whenever margen is larger than 20.
        c.drawText("$pie · Página $numero", margen, 842f - 20f, piePaint)
    }

    /** Lo que se dibuja en la página justo antes de cerrarla. */
    protected open fun alCerrar(c: Canvas) {}

    fun nuevaPagina() {
        // The previous page is closed first, because a PdfDocument allows only one started page at
        // a time.
        cerrarPagina()
        numero++
        val p = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, numero).create())
        pagina = p
        y = margen
        alAbrir(p.canvas)
    }

    private fun cerrarPagina() {
        val p = pagina ?: return
        alCerrar(p.canvas)
        doc.finishPage(p)
        pagina = null
    }

    /** "BORRADOR" grande y en diagonal en el centro de la página. */
    fun marcaBorrador(c: Canvas, tamano: Float = 96f, color: Int = 0x33B71C1C, centroX: Float = 297f, bajar: Float = 0f) {
        val marca = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = tamano; typeface = Typeface.DEFAULT_BOLD; this.color = color; textAlign = Paint.Align.CENTER
        }
        c.save()
        c.rotate(-45f, centroX, 421f)
        c.drawText("BORRADOR", centroX, 421f + bajar, marca)
        c.restore()
    }

    /** Salta de página si no caben [alto] puntos más. */
    fun espacio(alto: Float) {
        // With margen 40 the limit is 802. At y = 790, a 14-pt line needs 804, so a new page
        // starts. When no page is open, a page is always opened.
        if (pagina == null || y + alto > 842f - margen) nuevaPagina()
    }

    /** Texto con saltos de línea automáticos dentro de [maximo] puntos de ancho. */
    fun envolver(t: String, paint: Paint, maximo: Float): List<String> {
        val out = ArrayList<String>()
        t.split("\n").forEach { linea ->
            var actual = ""
            linea.split(" ").forEach { palabra ->
                val prueba = if (actual.isEmpty()) palabra else "$actual $palabra"
                // A word moves to a new line only if the current line already holds something. A
                // single word wider than maximo therefore stays whole unless cortarPalabras is
                // set.
                if (paint.measureText(prueba) > maximo && actual.isNotEmpty()) {
                    out.add(actual)
                    actual = palabra
                } else actual = prueba
                // Palabra más ancha que la columna: se corta.
                while (cortarPalabras && paint.measureText(actual) > maximo && actual.length > 1) {
                    // Finds the longest prefix that fits by shrinking one character at a time,
                    // never below length 1. That prefix is emitted and the rest goes through the
                    // loop again.
                    var n = actual.length - 1
                    while (n > 1 && paint.measureText(actual.substring(0, n)) > maximo) n--
                    out.add(actual.substring(0, n))
                    actual = actual.substring(n)
                }
            }
            out.add(actual)
        }
        return out
    }

    /** Título y código del formato, centrados, al comienzo de la primera página. */
    fun encabezado(t: String, codigo: String) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        canvas.drawText(t, 297f, y + 16f, p)
        y += 24f
        canvas.drawText(codigo, 297f, y + 10f, Paint(texto).apply { textAlign = Paint.Align.CENTER })
        y += 20f
    }

    /** Título de sección; [siguiente] = alto de lo que sigue, para no dejar el título solo al pie. */
    fun titulo(t: String, siguiente: Float = 14f) {
        // The title (26 pt) and what follows are reserved together. With siguiente 14, 40 pt must
        // fit, or the title starts on the next page.
        espacio(26f + siguiente)
        y += 8f
        canvas.drawText(t, margen, y + 12f, tituloPaint)
        y += 18f
    }

    /**
     * Texto con saltos de línea automáticos; [sangria] desplaza el bloque a la derecha, [centrado] lo centra.
     * [siguiente] = alto de lo que sigue (una foto), para no dejar el párrafo solo al pie.
     */
    fun parrafo(t: String, paint: Paint = texto, sangria: Float = 0f, centrado: Boolean = false, siguiente: Float = 0f) {
        val p = if (centrado) Paint(paint).apply { textAlign = Paint.Align.CENTER } else paint
        val lineas = envolver(t, paint, ancho - sangria)
        // With siguiente, the whole paragraph plus the following block is checked at once.
        // Otherwise each line checks only 14 pt, so a paragraph may split across pages.
        if (siguiente > 0f) espacio(14f * lineas.size + siguiente)
        lineas.forEach {
            espacio(14f)
            // Centred text is anchored at the column centre, so sangria does not move it, but it
            // still narrows the wrap width.
            canvas.drawText(it, if (centrado) margen + ancho / 2 else margen + sangria, y + 10f, p)
            y += 14f
        }
    }

    open fun campo(etiqueta: String, valor: String) {
        if (valor.isBlank()) return
        parrafo("$etiqueta: $valor")
    }

    /** Alto de [bmp] escalado para caber en [anchoMax] × [altoMax]. */
    fun altoImagen(bmp: Bitmap, anchoMax: Float, altoMax: Float) = bmp.height * minOf(anchoMax / bmp.width, altoMax / bmp.height)

    /** Alto de la primera foto legible de [fotos] escalada a [anchoMax] × [altoMax]; null si no hay ninguna. */
    fun altoPrimeraFoto(fotos: List<FotoInforme>, anchoMax: Float, altoMax: Float): Float? =
        fotos.firstNotNullOfOrNull { base64ToBitmap(it.imagen) }?.let { altoImagen(it, anchoMax, altoMax) }

    /** Imagen centrada, escalada para caber en [anchoMax] × [altoMax]; [reserva] se suma al alto que debe caber. */
    fun imagen(bmp: Bitmap, anchoMax: Float, altoMax: Float, reserva: Float = 6f, despues: Float = 6f) {
        // The smaller scale factor wins. A 1000×500 bitmap fitted into 360×300 uses min(0.36, 0.6)
        // = 0.36, giving 360×180. Bitmaps smaller than the box are enlarged.
        val h = altoImagen(bmp, anchoMax, altoMax)
        val w = bmp.width * h / bmp.height
        // reserva is only checked for room, never added to y; despues is the gap the cursor moves
        // past the image.
        espacio(h + reserva)
        val x = margen + (ancho - w) / 2
        canvas.drawBitmap(bmp, null, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
        y += h + despues
    }

    /** Firma (base64) sobre una línea, con el nombre y el cargo centrados debajo. */
    fun firmaCentrada(firma: String, nombre: String, cargo: String, reserva: Float, bajar: Float) {
        espacio(reserva)
        y += bajar
        if (firma.isNotBlank()) base64ToBitmap(firma)?.let { imagen(it, 180f, 70f) }
        canvas.drawLine(margen + ancho / 2 - 100f, y, margen + ancho / 2 + 100f, y, texto)
        y += 4f
        val centro = Paint(texto).apply { textAlign = Paint.Align.CENTER }
        canvas.drawText(nombre, 297f, y + 10f, centro)
        y += 14f
        canvas.drawText(cargo, 297f, y + 10f, centro)
        y += 14f
    }

    fun terminar(): ByteArray {
        if (numero == 0) nuevaPagina()
        cerrarPagina()
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        // The document is closed here, so no further drawing can follow on this instance.
        doc.close()
        return out.toByteArray()
    }
}
