/*
 * Row content with a gallery icon and label for adding an image to a point. The icon itself is
 * silent to screen readers.
 */
package com.example.reporteservicio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The icon and text match the detail gallery content, so changing one leaves them different unless
 * both are edited.
 */
internal val InformesPreinstalacionGaleriaPuntoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.AddPhotoAlternate, contentDescription = null)
    Text(text = " Galería")
}
