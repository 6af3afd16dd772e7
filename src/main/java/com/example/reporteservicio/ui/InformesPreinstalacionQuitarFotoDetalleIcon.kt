/*
 * Delete icon for removing a detail photo, tinted with the theme's error color and described as
 * "Quitar foto".
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The tint is read from MaterialTheme at composition, so it follows the current colour scheme.
 */
internal val InformesPreinstalacionQuitarFotoDetalleIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Quitar foto", tint = MaterialTheme.colorScheme.error)
}
