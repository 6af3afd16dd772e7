/*
 * Draws the label of an add button inside a row: a plus icon followed by the lowercased item name.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TablaItemsAgregarContent(etiquetaNombre: String) {
    Icon(Icons.Default.Add, contentDescription = null)
    // For example, etiquetaNombre "Equipo" gives " Agregar equipo"; the leading space separates
    // the text from the icon.
    Text(" Agregar ${etiquetaNombre.lowercase()}")
}
