/*
 * Draws one photo card of the report, where i is the position of fi inside the shared fotos state
 * and the caller must keep the two in step. Each edit builds a new list from fotos.value and
 * assigns it back, so the list held in the state is never changed in place. The up and down
 * buttons move the photo one place, delete removes it, and caption edits replace element i.
 * Tapping the image stores fi.imagen in fotoAmpliada.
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

/** Tarjeta de una foto del informe con controles para reordenarla, eliminarla y editar su pie. */
@Composable
fun ColumnScope.FotoInformeCard(
    fi: FotoInforme,
    i: Int,
    fotos: MutableState<List<FotoInforme>>,
    fotoAmpliada: MutableState<String?>,
) {
    // The figure number is 1-based. For example, i = 0 shows "Fig 1", and the same n also labels
    // the caption field.
    val n = i + 1
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Fig $n",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            // Subir: mueve la foto una posición arriba en el orden del reporte.
            IconButton(
                onClick = {
                    if (i > 0 && i < fotos.value.size) {
                        // The i < size check keeps removeAt in range if the list got shorter after
                        // this card was composed.
                        val nueva = fotos.value.toMutableList()
                        // Removing the item and then inserting it one place up swaps it with its
                        // upper neighbour. For example, [A,B,C] with i=2 becomes [A,B] and then
                        // [A,C,B].
                        nueva.add(i - 1, nueva.removeAt(i))
                        // Assigning a new list object, rather than mutating the current one, is
                        // what updates the state.
                        fotos.value = nueva
                    }
                },
                enabled = i > 0,
            ) {
                Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Subir foto")
            }
            // Bajar: mueve la foto una posición abajo en el orden del reporte.
            IconButton(
                onClick = {
                    if (i < fotos.value.size - 1) {
                        val nueva = fotos.value.toMutableList()
                        // For [A,B,C] with i=0, the remove gives [B,C] and the insert at 1 gives
                        // [B,A,C]. The guard keeps i+1 within the shortened list.
                        nueva.add(i + 1, nueva.removeAt(i))
                        fotos.value = nueva
                    }
                },
                enabled = i < fotos.value.size - 1,
            ) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Bajar foto")
            }
            // Eliminar: quita la foto del reporte.
            IconButton(
                onClick = {
                    val nueva = fotos.value.toMutableList()
                    if (i in nueva.indices) nueva.removeAt(i)
                    fotos.value = nueva
                },
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Eliminar foto")
            }
        }
        // Keying remember on fi.imagen means the image is decoded again only when its string
        // changes.
        val bmp = remember(fi.imagen) { base64ToBitmap(fi.imagen) }
        // If decoding returns null, no image is shown, but the buttons and the caption field stay.
        if (bmp != null) {
            Image(bmp.asImageBitmap(), contentDescription = "Foto (toca para ampliar)",
                modifier = Modifier.fillMaxWidth().height(160.dp)
                    .clickable { fotoAmpliada.value = fi.imagen },
                contentScale = ContentScale.Crop)
        }
        // Each keystroke replaces element i with a copy of fi that has the new pie. Every other
        // field comes from fi as it was at composition.
        CampoTextoInf(
            fi.pie, { p -> fotos.value = fotos.value.toMutableList().also { it[i] = fi.copy(pie = p) } },
            "Pie de foto (Fig $n)",
        )
    }
}
