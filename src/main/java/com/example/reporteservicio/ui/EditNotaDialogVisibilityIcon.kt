/*
 * Picks the icon and its spoken label from the shared show-key flag.
 */
package com.example.reporteservicio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EditNotaDialogVisibilityIcon(mostrarClave: MutableState<Boolean>) {
    // The icon shows the action a tap will take. While the key is shown, it offers the crossed-out
    // eye and "hide"; otherwise it offers the open eye and "show".
    Icon(
        imageVector = if (mostrarClave.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (mostrarClave.value) "Ocultar clave" else "Mostrar clave"
    )
}
