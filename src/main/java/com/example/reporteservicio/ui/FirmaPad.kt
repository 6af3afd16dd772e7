/*
 * A signature dialog records finger drags as lists of points and draws them live on a Compose
 * canvas. On confirmation it paints the same points onto an Android bitmap and returns it as a
 * Base64 PNG. The composable keeps three pieces of remembered state: the finished strokes, the
 * stroke in progress and the measured canvas size. firmaABase64 reads all three at the moment
 * "Listo" is pressed. Points stay in canvas pixel coordinates, so the bitmap is sized from the
 * measured canvas and every point lands where it was drawn.
 */
package com.example.reporteservicio.ui

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.ByteArrayOutputStream

/**
 * Diálogo de firma: el dedo dibuja sobre el lienzo. "Listo" entrega el dibujo como PNG en base64
 * (Base64.NO_WRAP), "Borrar" limpia el lienzo y "Cancelar" cierra sin firma.
 */
@Composable
fun FirmaPadDialog(onListo: (String) -> Unit, onCancelar: () -> Unit) {
    // Finished strokes, each a frozen copy. Because this is a state list, adding or clearing a
    // stroke redraws the canvas.
    val trazos = remember { mutableStateListOf<List<Offset>>() }
    // Points of the drag in progress. The list is emptied at each drag start and again after the
    // stroke is committed on end or cancel.
    val trazoActual = remember { mutableStateListOf<Offset>() }
    // Measured canvas size in pixels. It is IntSize.Zero until the first layout pass, and
    // firmaABase64 uses it to size the bitmap.
    val tamano = remember { mutableStateOf(IntSize.Zero) }

    // Tapping outside or pressing back goes through onCancelar, the same as the "Cancelar" button.
    Dialog(onDismissRequest = onCancelar) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Firme en el recuadro", style = MaterialTheme.typography.titleMedium)
                Canvas(
                    modifier = Modifier
                        .padding(vertical = 12.dp)
                        .fillMaxWidth()
                        .height(220.dp)
                        .background(Color.White)
                        .border(1.dp, Color.Gray)
                        .onSizeChanged { tamano.value = it }
                        .semantics { contentDescription = "Área de firma" }
                        .pointerInput(Unit) {
                            // A drag start records the first touch point, and each move appends
                            // the pointer position. End and cancel both store a copy made with
                            // toList(), because trazoActual is cleared right afterwards.
                            detectDragGestures(
                                onDragStart = { trazoActual.clear(); trazoActual.add(it) },
                                onDragEnd = {
                                    if (trazoActual.isNotEmpty()) trazos.add(trazoActual.toList())
                                    trazoActual.clear()
                                },
                                onDragCancel = {
                                    if (trazoActual.isNotEmpty()) trazos.add(trazoActual.toList())
                                    trazoActual.clear()
                                }
                            ) { cambio, _ ->
                                trazoActual.add(cambio.position)
                            }
                        }
                ) {
                    (trazos + listOf(trazoActual.toList())).forEach { trazo ->
                        trazo.zipWithNext { a, b ->
                            drawLine(Color.Black, a, b, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
                        }
                        // A one-point stroke has no pairs for zipWithNext, so it is drawn as a dot
                        // whose radius is half the 3 dp line width. An empty current stroke draws
                        // nothing.
                        if (trazo.size == 1) drawCircle(Color.Black, 1.5.dp.toPx(), trazo[0])
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Clearing both lists also disables "Listo" on the next recomposition.
                    TextButton(onClick = { trazos.clear(); trazoActual.clear() }) { Text("Borrar") }
                    TextButton(onClick = onCancelar) { Text("Cancelar") }
                    // The filter applies only to the one-element list of the current stroke, so an
                    // empty in-progress stroke is dropped. Finished strokes are never empty
                    // because end and cancel add only non-empty lists.
                    Button(
                        onClick = {
                            val todos = trazos + listOf(trazoActual.toList()).filter { it.isNotEmpty() }
                            onListo(firmaABase64(todos, tamano.value))
                        },
                        enabled = trazos.isNotEmpty() || trazoActual.isNotEmpty()
                    ) { Text("Listo") }
                }
            }
        }
    }
}

/** Pinta los trazos en negro sobre un Bitmap blanco y lo devuelve como PNG en base64. */
private fun firmaABase64(trazos: List<List<Offset>>, tamano: IntSize): String {
    // createBitmap needs positive sizes, so a canvas that was never measured yields a 1×1 bitmap.
    val ancho = tamano.width.coerceAtLeast(1)
    val alto = tamano.height.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bmp)
    canvas.drawColor(android.graphics.Color.WHITE)
    val pincel = android.graphics.Paint().apply {
        color = android.graphics.Color.BLACK
        // The line width grows with the bitmap height and uses float division. For example, a 600
        // px canvas gives 600 / 60 + 2 = 12 px.
        strokeWidth = alto / 60f + 2f
        style = android.graphics.Paint.Style.STROKE
        strokeCap = android.graphics.Paint.Cap.ROUND
        strokeJoin = android.graphics.Paint.Join.ROUND
        isAntiAlias = true
    }
    // drawPoint with a ROUND cap paints a round dot as wide as the stroke. Longer strokes become
    // one connected path, and ROUND joins smooth its corners.
    trazos.forEach { trazo ->
        if (trazo.size == 1) {
            canvas.drawPoint(trazo[0].x, trazo[0].y, pincel)
        } else {
            val path = android.graphics.Path()
            path.moveTo(trazo[0].x, trazo[0].y)
            trazo.drop(1).forEach { path.lineTo(it.x, it.y) }
            canvas.drawPath(path, pincel)
        }
    }
    val salida = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument of 100 has no effect.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, salida)
    // NO_WRAP keeps the whole encoded image on a single line with no line breaks.
    return Base64.encodeToString(salida.toByteArray(), Base64.NO_WRAP)
}
