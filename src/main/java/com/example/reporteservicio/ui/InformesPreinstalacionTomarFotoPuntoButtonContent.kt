/*
 * Row content with a camera icon and a label for taking a point photo. The text carries the
 * meaning.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The point version reads " Tomar foto" while the detail version reads " Foto", though both use
 * the camera icon.
 */
internal val InformesPreinstalacionTomarFotoPuntoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.PhotoCamera, contentDescription = null)
    Text(text = " Tomar foto")
}
