package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.DetallePunto
import com.example.reporteservicio.data.PuntoPreinstalacion
import java.io.File

/**
 * Panel editable de UN detalle (dentro de un punto) de la preinstalación eléctrica:
 * aspecto, medida, observación y sus fotos.
 *
 * Cada cambio se aplica como copia inmutable del detalle vía [setDetalle].
 * Las fotos se piden con los launchers de cámara/galería que recibe desde la pantalla,
 * anotando antes en [destinoFoto] el punto/detalle al que van.
 */
@Composable
fun FormularioPreinstalacionContent(
    detalle: DetallePunto,
    puntoIndex: Int,
    detalleIndex: Int,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    fotoAmpliada: MutableState<String?>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    Column(
        modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Aspecto (con sugerencias) — ícono de papelera al extremo para eliminar el detalle.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field all remaining width, keeping the trash icon pinned at the
            // end of the row.
            Box(modifier = Modifier.weight(1f)) {
                CampoSelectorPre(
                    detalle.aspecto,
                    { setDetalle(puntos, puntoIndex, detalleIndex, detalle.copy(aspecto = it)) },
                    "Aspecto (puerta, ascensor, voltaje...)",
                    DetallePunto.SUGERENCIAS_ASPECTO
                )
            }
            // Works on a copy and always reassigns puntos.value. When puntoIndex or detalleIndex
            // no longer fits the current list, the reassigned list has the same contents.
            IconButton(onClick = {
                // Copia inmutable: quitar este detalle del punto (si los índices siguen siendo válidos).
                val lista = puntos.value.toMutableList()
                if (puntoIndex >= 0 && puntoIndex < lista.size) {
                    val punto = lista[puntoIndex]
                    if (detalleIndex >= 0 && detalleIndex < punto.detalles.size) {
                        // Removing by position shifts every later detail down by one, so any index
                        // captured before this click refers to a different detail afterwards.
                        val nuevosDetalles = punto.detalles.toMutableList().apply { removeAt(detalleIndex) }
                        lista[puntoIndex] = punto.copy(detalles = nuevosDetalles)
                    }
                }
                puntos.value = lista
            }) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Eliminar detalle",
                    tint = Color(0xFFB71C1C)
                )
            }
        }
        // Medida / valor — texto libre.
        CampoTextoPre(
            detalle.medida,
            { setDetalle(puntos, puntoIndex, detalleIndex, detalle.copy(medida = it)) },
            "Medida / valor (114 cm, 124.9 V, 23 °C...)"
        )
        // Observación — texto libre.
        CampoTextoPre(
            detalle.observacion,
            { setDetalle(puntos, puntoIndex, detalleIndex, detalle.copy(observacion = it)) },
            "Observación (permite el ingreso, adecuado...)"
        )

        // Fotos de ESTE detalle; tocar una la amplía.
        detalle.fotos.forEachIndexed { fIndex, foto ->
            Box(modifier = Modifier) {
                // Keyed on the base64 string, so decoding reruns only when the photo content
                // changes, not on every recomposition. A null result shows no image, but the
                // delete button below still appears.
                val bitmap = remember(foto.imagen) { base64ABitmapPre(foto.imagen) }
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Foto (toca para ampliar)",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(110.dp)
                            .clickable { fotoAmpliada.value = foto.imagen },
                        contentScale = ContentScale.Crop
                    )
                }
                // Aligned to the Box's top end so it sits over the corner of the photo instead of
                // below it.
                IconButton(
                    onClick = {
                        // Copia inmutable: eliminar esta foto del detalle.
                        val nuevasFotos = detalle.fotos.toMutableList().apply {
                            // fIndex is a position in this composition's snapshot of
                            // detalle.fotos. The guard turns an out-of-range index into a no-op
                            // that still writes the detail back.
                            if (fIndex >= 0 && fIndex < size) removeAt(fIndex)
                        }
                        setDetalle(puntos, puntoIndex, detalleIndex, detalle.copy(fotos = nuevasFotos))
                    },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Borrar foto", tint = Color(0xFFB71C1C))
                }
            }
        }

        // Botones para agregar fotos a ESTE detalle.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Receives the Uri and File states so the capture target persists until the camera
            // result comes back.
            FilledTonalButton(onClick = {
                // Cámara: preparar la captura para este punto/detalle.
                abrirCamaraPara(
                    context,
                    tomarFoto,
                    destinoFoto,
                    fotoCamaraUri,
                    fotoCamaraFile,
                    puntoIndex,
                    detalleIndex
                )
            }) {
                // No content description here, since the Text label beside it already names the
                // action.
                Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Cámara")
            }
            // destinoFoto must be set before launching. The picker result arrives later and has no
            // other way to know which punto/detalle it belongs to.
            FilledTonalButton(onClick = {
                // Galería: anotar destino y abrir el picker.
                destinoFoto.value = Pair(puntoIndex, detalleIndex)
                elegirFoto.launch("image/*")
            }) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(4.dp)); Text("Galería")
            }
        }
    }
}
