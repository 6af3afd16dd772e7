/*
 * Plain save icon with no receiver scope. Its null description leaves the enclosing control to
 * supply any accessible label.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Accessibility services get nothing from this icon alone.
 */
internal val InformesPreinstalacionGuardarIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Save, contentDescription = null)
}
