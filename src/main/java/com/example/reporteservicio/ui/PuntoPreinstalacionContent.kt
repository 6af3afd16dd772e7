/*
 * Renders one editable checkpoint card of the pre-installation report inside a parent column. It
 * reads from the point passed in and writes every change back into the shared puntos list state.
 * Each edit copies the list, replaces, moves or removes the entry at this card's index, and
 * assigns the new list to puntos.value so the caller recomposes with fresh data. For photos, the
 * card only sets destinoFoto and the camera Uri/File states and then launches tomarFoto or
 * elegirFoto; it has no result handling of its own. Tapping a photo enlarges it by writing its
 * image string into fotoAmpliada.
 */
package com.example.reporteservicio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.DetallePunto
import com.example.reporteservicio.data.FotoInforme
import com.example.reporteservicio.data.PuntoPreinstalacion
import java.io.File

/**
 * Una tarjeta de punto de verificación del informe de preinstalación.
 * Al contraerse muestra un resumen compacto (título + medidas/fotos); al expandirse
 * deja llenar título, descripción, detalles medidos y fotos con pie de foto.
 */
@Composable
fun ColumnScope.PuntoPreinstalacionContent(
    punto: PuntoPreinstalacion,
    index: Int,
    puntos: MutableState<List<PuntoPreinstalacion>>,
    fotoAmpliada: MutableState<String>,
    context: Context,
    tomarFoto: ManagedActivityResultLauncher<Uri, Boolean>,
    elegirFoto: ManagedActivityResultLauncher<String, Uri?>,
    destinoFoto: MutableState<Pair<Int, Int>?>,
    fotoCamaraUri: MutableState<Uri?>,
    fotoCamaraFile: MutableState<File?>
) {
    // Sustituye el detalle di del punto i, si ambos índices existen
    fun setDetalle(i: Int, di: Int, d: DetallePunto) {
        // Works on a copy so puntos.value always receives a new list instance. The state is
        // reassigned even when an index is out of range, and in that case the copy simply holds
        // the same entries.
        val lista = puntos.value.toMutableList()
        if (i in lista.indices) {
            val pp = lista[i]
            if (di in pp.detalles.indices) {
                // Only detail di is replaced; the point's title, description and photos carry over
                // through copy.
                lista[i] = pp.copy(detalles = pp.detalles.toMutableList().apply { set(di, d) })
            }
        }
        puntos.value = lista
    }

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Cabecera: "Punto N" + flecha expandir + reordenar + borrar
        var expandido by remember { mutableStateOf(punto.estaVacio()) }
        // expandido starts open only when punto.estaVacio() was true on first composition.
        // remember keeps the flag afterwards, so later edits to punto neither collapse nor reopen
        // the card. Tapping anywhere on this row toggles it.
        Row(
            modifier = Modifier.clickable { expandido = !expandido },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = if (expandido) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = if (expandido) "Contraer punto" else "Expandir punto",
                tint = MaterialTheme.colorScheme.primary
            )
            // weight(1f) gives the title block the width left over, which keeps the three 36dp
            // buttons at the row's end.
            Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
                // The number shown is 1-based. For example, index 0 with title "Tablero" reads
                // "Punto 1 · Tablero", and a blank title shows just "Punto 1".
                Text(
                    text = "Punto ${index + 1}" + if (punto.titulo.isBlank()) "" else " · ${punto.titulo}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                if (!expandido) {
                    // Only details whose tieneDatos() is true count as measurements.
                    val nMedidas = punto.detalles.count { it.tieneDatos() }
                    // The photo total adds the point's own photos to the photos held by every
                    // detail.
                    val nFotos = punto.fotos.size + punto.detalles.sumOf { it.fotos.size }
                    // Example: one detail with data, two point photos and one detail photo give "1
                    // medida · 3 fotos". With nothing filled in, the list is empty, the joined
                    // string is blank, and the fallback hint is shown.
                    val resumen = buildList {
                        if (nMedidas > 0) add("$nMedidas medida${if (nMedidas == 1) "" else "s"}")
                        if (nFotos > 0) add("$nFotos foto${if (nFotos == 1) "" else "s"}")
                    }.joinToString(" · ").ifBlank { "Sin datos aún — toca para llenar" }
                    Text(
                        resumen,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Moving up removes the entry and reinserts it one slot earlier. For index 2 in
            // [A,B,C], removing C leaves [A,B], and inserting at 1 gives [A,C,B]. The guard
            // repeats the enabled check against the current list.
            IconButton(
                onClick = { puntos.value.let { l -> val m = l.toMutableList(); if (index > 0 && index < m.size) { m.add(index - 1, m.removeAt(index)); puntos.value = m } } },
                enabled = index > 0,
                modifier = Modifier.size(36.dp)
            ) { Icon(Icons.Default.ArrowUpward, contentDescription = "Subir punto") }
            // Moving down is the mirror case. For index 0 in [A,B,C], removing A leaves [B,C], and
            // inserting at 1 gives [B,A,C]. The last entry cannot move because index must be below
            // size − 1.
            IconButton(
                onClick = { puntos.value.let { l -> val m = l.toMutableList(); if (index < l.size - 1) { m.add(index + 1, m.removeAt(index)); puntos.value = m } } },
                enabled = index < puntos.value.size - 1,
                modifier = Modifier.size(36.dp)
            ) { Icon(Icons.Default.ArrowDownward, contentDescription = "Bajar punto") }
            // Removal skips an out-of-range index but still reassigns the copied list.
            IconButton(
                onClick = { val m = puntos.value.toMutableList(); if (index in m.indices) m.removeAt(index); puntos.value = m },
                modifier = Modifier.size(36.dp)
            ) { Icon(Icons.Default.Close, contentDescription = "Quitar punto", tint = MaterialTheme.colorScheme.onErrorContainer) }
        }

        // Cuerpo (solo expandido)
        if (expandido) {
            // Replaces the entry at index with a copy of the punto this composition received,
            // changing only its title. Unlike setDetalle, this does not range-check index.
            CampoSelectorPre(punto.titulo, {
                val m = puntos.value.toMutableList(); m[index] = punto.copy(titulo = it); puntos.value = m
            }, "Qué se verificó (título del punto)", PuntoPreinstalacion.SUGERENCIAS_TITULO)
            // Same replacement pattern as the title, but for the description.
            CampoMultilineaPre(punto.descripcion, {
                val m = puntos.value.toMutableList(); m[index] = punto.copy(descripcion = it); puntos.value = m
            }, "Lo encontrado (una idea por línea)", 2)
            if (punto.detalles.isNotEmpty()) {
                Text("Detalles medidos", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            }
            // Each detail gets its own editor. onChange goes through setDetalle with this point's
            // index and the detail's position, and setDetalle checks both before writing.
            punto.detalles.forEachIndexed { di, d ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                ) {
                    // puntoIndex and the shared photo states are passed through, so the detail
                    // editor works against the same puntos list and launchers as this card.
                    DetallePuntoEditor(
                        detalle = d,
                        index = di,
                        puntoIndex = index,
                        puntos = puntos,
                        onChange = { setDetalle(index, di, it) },
                        fotoAmpliada = fotoAmpliada,
                        context = context,
                        tomarFoto = tomarFoto,
                        elegirFoto = elegirFoto,
                        destinoFoto = destinoFoto,
                        fotoCamaraUri = fotoCamaraUri,
                        fotoCamaraFile = fotoCamaraFile
                    )
                }
            }
            // Appends a default DetallePunto after the existing ones; the point's other fields are
            // kept by copy.
            FilledTonalButton(onClick = {
                val detalleNuevo = DetallePunto()
                val m = puntos.value.toMutableList()
                m[index] = punto.copy(detalles = punto.detalles + detalleNuevo); puntos.value = m
            }) { Icon(Icons.Default.Add, contentDescription = null); Text("Detalle medido") }

            // Fotos del punto (con pie de foto)
            punto.fotos.forEachIndexed { fi, foto ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box {
                        // Decoding is keyed on the image string, so it reruns only when that
                        // string changes. A null result draws no image, but the close button below
                        // is still shown.
                        val bitmap = remember(foto.imagen) { base64ToBitmap(foto.imagen) }
                        bitmap?.let { bmp ->
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = "Foto (toca para ampliar)",
                                modifier = Modifier.fillMaxWidth().height(140.dp).clickable {
                                    // Puts this photo's image string into fotoAmpliada, the shared
                                    // state the caller uses to enlarge it.
                                    fotoAmpliada.value = foto.imagen
                                },
                                contentScale = ContentScale.Crop)
                        }
                        // Removal reads the current puntos.value and checks both the point index
                        // and fi before dropping the photo.
                        IconButton(onClick = {
                            val m = puntos.value.toMutableList()
                            val pp = m.getOrNull(index)
                            if (pp != null && fi in pp.fotos.indices) {
                                m[index] = pp.copy(fotos = pp.fotos.toMutableList().apply { removeAt(fi) })
                            }
                            puntos.value = m
                        }, modifier = Modifier.align(Alignment.TopEnd)) { Icon(Icons.Default.Close, contentDescription = "Quitar foto", tint = MaterialTheme.colorScheme.onErrorContainer) }
                    }
                    // Caption edits rebuild the photo list from the punto of this composition and
                    // replace position fi with a copy that carries the new pie.
                    CampoTextoPre(foto.pie, {
                        val m = puntos.value.toMutableList()
                        val fotosNuevas = punto.fotos.toMutableList().also { l -> l[fi] = foto.copy(pie = it) }
                        m[index] = punto.copy(fotos = fotosNuevas); puntos.value = m
                    }, "Pie de foto")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The camera helper is given this point's index along with the shared launcher and
                // Uri/File states it needs.
                FilledTonalButton(onClick = { abrirCamaraPara(context, tomarFoto, destinoFoto, fotoCamaraUri, fotoCamaraFile, index) }) {
                    Icon(Icons.Default.PhotoCamera, contentDescription = null); Text("Tomar foto")
                }
                FilledTonalButton(onClick = { destinoFoto.value = Pair(index, -1); elegirFoto.launch("image/*") }) {
                    Icon(Icons.Default.Upload, contentDescription = null); Text("Agregar desde galería")
                }
            }
        }
    }
}
