/*
 * Delete icon for removing a point photo. It is identical in appearance and description to the
 * detail version.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Both delete icons share the description "Quitar foto", so screen readers cannot tell them apart.
 */
internal val InformesPreinstalacionQuitarFotoPuntoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Quitar foto", tint = MaterialTheme.colorScheme.error)
}
