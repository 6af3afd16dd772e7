/*
 * Row content for taking a detail photo: a camera icon and a short label. The icon has no content
 * description.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Only " Foto" reaches accessibility services, because the icon's description is null.
 */
internal val InformesPreinstalacionFotoDetalleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = null)
    Text(text = " Foto")
}
