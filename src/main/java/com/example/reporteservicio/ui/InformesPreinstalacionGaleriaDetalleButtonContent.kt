/*
 * Row content with a gallery icon and label for adding a detail image. It matches the point
 * gallery content except for its name.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label is the same as the point gallery content, so on-screen text alone does not tell the
 * two actions apart.
 */
internal val InformesPreinstalacionGaleriaDetalleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.AddPhotoAlternate, contentDescription = null)
    Text(text = " Galería")
}
