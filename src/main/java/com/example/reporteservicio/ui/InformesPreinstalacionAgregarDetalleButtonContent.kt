/*
 * Row content with a decorative add icon and a label for adding a detail measurement. It can only
 * run inside a RowScope slot.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The icon has a null description, so screen readers announce only the text. The leading space
 * keeps the text apart from the icon.
 */
internal val InformesPreinstalacionAgregarDetalleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = null)
    Text(text = " Agregar detalle (medida)")
}
