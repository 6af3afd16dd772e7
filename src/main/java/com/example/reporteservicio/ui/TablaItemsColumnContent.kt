/*
 * Renders the editable fields of one DesinstalacionItem and reports each edit or removal as a
 * whole new list through onChange, holding no state of its own. The caller owns items and must
 * pass the updated list back for the fields to show the change. Estado uses a field with
 * suggestions only when sugerenciasEstado is non-empty.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.reporteservicio.data.DesinstalacionItem

// Contenido de la tarjeta de un item: cada cambio produce una copia de la lista con el item actualizado
@Composable
internal fun ColumnScope.TablaItemsColumnContent(
    item: DesinstalacionItem,
    index: Int,
    items: List<DesinstalacionItem>,
    onChange: (List<DesinstalacionItem>) -> Unit,
    etiquetaNombre: String,
    etiquetaEstado: String,
    etiquetaDetalle: String,
    sugerenciasEstado: List<String>
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each lambda copies the item and index captured in this composition; index must still
            // be within items, or set throws.
            CampoTexto(item.nombre, { v -> onChange(items.toMutableList().apply { set(index, item.copy(nombre = v)) }) }, etiquetaNombre, Modifier.weight(1f))
            // Removal shifts later entries down, so deleting index 1 of three items makes the old
            // index 2 the new index 1.
            IconButton(onClick = { onChange(items.toMutableList().apply { removeAt(index) }) }) {
                Icon(Icons.Default.Delete, contentDescription = "Quitar", tint = Color.Red)
            }
        }
        // Weights 2 and 1 give estado two thirds of the row's free width and the quantity one
        // third.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (sugerenciasEstado.isEmpty()) {
                CampoTexto(item.estado, { v -> onChange(items.toMutableList().apply { set(index, item.copy(estado = v)) }) }, etiquetaEstado, Modifier.weight(2f))
            } else {
                CampoConOpciones(item.estado, { v -> onChange(items.toMutableList().apply { set(index, item.copy(estado = v)) }) }, etiquetaEstado, sugerenciasEstado, Modifier.weight(2f))
            }
            CampoTexto(item.cantidad, { v -> onChange(items.toMutableList().apply { set(index, item.copy(cantidad = v)) }) }, "Cant.", Modifier.weight(1f))
        }
        CampoTexto(item.detalle, { v -> onChange(items.toMutableList().apply { set(index, item.copy(detalle = v)) }) }, etiquetaDetalle)
    }
}
