/*
 * Draws the card for one photo of the report, numbered from its position in the shared photo list.
 * Each control edits the photos by copying `fotos.value`, changing the copy and assigning it back,
 * so other cards re-read the new order. Tapping the preview puts the photo's Base64 string into
 * `fotoAmpliada` for an enlarged view.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.reporteservicio.data.FotoInforme

// Contenido de la tarjeta de una foto: mover arriba/abajo, eliminar, vista previa y pie de foto.
@Composable
internal fun ColumnScope.FormularioFotoContent(
    foto: FotoInforme,
    index: Int,
    fotos: MutableState<List<FotoInforme>>,
    fotoAmpliada: MutableState<String?>,
) {
    run {
        // Figures are numbered from 1, so the photo at index 0 is shown as "Fig 1", both in the
        // header and in the caption label.
        val numeroFig = index + 1
        Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The weight makes the title take the free width, pushing the
                                    // three buttons to the right edge.
                                    Text("Fig $numeroFig", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                                    // The click re-checks the bounds because the list may have
                                    // shrunk since this card was composed. Removing at index and
                                    // inserting at index - 1 swaps the photo with the previous one;
                                    // for index = 2, items [a, b, c] become [a, c, b].
                                    IconButton(onClick = {
                                        if (index > 0 && index < fotos.value.size) { val nuevas = fotos.value.toMutableList(); nuevas.add(index - 1, nuevas.removeAt(index)); fotos.value = nuevas }
                                    }, enabled = index > 0) {
                                        Icon(Icons.Filled.KeyboardArrowUp, "Subir")
                                    }
                                    // Moves the photo one place later by swapping it with the next
                                    // one; for index 0, [a, b, c] becomes [b, a, c]. The button is
                                    // disabled on the last card.
                                    IconButton(onClick = {
                                        if (index < fotos.value.size - 1) { val nuevas = fotos.value.toMutableList(); nuevas.add(index + 1, nuevas.removeAt(index)); fotos.value = nuevas }
                                    }, enabled = index < fotos.value.size - 1) {
                                        Icon(Icons.Filled.KeyboardArrowDown, "Bajar")
                                    }
                                    // The index check makes a stale click on a vanished card
                                    // remove nothing, though the list is still reassigned.
                                    IconButton(onClick = { val nuevas = fotos.value.toMutableList(); if (index in nuevas.indices) nuevas.removeAt(index); fotos.value = nuevas }) {
                                        Icon(Icons.Filled.Delete, "Eliminar")
                                    }
                                }
                                // Keyed on the image string, so the Base64 decode runs again only
                                // when the photo changes, not on every recomposition. A null
                                // result skips the preview.
                                val bmp = remember(foto.imagen) { base64ToBitmap(foto.imagen) }
                                if (bmp != null) {
                                    // Crop fills the fixed 160 dp height and cuts off whatever
                                    // overflows.
                                    Image(bitmap = bmp.asImageBitmap(), contentDescription = "Foto (toca para ampliar)", modifier = Modifier.fillMaxWidth().height(160.dp).clickable { fotoAmpliada.value = foto.imagen }, contentScale = ContentScale.Crop)
                                }
                                // The entry at this index is replaced with a copy of this card's
                                // photo that has the new caption, so its other fields stay as they
                                // were.
                                CampoTextoMov(foto.pie, { val nuevas = fotos.value.toMutableList(); nuevas[index] = foto.copy(pie = it); fotos.value = nuevas }, "Pie de foto (Fig $numeroFig)")
                            }
    }
}
